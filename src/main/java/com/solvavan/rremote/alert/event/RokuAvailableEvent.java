/*
 * Plain holder filled by whoever runs the check; DeviceManagerActivity uses the device only when
 * the status is AVAILABLE and shows the message otherwise.
 */
package com.solvavan.rremote.alert.event;

import com.solvavan.rremote.model.Device;

/**
 * The outcome of a device availability check.
 */
public class RokuAvailableEvent {

	public enum RokuAvailableStatus {
		AVAILABLE, UNAVAILABLE, UNAVAILABLE_NO_NETWORK
	}

	private RokuAvailableStatus status;
	private String message;
	private Device device;

	public RokuAvailableStatus getStatus() {
		return status;
	}

	public void setStatus(RokuAvailableStatus status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}
}
