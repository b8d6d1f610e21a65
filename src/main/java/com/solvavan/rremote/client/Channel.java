/*
 * Holds one installed channel. The constructor reads only the id attribute and the text of an app
 * element. Icon, host and port stay unset until their setters are called.
 */
package com.solvavan.rremote.client;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.Serializable;

/**
 * A channel installed on a device, read from one {@code <app id="...">Name</app>} entry.
 */
public class Channel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private byte[] icon;
	private String host;
	private int port;

	public Channel(Node app) {
		// The cast throws ClassCastException when the node is not an element.
		this.id = ((Element) app).getAttribute("id");
		this.name = app.getTextContent();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public byte[] getIcon() {
		return icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
