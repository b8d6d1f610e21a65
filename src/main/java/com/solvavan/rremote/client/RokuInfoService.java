package com.solvavan.rremote.client;

import android.content.Context;

import com.solvavan.rremote.alert.event.RokuAvailableEventHandler;
import com.solvavan.rremote.model.Device;

/**
 * validateDevice returns before the check finishes. The outcome arrives later as a message on the
 * handler that was passed in.
 */
public interface RokuInfoService {

	/**
	 * Method to get device information from device at server:port. 
	 */
	public Device getDeviceInfo(String server, int port);
	
	/**
	 * This method validates if the device at server:port is available to recieve commands. If yes, device information 
	 * is sent to the handler. It is expected that the client implements the RokuAvailableEventHandler interface an handles the event
	 * received
	 */
	public void validateDevice(String server, int port, Context context, RokuAvailableEventHandler eventHandler);
}
