/*
 * Carries the address string typed into the host dialog as its source.
 */
package com.solvavan.rremote.alert.event;

public class HostEnteredEvent extends AbstractEventObject<String> {

	private static final long serialVersionUID = 1L;

	public HostEnteredEvent(String host) {
		super(host);
	}
}
