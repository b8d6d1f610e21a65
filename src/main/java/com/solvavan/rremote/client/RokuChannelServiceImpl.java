/*
 * Queries a device over HTTP for its installed channels and their icons, using one shared
 * HttpClient. findChannels fetches the apps XML and parses each app element into a Channel. It
 * then fetches every icon in turn, stamps host and port on the channel and posts it to an optional
 * Handler as soon as it is complete. Network and parse failures are logged and never thrown; the
 * caller gets an empty list or null instead.
 */
package com.solvavan.rremote.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvavan.rremote.utils.CustomLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class RokuChannelServiceImpl implements RokuChannelService {
	
	private static final String LOG_PREFIX = "RokuChannelServiceImpl";

	private static final String CHANNEL_PATH = "query/apps";
	
	private static final String CHANNEL_ICON_PATH = "query/icon/";
	
	private HttpClient httpClient;
	
	public RokuChannelServiceImpl(){
		this.httpClient = new DefaultHttpClient();
	}

	@Override
	public byte[] findChannelIconById(String host, int port, String id) {
		StringBuilder urlStringBuilder = new StringBuilder("http://");
		urlStringBuilder.append(host).append(":");
		urlStringBuilder.append(port).append("/");
		urlStringBuilder.append(CHANNEL_ICON_PATH).append(id);
		CustomLog.d(LOG_PREFIX, "URI: "+urlStringBuilder.toString());
		byte[] response = null;
		HttpGet httpget = new HttpGet(urlStringBuilder.toString());
		try{
			HttpResponse httpResponse = httpClient.execute(httpget);
			// Any status other than 200, or a reply without an entity, leaves the result null.
			if(httpResponse.getStatusLine().getStatusCode() == 200){
				CustomLog.d(LOG_PREFIX, "Received valid response");
				HttpEntity entity = httpResponse.getEntity();
				if(entity != null){
					response = EntityUtils.toByteArray(httpResponse.getEntity());
				}
			}
		} catch(ClientProtocolException ce){
			CustomLog.e(LOG_PREFIX, "Invalid URL", ce);
		} catch (IOException e) {
			CustomLog.e(LOG_PREFIX, "Cannot connect to the server", e);
		}
		return response;
	}
	

	/**
	 * Synchronized, so callers run one at a time against the shared httpClient.
	 */
	@Override
	public synchronized List<Channel> findChannels(String host, int port,
			Handler handler) {
		List<Channel> channels = null;
		// A null host or port 0 skips all network work and returns an empty list.
		if(host != null && port != 0){
			StringBuilder urlStringBuilder = new StringBuilder("http://");
			urlStringBuilder.append(host).append(":");
			urlStringBuilder.append(port).append("/");
			urlStringBuilder.append(CHANNEL_PATH);
			CustomLog.d(LOG_PREFIX, "URI: "+urlStringBuilder.toString());
			// Starts empty so that a non-200 reply, a missing entity or any caught failure still
			// yields an empty list and skips the icon loop.
			channels = Collections.emptyList();
			HttpGet httpget = new HttpGet(urlStringBuilder.toString());
			try{
				HttpResponse response = httpClient.execute(httpget);
				if(response.getStatusLine().getStatusCode() == 200){
					CustomLog.d(LOG_PREFIX, "Received valid response");
					HttpEntity entity = response.getEntity();
					if(entity != null){
						byte[] bytes = EntityUtils.toByteArray(response.getEntity());
						channels = parseBytes(bytes);
					}
				}
			} catch(ClientProtocolException ce){
				CustomLog.e(LOG_PREFIX, "Invalid URL", ce);
			} catch (IOException e) {
				CustomLog.e(LOG_PREFIX, "Cannot connect to the server", e);
			} catch (SAXException e) {
				CustomLog.e(LOG_PREFIX, "Cannot parse results", e);
			} catch (ParserConfigurationException e) {
				CustomLog.e(LOG_PREFIX, "Cannot parse results", e);
			}
			// Icons are fetched one request per channel, in list order; a failed fetch leaves that
			// icon null. Example: three app elements cost four requests and post three messages
			// before the method returns.
			for(Channel c : channels){
				byte[] iconBytes = findChannelIconById(host, port, c.getId());
				c.setIcon(iconBytes);
				c.setHost(host);
				c.setPort(port);
				if(handler != null){
					Message msg = new Message();
					Bundle bundle = new Bundle();
					// Receivers read the channel from the bundle key "channel".
					bundle.putSerializable("channel", c);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		} else {
			channels = Collections.emptyList();
		}
		return channels;
	}

	private List<Channel> parseBytes(byte[] response) throws SAXException, IOException, ParserConfigurationException{
		List<Channel> channelList = new ArrayList<Channel>();
		if(response != null){
			ByteArrayInputStream bais = new ByteArrayInputStream(response);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(bais);
			// The document's first child must be the apps element; anything else, such as a
			// leading comment node, is logged and yields an empty list.
			Node apps = doc.getFirstChild();
			if(apps != null){
				String appsName = apps.getNodeName();
				if(appsName.equals("apps")){
					Node app = apps.getFirstChild();
					// Walks direct children only, skipping text nodes such as whitespace between
					// elements and keeping each element named app.
					while(app != null){
						if(app.getNodeName().equals("app")){
							Channel channel = new Channel(app);
							String channelName = channel.getName();
							CustomLog.d(LOG_PREFIX, "Found channel: "+channelName);
							channelList.add(channel);
						}
						app = app.getNextSibling();
					}
				} else {
					CustomLog.w(LOG_PREFIX, "not apps list '"+appsName+"'");
				}
			} else {
				CustomLog.w(LOG_PREFIX, "no XML contents");
			}
		} else {
			CustomLog.w(LOG_PREFIX, "no response");
		}
		return channelList;
	}
}
