/*
 * Callback that takes one ChannelLoadedEvent carrying a single loaded channel.
 */
package com.solvavan.rremote.event;

public interface ChannelLoadedEventListener {

    public void onChannelLoaded(ChannelLoadedEvent channelLoadedEvent);
}
