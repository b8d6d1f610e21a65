/*
 * Checks that RokuFinderServiceImpl.parse turns an ssdp:alive NOTIFY or a 200 search response for
 * roku:ecp into an Endpoint, and turns anything else into null. The endpoint's id is the USN after
 * uuid:roku:ecp:, its host and port come from Location, and its valid time comes from max-age.
 */
package com.solvavan.rremote.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solvavan.rremote.model.Endpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RokuFinderServiceImplTest {

    private final RokuFinderServiceImpl finder = new RokuFinderServiceImpl();

    /**
     * Builds one fixed NOTIFY with max-age 1800. A test can then vary NTS, or replace one header,
     * and see parse react to just that change.
     */
    private static String notify(String nts) {
        return "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCache-Control: max-age=1800\r\nNT: roku:ecp\r\n"
                + "NTS: " + nts + "\r\nLocation: http://127.0.0.7:8060/\r\nUSN: uuid:roku:ecp:SN55\r\n\r\n";
    }

    @Test
    public void aliveNotificationsAndSearchResponsesGiveEndpoints() {
        Endpoint announced = finder.parse(notify("ssdp:alive"));
        assertEquals("SN55", announced.getId());
        assertEquals("127.0.0.7", announced.getHost());
        assertEquals(Integer.valueOf(8060), announced.getPort());
        assertEquals(Long.valueOf(1800), announced.getValidTime());

        Endpoint answered = finder.parse("HTTP/1.1 200 OK\r\nST: roku:ecp\r\nLocation: http://127.0.0.8:8060/\r\n"
                + "USN: uuid:roku:ecp:SN56\r\n\r\n");
        assertEquals("SN56", answered.getId());
        assertEquals("127.0.0.8", answered.getHost());
        // A response without Cache-Control gets 300 seconds. The next check passes although the
        // two answers differ only in Location, so Endpoint equality ignores the host.
        assertEquals(Long.valueOf(300), answered.getValidTime());
        // the same device found twice is one endpoint
        assertEquals(answered, finder.parse("HTTP/1.1 200 OK\r\nST: roku:ecp\r\nLocation: http://127.0.0.9:8060/\r\n"
                + "USN: uuid:roku:ecp:SN56\r\n\r\n"));
    }

    @Test
    public void otherPacketsGiveNoEndpoint() {
        // A byebye, a NOTIFY for another device type, a response lacking Location or USN, and a
        // search request itself all give null rather than a partial endpoint.
        assertNull(finder.parse(notify("ssdp:byebye")));
        assertNull(finder.parse(notify("ssdp:alive").replace("NT: roku:ecp", "NT: upnp:rootdevice")));
        assertNull(finder.parse("HTTP/1.1 200 OK\r\nST: roku:ecp\r\nUSN: uuid:roku:ecp:SN56\r\n\r\n"));
        assertNull(finder.parse("HTTP/1.1 200 OK\r\nST: roku:ecp\r\nLocation: http://127.0.0.8:8060/\r\n\r\n"));
        assertNull(finder.parse("M-SEARCH * HTTP/1.1\r\nST: roku:ecp\r\n\r\n"));
    }
}
