package com.solvavan.rremote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.solvavan.rremote.AppTestSupport;
import com.solvavan.rremote.alert.event.RokuAvailableEvent;
import com.solvavan.rremote.alert.event.RokuAvailableEventHandler;
import com.solvavan.rremote.model.Device;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class RokuInfoServiceImplTest extends AppTestSupport {

    private final RokuInfoServiceImpl infoService = new RokuInfoServiceImpl();
    private final List<RokuAvailableEvent> events = new ArrayList<RokuAvailableEvent>();

    /**
     * Runs one validation, waits until its handler has added an event, and takes that event out.
     * This leaves the shared list empty for the next check.
     */
    private RokuAvailableEvent validate(String host) throws Exception {
        infoService.validateDevice(host, 8060, app, new RokuAvailableEventHandler() {
            @Override
            protected void onDeviceAvailableEvent(RokuAvailableEvent rokuAvailableEvent) {
                events.add(rokuAvailableEvent);
            }
        });
        waitFor(() -> !events.isEmpty());
        return events.remove(0);
    }

    @Test
    public void descriptionBecomesDeviceWithEndpoint() {
        // The endpoint id is the UDN without its uuid:roku:ecp: prefix. Host and port are the ones
        // passed in, since the description holds neither.
        Device device = infoService.getDeviceInfo("127.0.0.1", 8060);
        assertEquals("Living Room", device.getFriendlyName());
        assertEquals("Roku", device.getManufacturer());
        assertEquals("4200X", device.getModelNumber());
        assertEquals("uuid:roku:ecp:SN1234", device.getUDN());
        assertEquals("SN1234", device.getEndpoint().getId());
        assertEquals("127.0.0.1", device.getEndpoint().getHost());
        assertEquals(Integer.valueOf(8060), device.getEndpoint().getPort());
    }

    @Test
    public void unreachableOrFailingDeviceGivesNoDevice() throws IOException {
        // A host with no device and a server answering 500 both give null rather than an exception
        // or a half-filled Device.
        assertNull(infoService.getDeviceInfo("127.0.0.2", 8060));
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 8061), 0);
        failing.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends the 500 with no body at all.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        failing.start();
        try {
            assertNull(infoService.getDeviceInfo("127.0.0.1", 8061));
        } finally {
            // stop(0) closes at once without waiting for open exchanges, freeing port 8061.
            failing.stop(0);
        }
    }

    @Test
    public void validationReportsAvailableUnavailableTimeoutAndNoWifi() throws Exception {
        RokuAvailableEvent available = validate("127.0.0.1");
        assertEquals(RokuAvailableEvent.RokuAvailableStatus.AVAILABLE, available.getStatus());
        // The device inside an AVAILABLE event carries the serial number read from the
        // description.
        assertEquals("SN1234", available.getDevice().getSerialNumber());

        assertEquals(RokuAvailableEvent.RokuAvailableStatus.UNAVAILABLE, validate("127.0.0.2").getStatus());

        // a device that accepts but never answers is given up after five seconds
        ServerSocket silent = new ServerSocket();
        // ServerSocket.bind also listens, so connections complete in the backlog but nothing ever
        // accepts or answers them. The HTTP read then waits until the service's own timeout ends
        // it.
        silent.bind(new InetSocketAddress("127.0.0.3", 8060));
        try {
            RokuAvailableEvent timedOut = validate("127.0.0.3");
            assertEquals(RokuAvailableEvent.RokuAvailableStatus.UNAVAILABLE, timedOut.getStatus());
            assertNull(timedOut.getDevice());
        } finally {
            silent.close();
        }
        // the lookup, freed by the close, ends after the timeout and reports nothing more
        Thread.sleep(300);
        idle();
        assertTrue(events.isEmpty());

        // With Wi-Fi off, validateDevice first raises an alert. The event arrives only after the
        // alert's positive button is clicked, and it reports UNAVAILABLE_NO_NETWORK.
        setWifi(false);
        infoService.validateDevice("127.0.0.1", 8060, app, new RokuAvailableEventHandler() {
            @Override
            protected void onDeviceAvailableEvent(RokuAvailableEvent rokuAvailableEvent) {
                events.add(rokuAvailableEvent);
            }
        });
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !events.isEmpty());
        assertEquals(RokuAvailableEvent.RokuAvailableStatus.UNAVAILABLE_NO_NETWORK, events.get(0).getStatus());
    }
}
