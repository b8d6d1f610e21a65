/*
 * Callback with no arguments; the fragments here clear their shown channels in it.
 */
package com.solvavan.rremote.event;

public interface ChannelResetEventLister {

    public void onChannelReset();
}
