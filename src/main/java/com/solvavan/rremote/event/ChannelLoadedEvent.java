/*
 * Wraps one Channel, set only by the constructor, as the payload handed to onChannelLoaded
 * callbacks.
 */
package com.solvavan.rremote.event;

import com.solvavan.rremote.client.Channel;

public class ChannelLoadedEvent {

    private Channel channel;

    public ChannelLoadedEvent(Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
