/*
 * Callback receiving the text confirmed with Ok in HostEditAlert.
 */
package com.solvavan.rremote.alert.event;

import java.util.EventListener;

public interface HostEnteredEventHandler extends EventListener {

	public void onHostEntered(HostEnteredEvent hostEnteredEvent);
	
}
