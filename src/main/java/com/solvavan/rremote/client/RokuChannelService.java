/*
 * Lists a device's installed channels and fetches one channel's icon bytes by id.
 */
package com.solvavan.rremote.client;

import android.os.Handler;

import java.util.List;

public interface RokuChannelService {
	public List<Channel> findChannels(String host, int port, Handler handler);
	
	public byte[] findChannelIconById(String host, int port, String id);
}
