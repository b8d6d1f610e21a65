/*
 * Fetches a device description from a Roku-style box by HTTP GET on host:port, parses selected
 * fields from the XML reply into a Device, and attaches an Endpoint whose name and id are the
 * serial number. validateDevice runs that lookup on a background thread and races it against a
 * 5-second timer thread. A shared AtomicBoolean lets at most one of the two send a message to the
 * handler. Without a connected Wi-Fi network it starts no threads and shows a dialog instead,
 * whose positive button sends the handler one message.
 */
package com.solvavan.rremote.client;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.solvavan.rremote.R;
import com.solvavan.rremote.alert.event.RokuAvailableEvent;
import com.solvavan.rremote.alert.event.RokuAvailableEventHandler;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.utils.CustomLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Service is used to get information and validate Roku boxes on the network
 *
 */
public class RokuInfoServiceImpl implements RokuInfoService {
    /**
     * Tag passed to CustomLog so this class's log lines can be filtered.
     */
    private static final String LOG_PREFIX = "RokuInfoServiceImpl";

    @Override
    public Device getDeviceInfo(String server, int port) {

        // connect
        // if data received, create device and return
        // else return null
        HttpClient httpClient = new DefaultHttpClient();

        HttpGet httpGet;
        StringBuilder urlStringBuilder = new StringBuilder();
        urlStringBuilder.append("http://");
        urlStringBuilder.append(server).append(":");
        urlStringBuilder.append(port);
        CustomLog.d(LOG_PREFIX, "URI: " + urlStringBuilder.toString());

        // Stays null on a non-200 status or on any caught exception, and validateDevice reads null
        // as "available" false.
        Device device = null;
        httpGet = new HttpGet(urlStringBuilder.toString());

        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == 200) {
                CustomLog.d(LOG_PREFIX, "Received valid response");
                CustomLog.d(LOG_PREFIX, "Response length " + response.getEntity().getContentLength());
                // Parses the reply body as XML; a missing serialNumber element yields an empty
                // string, so the endpoint name and id would both be "".
                device = parseResponseInputStream(response.getEntity().getContent());
                Endpoint endpoint = new Endpoint();
                endpoint.setHost(server);
                endpoint.setPort(port);
                endpoint.setName(device.getSerialNumber());
                endpoint.setId(device.getSerialNumber());
                device.setEndpoint(endpoint);
            } else {
                CustomLog.e(LOG_PREFIX, "Could not get device info");
            }
        } catch (ClientProtocolException e) {
            CustomLog.e(LOG_PREFIX, "Invalid URL", e);
        } catch (IOException e) {
            CustomLog.e(LOG_PREFIX, "Cannot connect to the server", e);
        } catch (java.lang.IllegalStateException e) {
            CustomLog.e(LOG_PREFIX, "Cannot connect to the server", e);
        } catch (ParserConfigurationException e) {
            CustomLog.e(LOG_PREFIX, "Could not parse response", e);
        } catch (SAXException e) {
            CustomLog.e(LOG_PREFIX, "Could not parse response", e);
        } catch (IllegalArgumentException e) {
            CustomLog.e(LOG_PREFIX, "Nost name null.", e);
        } finally {
            // closes the connection and the response stream with this lookup's own client
            httpClient.getConnectionManager().shutdown();
        }

        // Callers get either a Device with an endpoint set or null.
        return device;
    }

    /**
     * Builds a DOM from the stream and reads seven text fields with XPath; an XPath compile or
     * evaluate error is only printed, and the Device is still returned with whatever fields were
     * set before the failure.
     */
    private Device parseResponseInputStream(InputStream in) throws ParserConfigurationException, SAXException,
            IOException {
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations so that no external entities are resolved
        try {
            // Unsupported by some parsers; the catch below logs and parsing goes on with the
            // parser's defaults.
            domFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            CustomLog.d(LOG_PREFIX, "DOCTYPE declarations cannot be disallowed by this parser");
        }

        DocumentBuilder builder = domFactory.newDocumentBuilder();
        Document docoument = builder.parse(in);

        XPath xpath = XPathFactory.newInstance().newXPath();
        Device device = new Device();
        try {
            // Each "//device/..." path matches anywhere in the document, and evaluating as a
            // string takes the first match in document order or "" when none exists.
            XPathExpression expr = xpath.compile("//device/modelNumber/text()");
            XPathExpression modelNameExpr = xpath.compile("//device/modelName/text()");
            XPathExpression modelDescriptionExpr = xpath.compile("//device/modelDescription/text()");
            XPathExpression serialNumberExpr = xpath.compile("//device/serialNumber/text()");
            XPathExpression manufacturerExpr = xpath.compile("//device/manufacturer/text()");
            XPathExpression friendlyNameExpr = xpath.compile("//device/friendlyName/text()");
            XPathExpression udnExpr = xpath.compile("//device/UDN/text()");

            String modelNumber = expr.evaluate(docoument);
            String modelName = modelNameExpr.evaluate(docoument);
            String modelDescription = modelDescriptionExpr.evaluate(docoument);
            String serialNumber = serialNumberExpr.evaluate(docoument);
            String manufacturer = manufacturerExpr.evaluate(docoument);
            String friendlyName = friendlyNameExpr.evaluate(docoument);
            String udn = udnExpr.evaluate(docoument);

            device.setModelNumber(modelNumber);
            device.setModelName(modelName);
            device.setManufacturer(manufacturer);
            device.setModelDescription(modelDescription);
            device.setSerialNumber(serialNumber);
            device.setFriendlyName(friendlyName);
            device.setUDN(udn);

            CustomLog.d(LOG_PREFIX, "Found device: " + device.toString());
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }

        return device;
    }

    /**
     * Returns at once and the result is delivered as one handler message, from the lookup or from
     * the timeout, whichever comes first. Without Wi-Fi it shows a dialog instead and starts no
     * threads.
     */
    @Override
    public void validateDevice(final String host, final int port, final Context context,
                               final RokuAvailableEventHandler handler) {
        if (!isConnected(context)) {
            showNoWifiAlert(context, handler);
        } else {
            // Shared by both threads; only the first compareAndSet(false, true) succeeds, which
            // decides whose message reaches the handler.
            final AtomicBoolean replied = new AtomicBoolean(false);
            final Thread verifyThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Device device = RokuInfoServiceImpl.this.getDeviceInfo(host, port);

                    Bundle bundle = new Bundle();
                    // Any reply from the lookup carries status AVAILABLE; the "available" boolean
                    // tells whether a Device was actually returned.
                    bundle.putSerializable("status", RokuAvailableEvent.RokuAvailableStatus.AVAILABLE);
                    bundle.putBoolean("available", device != null);
                    bundle.putBoolean("wifi", true);
                    bundle.putString("messageTxt", context.getResources().getString(
                            R.string.service_rokuinfo_unavailable));
                    // The device may be null here; putSerializable requires Device to be
                    // Serializable.
                    bundle.putSerializable("device", device);
                    Message msg = new Message();
                    msg.setData(bundle);
                    // Loses when the timer has already replied, so a late lookup result is
                    // dropped.
                    if (replied.compareAndSet(false, true)) {
                        handler.sendMessage(msg);
                    }
                }
            });

            // After 5000 ms, if the lookup is still running, it is interrupted and an UNAVAILABLE
            // message is sent. If the lookup replied first, this thread sends nothing, and a lookup
            // that ends after the timeout sends nothing either.
            final Thread verifyTimoutThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The 5000 ms count starts when this thread runs, just after the lookup
                        // thread is started.
                        Thread.sleep(5000);
                        // isAlive ensures the timeout fires only while the lookup is still
                        // running; a finished lookup has already attempted its own compareAndSet.
                        if (verifyThread.isAlive() && replied.compareAndSet(false, true)) {
                            // Whether or not the interrupt ends the HTTP call, the flag now blocks
                            // the lookup's reply.
                            verifyThread.interrupt();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("status", RokuAvailableEvent.RokuAvailableStatus.UNAVAILABLE);
                            bundle.putBoolean("available", false);
                            bundle.putBoolean("wifi", true);
                            bundle.putString("messageTxt", context.getResources().getString(
                                    R.string.service_rokuinfo_unavailable));
                            Message msg = new Message();
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });

            // The lookup starts first so the timer measures from roughly the same moment.
            verifyThread.start();
            verifyTimoutThread.start();
        }
    }

    /**
     * True only when a ConnectivityManager exists, it reports Wi-Fi info, and that network is
     * connected; mobile data or a null manager gives false.
     */
    private boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (cm != null) {
            info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return (info == null) ? false : info.isConnected();
    }

    /**
     * The handler sees a message only if the positive button is pressed; cancelling the dialog
     * sends nothing. That message has no "status" key, only "available" and "wifi" both false.
     */
    private void showNoWifiAlert(final Context context, final Handler handler) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(context.getResources().getString(R.string.service_rokuinfo_nowifi_title));
        alert.setMessage(context.getResources().getString(R.string.service_rokuinfo_nowifi));
        alert.setPositiveButton(context.getResources().getString(R.string.service_rokuinfo_nowifi_positive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("available", false);
                        bundle.putBoolean("wifi", false);
                        bundle.putString("messageTxt", context.getResources().getString(
                                R.string.service_rokuinfo_nowifi));
                        Message msg = new Message();
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                });
        // A dismissed dialog leaves the caller with no message at all.
        alert.setCancelable(true);
        alert.show();
    }
}
