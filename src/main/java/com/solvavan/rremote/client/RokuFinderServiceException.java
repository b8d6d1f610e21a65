/*
 * Signals that a received discovery packet is not a usable announcement.
 */
package com.solvavan.rremote.client;

public class RokuFinderServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public RokuFinderServiceException(String msg){
		super(msg);
	}
}
