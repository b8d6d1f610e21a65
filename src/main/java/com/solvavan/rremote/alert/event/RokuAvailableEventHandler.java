/*
 * Turns a device-availability Message into a RokuAvailableEvent and passes it to the subclass hook
 * on the thread whose looper the handler was created with.
 */
package com.solvavan.rremote.alert.event;

import android.os.Handler;
import android.os.Message;

import com.solvavan.rremote.model.Device;

public abstract class RokuAvailableEventHandler extends Handler {
	
	public RokuAvailableEventHandler(){
		super();
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Bundle.getBoolean returns false for a missing key, so a message without "wifi" is
		// reported as having no network.
		Boolean isAvailable = msg.getData().getBoolean("available");
		Boolean isWifi = msg.getData().getBoolean("wifi");
		String messageTxt = msg.getData().getString("messageTxt");
		Device device;
		if(msg.getData().getSerializable("device") != null){
			device = (Device)msg.getData().getSerializable("device");
		} else {
			device = null;
		}
		
		RokuAvailableEvent rokuAvailableEvent = new RokuAvailableEvent();
		rokuAvailableEvent.setMessage(messageTxt);
		rokuAvailableEvent.setDevice(device);
		// Network state wins over availability: wifi false gives UNAVAILABLE_NO_NETWORK even when
		// available is true.
		if(Boolean.TRUE.equals(isWifi)){
			if(Boolean.TRUE.equals(isAvailable)){
				rokuAvailableEvent.setStatus(RokuAvailableEvent.RokuAvailableStatus.AVAILABLE);
			} else {
				rokuAvailableEvent.setStatus(RokuAvailableEvent.RokuAvailableStatus.UNAVAILABLE);
			}
		} else {
			rokuAvailableEvent.setStatus(RokuAvailableEvent.RokuAvailableStatus.UNAVAILABLE_NO_NETWORK);
		}
		onDeviceAvailableEvent(rokuAvailableEvent);
	}

	protected abstract void onDeviceAvailableEvent(RokuAvailableEvent rokuAvailableEvent);
	
}
