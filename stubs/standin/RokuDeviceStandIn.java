package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

/**
 * Stand-in for a Roku device (a device: not rebuilt). It answers the ECP calls the app makes on
 * 127.0.0.1:8060 (or another loopback address given to at) from the name, serial, model number and channels it is given, prints each
 * keypress and launch that arrives as one line, and answers SSDP searches for roku:ecp on
 * 239.255.255.250:1900, only complete ones: a search, like any HTTP message, ends in an empty
 * line. Use it only inside a private network namespace.
 * <p/>
 * Usage: RokuDeviceStandIn NAME SERIAL MODEL_NUMBER [CHANNEL_ID=CHANNEL_NAME ...]
 */
public class RokuDeviceStandIn {

    private static final String GROUP = "239.255.255.250";
    private static final int SSDP_PORT = 1900;

    /** Every keypress and launch line printed so far, for a run to read. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    private final String name;
    private final String serial;
    private final String modelNumber;
    private final Map<String, String> channels = new LinkedHashMap<String, String>();
    private String host = "127.0.0.1";
    private HttpServer httpServer;
    private MulticastSocket ssdpSocket;

    public RokuDeviceStandIn(String name, String serial, String modelNumber, String... channels) {
        this.name = name;
        this.serial = serial;
        this.modelNumber = modelNumber;
        for (String channel : channels) {
            String[] idAndName = channel.split("=", 2);
            this.channels.put(idAndName[0], idAndName[1]);
        }
    }

    public static void main(String[] args) throws IOException {
        String[] channels = new String[args.length - 3];
        System.arraycopy(args, 3, channels, 0, channels.length);
        new RokuDeviceStandIn(args[0], args[1], args[2], channels).start();
        System.out.println("device stand-in " + args[0] + " on 127.0.0.1:8060");
    }

    /** Answers on another loopback address, as a second device on the network would. */
    public RokuDeviceStandIn at(String host) {
        this.host = host;
        return this;
    }

    public void start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(host, 8060), 0);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        httpServer.start();

        final InetAddress group = InetAddress.getByName(GROUP);
        ssdpSocket = new MulticastSocket(SSDP_PORT);
        ssdpSocket.joinGroup(group);
        Thread ssdpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                answerSearches(group);
            }
        });
        ssdpThread.setDaemon(true);
        ssdpThread.start();
    }

    public void stop() {
        httpServer.stop(0);
        ssdpSocket.close();
    }

    private void answerSearches(InetAddress group) {
        byte[] buffer = new byte[4096];
        String response = "HTTP/1.1 200 OK\r\nCache-Control: max-age=300\r\nST: roku:ecp\r\n"
                + "Location: http://" + host + ":8060/\r\nUSN: uuid:roku:ecp:" + serial + "\r\n\r\n";
        while (!ssdpSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                ssdpSocket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                if (request.startsWith("M-SEARCH") && request.contains("roku:ecp") && request.endsWith("\r\n\r\n")) {
                    byte[] bytes = response.getBytes("UTF-8");
                    // Replies go to the multicast group on port 1900, whereas an SSDP device such
                    // as a real Roku answers a search by unicast to the sender's address and port.
                    ssdpSocket.send(new DatagramPacket(bytes, bytes.length, group, SSDP_PORT));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "/");
        String method = exchange.getRequestMethod();
        byte[] body = null;
        String contentType = "text/xml";
        if ("GET".equals(method) && "/".equals(path)) {
            // This description has only device fields, without the specVersion and serviceList
            // that a real Roku sends.
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<device><deviceType>urn:roku-com:device:player:1-0</deviceType>"
                    + "<friendlyName>" + name + "</friendlyName><manufacturer>Roku</manufacturer>"
                    + "<modelDescription>Roku Streaming Player</modelDescription><modelName>Roku " + modelNumber
                    + "</modelName><modelNumber>" + modelNumber + "</modelNumber><serialNumber>" + serial
                    + "</serialNumber><UDN>uuid:roku:ecp:" + serial + "</UDN></device></root>").getBytes("UTF-8");
        } else if ("GET".equals(method) && "/query/apps".equals(path)) {
            StringBuilder apps = new StringBuilder("<apps>");
            for (Map.Entry<String, String> channel : channels.entrySet()) {
                // Each app carries only an id, where a real Roku also gives each app's type and
                // version attributes.
                apps.append("<app id=\"").append(channel.getKey()).append("\">").append(channel.getValue()).append("</app>");
            }
            body = apps.append("</apps>").toString().getBytes("UTF-8");
        } else if ("GET".equals(method) && path.startsWith("/query/icon/")
                && channels.containsKey(path.substring("/query/icon/".length()))) {
            body = icon(path.substring("/query/icon/".length()));
            contentType = "image/png";
        } else if ("POST".equals(method) && (path.startsWith("/keypress/") || path.startsWith("/launch/"))) {
            String line = path.substring(1).replaceFirst("/", " ");
            System.out.println(line);
            received.add(line);
            body = new byte[0];
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /**
     * A 100x100 square in a colour of its own for each channel id.
     */
    private byte[] icon(String channelId) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Color.HSBtoRGB((channelId.hashCode() % 360) / 360f, 0.7f, 0.8f)));
        graphics.fillRect(0, 0, 100, 100);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
