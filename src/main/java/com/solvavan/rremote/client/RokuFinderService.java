/*
 * Starts and stops discovery, reporting found devices through a Handler.
 */
package com.solvavan.rremote.client;

import android.os.Handler;

public interface RokuFinderService {
	 void startSearchForDevices(Handler handler);
	 void stopSearchForDevices(); 
}
