/*
 * Discovers devices with SSDP: joins the standard multicast group, sends one M-SEARCH for the
 * roku:ecp service type, then loops receiving datagrams. Each packet is tried first as an alive
 * NOTIFY, then as a 200 OK search reply. A match becomes an Endpoint posted to the caller's
 * Handler. startSearchForDevices blocks until stopSearchForDevices clears running and closes the
 * socket, so it needs its own thread, with stop called from another.
 */
package com.solvavan.rremote.client;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.utils.CustomLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RokuFinderServiceImpl implements RokuFinderService {

	protected static final String HOST = "239.255.255.250";
	protected static final int PORT = 1900;
	private static final String SEARCH =
			  "M-SEARCH * HTTP/1.1\r\n"
			+ "HOST: " + HOST + ":" + PORT + "\r\n"
			+ "MAN: \"ssdp:discover\"\r\n"
			+ "ST: roku:ecp\r\n"
			+ "MX:3\r\n"
			+ "\r\n"
			;
	
	private static final String LOG_PREFIX = "com.solvavan.rremote.RokuFinderServiceImpl";
	private Boolean running;

	
	/**
	 * MULTILINE lets ^ and $ match at each header line, and $ matches before the \r\n ending, so
	 * captured values exclude the carriage return; CASE_INSENSITIVE accepts any header case.
	 */
	private static final int FLAGS = Pattern.MULTILINE | Pattern.CASE_INSENSITIVE;
	private static final Pattern status_pattern = Pattern.compile("^NOTIFY +\\* +HTTP/1\\.1$", FLAGS);
	private static final Pattern ok_pattern = Pattern.compile("^HTTP/1\\.1 +200 +OK$", FLAGS);
	private static final Pattern location_pattern = Pattern.compile("^Location: *(.+)$", FLAGS);
	/**
	 * The optional rsp: segment accepts both roku:ecp and roku:rsp:ecp.
	 */
	private static final Pattern nt_pattern = Pattern.compile("^NT: *roku:(?:rsp:)?ecp$", FLAGS);
	private static final Pattern st_pattern = Pattern.compile("^ST: *roku:(?:rsp:)?ecp$", FLAGS);
	private static final Pattern nts_pattern = Pattern.compile("^NTS: *ssdp:alive$", FLAGS);
	/**
	 * Captures everything after the ecp: prefix; for example USN: uuid:roku:ecp:X1 yields X1.
	 */
	private static final Pattern usn_pattern = Pattern.compile("^USN: *uuid:roku:(?:rsp:)?ecp:(.+)$", FLAGS);
	private static final Pattern cache_pattern = Pattern.compile("^Cache-Control:.*max-age *= *(\\d+).*$", FLAGS);
	
	
	private InetAddress group;
	private MulticastSocket multicastSocket;
	
	
	@Override
	public void startSearchForDevices(Handler handler) {
		try {
			group = InetAddress.getByName(HOST);
			// Binding to port 1900 lets one socket receive both unsolicited NOTIFY announcements
			// and unicast replies to the search it sends from this port.
			multicastSocket = new MulticastSocket(PORT);
			multicastSocket.setReuseAddress(true);
			multicastSocket.setTimeToLive(255);
			multicastSocket.joinGroup(group);
			search(multicastSocket);
			// Must be set before listen, whose loop condition unboxes this Boolean.
			running = true;
			listen(multicastSocket, handler);
		} catch (IOException e) {
			// Also reached when stopSearchForDevices closes the socket, because the blocked
			// receive then throws and the search ends.
			CustomLog.e(LOG_PREFIX, "Could not setup multicast socket.", e);
		} 
		
	}

	@Override
	public void stopSearchForDevices() {
		this.running = false;
		destroy(multicastSocket);
	}
	
	private void search(MulticastSocket multicastSocket) {
		try {
			CustomLog.i(LOG_PREFIX, "Performing Search with"+SEARCH);
			// SEARCH is pure ASCII, so its character count equals its encoded byte count.
			DatagramPacket dp = new DatagramPacket(SEARCH.getBytes(), SEARCH.length(), group, PORT);
			// The argument means disable: true asks to turn loopback off so this socket does not
			// see its own M-SEARCH, which is why the log prints disabled for true.
			multicastSocket.setLoopbackMode(true);
			CustomLog.i(LOG_PREFIX, "loopback "+(multicastSocket.getLoopbackMode()?"disabled":"enabled"));
			multicastSocket.send(dp);
			CustomLog.i(LOG_PREFIX, "searching for Roku service points");
		} catch (IOException e) {
			CustomLog.e(LOG_PREFIX, "Could not find roku service points", e);
		}
	}

	private void listen(MulticastSocket multicastSocket, Handler handler) throws IOException {
		CustomLog.d(LOG_PREFIX, "listening for Roku service announcements");
		while(running){
			// A fresh 4096-byte buffer per datagram; longer datagrams are truncated, and getLength
			// limits the text to the bytes received.
			DatagramPacket datagrampacket = new DatagramPacket(new byte[4096], 4096);
			multicastSocket.receive(datagrampacket);
			byte packetData[] = datagrampacket.getData();
			int packetLength = datagrampacket.getLength();
			String data = new String(packetData, 0, packetLength);
			CustomLog.i(LOG_PREFIX, "Received packet: " + data);
			Endpoint endpoint = parse(data);
			// Packets matching neither form, including byebye notifications, produce no message.
			if(endpoint != null && endpoint.getId() != null){
				Message m = new Message();
				Bundle bundle = new Bundle();
				bundle.putSerializable("endpoint", endpoint);
				m.setData(bundle);
				handler.sendMessage(m);
			}
			CustomLog.i(LOG_PREFIX, "Finished evaluating pack");
			CustomLog.i(LOG_PREFIX, "");
		}
		
	}
	
	private void destroy(MulticastSocket multicastSocket) {
		if(multicastSocket != null){
			try {
				multicastSocket.leaveGroup(group);
				multicastSocket.close();
			} catch (IOException e) {
				// a socket that can't leave the group is still closed
				multicastSocket.close();
			}
		}
	}
	
	/**
	 * Returns null when neither parser accepts the packet, logging both reasons. Example: an
	 * M-SEARCH from another host fails both the NOTIFY and OK status checks.
	 */
	protected Endpoint parse(String packet) {
		Endpoint endpoint = null;
		try {
			endpoint = parseAnnounce(packet);
		} catch (RokuFinderServiceException e) {
			CustomLog.e(LOG_PREFIX, e.getMessage());
		}
		if(endpoint == null){
			try {
				endpoint = parseResponse(packet);
			} catch (RokuFinderServiceException e) {
				CustomLog.e(LOG_PREFIX, e.getMessage());
			}
		}
		
		return endpoint;
	}
	
	protected Endpoint parseAnnounce(String s) throws RokuFinderServiceException {
		Matcher m;
		// this is a notification
		m = status_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("not a notification");
		}
		// this is a Roku service notification
		m = nt_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("unrecognized service type");
		}
		// this is a Roku "alive" notification, not "bye"
		m = nts_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("not alive");
		}
		// get the service location
		m = location_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("no location");
		}
		String location = m.group(1);
		// get the service USN
		m = usn_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("no USN");
		}
		String USN = m.group(1);
		// the default cache age is 300s
		long maxage = 300; // default max-age
		// Example: Cache-Control: max-age = 1800 gives 1800; without that header the age stays
		// 300.
		m = cache_pattern.matcher(s);
		if (m.find()) {
			maxage = Long.parseLong(m.group(1));
		}
		
		// The USN suffix is both the constructor's first argument and the id that listen requires
		// to be non-null.
		Endpoint endpoint = new Endpoint(USN, location, maxage);
		endpoint.setId(USN);
		CustomLog.d(LOG_PREFIX, "Found endpoint: " + endpoint.toString());
		return endpoint;
	}

	/**
	 * A search reply carries ST instead of NT and has no NTS line, so only status, ST, location
	 * and USN are checked here.
	 */
	protected Endpoint parseResponse(String s) throws RokuFinderServiceException {
		Matcher m;
		// this is a response
		m = ok_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("not an OK response");
		}
		// this is a Roku service response
		m = st_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("unrecognized service type");
		}
		// get the service location
		m = location_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("no location");
		}
		String location = m.group(1);
		// get the service USN
		m = usn_pattern.matcher(s);
		if (!m.find()) {
			throw new RokuFinderServiceException("no USN");
		}
		String USN = m.group(1);
		// the default cache age is 300s
		long maxage = 300; // default max-age
		m = cache_pattern.matcher(s);
		if (m.find()) {
			maxage = Long.parseLong(m.group(1));
		}					
			
		Endpoint endpoint = new Endpoint(USN, location, maxage);
		endpoint.setId(USN);
		CustomLog.d(LOG_PREFIX, "Found endpoint: " + endpoint.toString());
		return endpoint;
	}
}
