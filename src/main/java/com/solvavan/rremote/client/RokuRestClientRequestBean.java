/*
 * Holds one HTTP request target for a Roku-style box: its URL, its host, and the time it was
 * created. Three factories build the URL for a remote button, a channel launch, or a typed
 * character, and the private constructor forces all creation through them. The queue listener
 * posts getURL() as it stands.
 */
package com.solvavan.rremote.client;

import com.solvavan.rremote.utils.CustomLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RokuRestClientRequestBean {

	private static final String LOG_PREFIX = "RokuRestClientBean";
	private long timestamp;
	private String url;
	private String host;
	
	public static RokuRestClientRequestBean newRemoteCommandInstance(String host, int port, RokuCommand rokuCommand, ButtonAction action)
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		stringBuilder.append("http://");
		stringBuilder.append(host).append(":").append(port);
		stringBuilder.append("/").append(action.getValue());
		stringBuilder.append("/").append(rokuCommand.getCommand());
		
		RokuRestClientRequestBean clientREST = new RokuRestClientRequestBean();
		clientREST.setURL(stringBuilder.toString());
		clientREST.setHost(host);
		
		return clientREST;
	}
	
	/**
	 * The channel id is appended unencoded after "/launch/".
	 */
	public static RokuRestClientRequestBean newChannelSelectInstance(String host, int port, String channelId)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("http://");
		stringBuilder.append(host).append(":").append(port);
		stringBuilder.append("/").append("launch");
		stringBuilder.append("/").append(channelId);

		RokuRestClientRequestBean clientREST = new RokuRestClientRequestBean();
		clientREST.setURL(stringBuilder.toString());
		clientREST.setHost(host);
		
		return clientREST;
	}
	
	public static RokuRestClientRequestBean newKeypressCommandInstance(String host, int port, String character)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("http://");
		stringBuilder.append(host).append(":").append(port);
		stringBuilder.append("/").append(ButtonAction.KEY_PRESS.getValue());
		stringBuilder.append("/").append(RokuCommand.LIT.getCommand());
		// The match must cover the whole string, so only a single non-alphanumeric character is
		// encoded: "&" becomes "%26" and " " becomes "+", while "a" or "!!" pass through as is.
		if(character.matches("[^a-zA-Z0-9]"))
		{
			try {
				character = URLEncoder.encode(character, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// On failure the raw character is still appended.
				CustomLog.e(LOG_PREFIX, "Unable to encode character corresponding to keypress", e);
			}
		}
		// Appended directly after the literal command with no separator.
		stringBuilder.append(character);

		RokuRestClientRequestBean clientREST = new RokuRestClientRequestBean();
		clientREST.setURL(stringBuilder.toString());
		clientREST.setHost(host);
		
		return clientREST;
	}

	private RokuRestClientRequestBean()
	{
		// Creation time in epoch milliseconds; setTimestamp can overwrite it.
		timestamp = System.currentTimeMillis();
	}
	
	public String getURL() {
		return url;
	}
	public void setURL(String url) {
		this.url = url;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public long getTimestamp() {
		return timestamp;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	@Override
	public String toString() {
		// The host is left out of this text.
		return "RokuRestClientRequestBean [timestamp=" + timestamp + ", url=" + url + "]";
	}
	
}
