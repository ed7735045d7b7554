// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.DefaultUpnpServiceConfiguration;
import org.teleal.cling.UpnpService;
import org.teleal.cling.binding.xml.XmlUtil;
import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.message.IncomingDatagramMessage;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpHeaders;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteDeviceIdentity;
import org.teleal.cling.model.types.NotificationSubtype;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.protocol.UpdateRemoteDescriptors;
import org.teleal.cling.protocol.UpnpUDNManager;
import org.teleal.cling.transport.impl.DatagramProcessorImpl;
import org.w3c.dom.Element;

/**
 * The network side. SSDP on 239.255.255.250:1900 over the loopback interface only (NOTIFY listener, M-SEARCH
 * sender and response receiver), HTTP requests to devices over plain sockets, and the GENA callback server on
 * 127.0.0.1 that receives event NOTIFYs (a plain socket too: NanoHTTPD 2.3.1 answers a NOTIFY 400 itself).
 */
public class Router {
    private static final Logger log = Logger.getLogger(Router.class.getName());
    public static final String SSDP_GROUP = "239.255.255.250";
    public static final int SSDP_PORT = 1900;
    private static final int CONNECT_TIMEOUT_MILLIS = 3000;
    private static final int READ_TIMEOUT_MILLIS = 10000;

    private final UpnpService upnpService;
    private final Map<String, SubscriptionCallback> eventCallbacks = new ConcurrentHashMap<>();
    private final AtomicInteger eventPaths = new AtomicInteger();
    private volatile boolean running = true;
    private InetAddress group;
    private NetworkInterface loopback;
    private MulticastSocket notifySocket;
    private MulticastSocket searchSocket;
    private ServerSocket eventServer;

    /**
     * Sockets are opened and both SSDP listener threads are started here in the constructor; in
     * Cling, Router is an interface, and its RouterImpl takes the service configuration and a
     * protocol factory rather than the UpnpService.
     */
    public Router(UpnpService upnpService) {
        this.upnpService = upnpService;
        try {
            group = InetAddress.getByName(SSDP_GROUP);
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            loopback = NetworkInterface.getByInetAddress(lo);
            notifySocket = new MulticastSocket(SSDP_PORT);
            notifySocket.setNetworkInterface(loopback);
            notifySocket.joinGroup(new InetSocketAddress(group, SSDP_PORT), loopback);
            searchSocket = new MulticastSocket(new InetSocketAddress(lo, 0));
            searchSocket.setNetworkInterface(loopback);
            searchSocket.setLoopbackMode(false);
            searchSocket.setTimeToLive(1);
            listen(notifySocket, "cling-ssdp-notify");
            listen(searchSocket, "cling-ssdp-search");
        } catch (IOException e) {
            log.log(Level.WARNING, "SSDP on the loopback interface unavailable: " + e, e);
        }
    }

    private void listen(final MulticastSocket socket, String name) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            DatagramProcessorImpl processor = new DatagramProcessorImpl();
            while (running) {
                try {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);
                    received(processor.read(socket.getLocalAddress(), packet));
                } catch (IOException e) {
                    if (running) {
                        log.fine("SSDP receive: " + e);
                    }
                } catch (RuntimeException e) {
                    log.fine("Ignoring datagram: " + e);
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Sends an M-SEARCH for the search target st over loopback multicast; responses arrive through received. */
    public void search(String st, int mxSeconds) {
        if (searchSocket == null) {
            log.warning("No SSDP socket, search not sent");
            return;
        }
        String msg = "M-SEARCH * HTTP/1.1\r\n" + "HOST: " + SSDP_GROUP + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n" + "MX: " + mxSeconds + "\r\n" + "ST: " + st + "\r\n\r\n";
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        try {
            searchSocket.send(new DatagramPacket(b, b.length, group, SSDP_PORT));
        } catch (IOException e) {
            log.warning("M-SEARCH failed: " + e);
        }
    }

    /**
     * An SSDP message, received or injected: a search response or NOTIFY ssdp:alive of an unknown UDN starts
     * UpdateRemoteDescriptors on the protocol executor; of a known UDN renews its expiry. NOTIFY ssdp:byebye
     * removes the device. M-SEARCHes of others are not answered (no local device is announced).
     */
    public void received(IncomingDatagramMessage msg) {
        // The datagram is handled inline on the listener thread. Cling's RouterImpl instead asks
        // the protocol factory for a receiving protocol and runs it on the configuration's
        // executor.
        if (msg == null) {
            return;
        }
        UpnpHeaders headers = msg.getHeaders();
        if (msg.isResponse()) {
            if (msg.getStatusCode() == 200) {
                alive(msg);
            }
        } else if ("NOTIFY".equals(msg.getMethod())) {
            String nts = headers.getFirstHeader("NTS");
            if (NotificationSubtype.ALIVE.getHeaderString().equalsIgnoreCase(nts)) {
                alive(msg);
            } else if (NotificationSubtype.BYEBYE.getHeaderString().equalsIgnoreCase(nts)) {
                UDN udn = udnOf(headers.getFirstHeader("USN"));
                RemoteDevice device = udn == null ? null : upnpService.getRegistry().getRemoteDevice(udn);
                if (device != null) {
                    upnpService.getRegistry().removeDevice(device);
                }
            }
        }
    }

    private void alive(IncomingDatagramMessage msg) {
        UpnpHeaders headers = msg.getHeaders();
        final UDN udn = udnOf(headers.getFirstHeader("USN"));
        String location = headers.getFirstHeader("LOCATION");
        if (udn == null || location == null) {
            return;
        }
        URL url;
        try {
            url = new URL(location.trim());
        } catch (IOException e) {
            log.fine("Bad LOCATION " + location);
            return;
        }
        RemoteDeviceIdentity identity = new RemoteDeviceIdentity(udn, maxAge(headers.getFirstHeader("CACHE-CONTROL")),
                url);
        if (upnpService.getRegistry().update(identity)) {
            return;
        }
        final UpnpUDNManager seen = UpnpUDNManager.getIntance();
        if (seen.isExistUDN(udn.toString())) {
            return;
        }
        seen.addUDN(udn.toString());
        final Runnable describe = new UpdateRemoteDescriptors(upnpService, new RemoteDevice(identity), headers);
        try {
            upnpService.getConfiguration().getExecutor().execute(() -> {
                try {
                    describe.run();
                } finally {
                    if (upnpService.getRegistry().getRemoteDevice(udn) == null) {
                        seen.removeUDN(udn.toString());
                    }
                }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            seen.removeUDN(udn.toString());
        }
    }

    private int maxAge(String cacheControl) {
        if (cacheControl != null) {
            for (String part : cacheControl.split(",")) {
                String p = part.trim().toLowerCase();
                if (p.startsWith("max-age")) {
                    try {
                        return Integer.parseInt(p.substring(p.indexOf('=') + 1).trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return upnpService.getConfiguration().getDefaultMaxAgeSeconds();
    }

    /**
     * "uuid:X::urn:..." or "uuid:X" to the UDN X. An injected response may carry the bare id (a DNS-SD uuid):
     * it is taken as is, and UpnpUDNManager's matching treats it as the same device as its SSDP UDN.
     */
    private static UDN udnOf(String usn) {
        if (usn == null) {
            return null;
        }
        String u = usn.trim();
        int sep = u.indexOf("::");
        if (sep >= 0) {
            u = u.substring(0, sep);
        }
        UDN udn = UDN.valueOf(u);
        return udn.getIdentifierString().isEmpty() ? null : udn;
    }

    /** One HTTP/1.1 exchange (Connection: close); null when the device can't be reached or doesn't answer. */
    public StreamResponseMessage send(StreamRequestMessage request) {
        URL url = request.getOperation().getURL();
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT_MILLIS);
            socket.setSoTimeout(READ_TIMEOUT_MILLIS);
            byte[] body = request.getBodyString() == null ? new byte[0]
                    : request.getBodyString().getBytes(StandardCharsets.UTF_8);
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            StringBuilder head = new StringBuilder(request.getOperation().getMethod().name())
                    .append(' ').append(path).append(" HTTP/1.1\r\n")
                    .append("HOST: ").append(url.getHost()).append(':').append(port).append("\r\n");
            for (Map.Entry<String, List<String>> h : request.getHeaders().entrySet()) {
                for (String v : h.getValue()) {
                    head.append(h.getKey().toUpperCase()).append(": ").append(v).append("\r\n");
                }
            }
            if (body.length > 0) {
                head.append("CONTENT-LENGTH: ").append(body.length).append("\r\n");
            }
            head.append("CONNECTION: close\r\n\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();

            InputStream in = socket.getInputStream();
            String status = line(in);
            String[] parts = status.split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                throw new IOException("Bad status line: " + status);
            }
            UpnpHeaders headers = headers(in);
            String length = headers.getFirstHeader("Content-Length");
            byte[] content;
            if ("chunked".equalsIgnoreCase(headers.getFirstHeader("Transfer-Encoding"))) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                for (int size = chunkSize(line(in)); size > 0; size = chunkSize(line(in))) {
                    buf.write(read(in, size));
                    line(in);
                }
                content = buf.toByteArray();
            } else if (length != null) {
                content = read(in, Integer.parseInt(length.trim()));
            } else {
                content = read(in, -1);
            }
            return new StreamResponseMessage(new UpnpResponse(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : ""),
                    headers, new String(content, StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            log.fine("HTTP " + request + " failed: " + e);
            return null;
        }
    }

    private static int chunkSize(String line) {
        int semi = line.indexOf(';');
        return Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
    }

    private static UpnpHeaders headers(InputStream in) throws IOException {
        UpnpHeaders headers = new UpnpHeaders();
        for (String l = line(in); !l.isEmpty(); l = line(in)) {
            int colon = l.indexOf(':');
            if (colon > 0) {
                headers.add(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                buf.write(c);
            }
        }
        if (c == -1 && buf.size() == 0) {
            throw new IOException("Connection closed");
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /** The callback URL (on 127.0.0.1) at which this subscription's events are received. */
    public synchronized String registerEventCallback(SubscriptionCallback callback) {
        if (eventServer == null) {
            try {
                eventServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new IllegalStateException("Can't start the GENA callback server", e);
            }
            DefaultUpnpServiceConfiguration.daemon("cling-gena").newThread(this::events).start();
        }
        String path = "/gena/" + eventPaths.incrementAndGet();
        eventCallbacks.put(path, callback);
        return "http://127.0.0.1:" + eventServer.getLocalPort() + path;
    }

    public void unregisterEventCallback(SubscriptionCallback callback) {
        eventCallbacks.values().remove(callback);
    }

    /** Ends (DEVICE_WAS_REMOVED) the subscriptions to services of this device, on the protocol executor. */
    public void deviceRemoved(RemoteDevice device) {
        UDN udn = device.getIdentity().getUdn();
        for (final SubscriptionCallback cb : eventCallbacks.values()) {
            RemoteDevice d = cb.getService() == null ? null : (RemoteDevice) cb.getService().getDevice();
            if (d != null && udn.equals(d.getRoot().getIdentity().getUdn())) {
                upnpService.getConfiguration().getExecutor().execute(cb::deviceRemoved);
            }
        }
    }

    /** One request a connection, in order of arrival. */
    private void events() {
        while (running) {
            try (Socket socket = eventServer.accept()) {
                socket.setSoTimeout(READ_TIMEOUT_MILLIS);
                event(socket);
            } catch (IOException | RuntimeException e) {
                if (running) {
                    log.fine("GENA callback: " + e);
                }
            }
        }
    }

    /** Reads n bytes, or to the end of the stream when n < 0 (InputStream.readNBytes needs Android API 33). */
    static byte[] read(InputStream in, int n) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int r; (n < 0 || buf.size() < n) && (r = in.read(b, 0, n < 0 ? b.length : Math.min(b.length, n - buf.size()))) > 0; ) {
            buf.write(b, 0, r);
        }
        if (n > 0 && buf.size() < n) throw new IOException("Stream ended after " + buf.size() + " of " + n + " bytes");
        return buf.toByteArray();
    }

    private void event(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        String[] request = line(in).split(" ");
        UpnpHeaders headers = headers(in);
        String length = headers.getFirstHeader("Content-Length");
        String body = new String(read(in, length == null ? 0 : Integer.parseInt(length.trim())),
                StandardCharsets.UTF_8);
        SubscriptionCallback callback = request.length < 2 ? null : eventCallbacks.get(URI.create(request[1]).getPath());
        String sid = headers.getFirstHeader("SID");
        String seq = headers.getFirstHeader("SEQ");
        boolean ok = callback != null && "NOTIFY".equalsIgnoreCase(request[0]) && sid != null;
        socket.getOutputStream().write(("HTTP/1.1 " + (ok ? "200 OK" : "412 Precondition Failed")
                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        socket.close();
        if (!ok) {
            return;
        }
        Map<String, String> properties = new LinkedHashMap<>();
        try {
            for (Element property : XmlUtil.children(XmlUtil.parse(body).getDocumentElement(), "property")) {
                for (Element value : XmlUtil.children(property)) {
                    properties.put(XmlUtil.name(value), value.getTextContent());
                }
            }
            callback.receive(sid.trim(), seq == null ? 0 : Long.parseLong(seq.trim()), properties);
        } catch (Exception e) {
            log.warning("Bad event from " + socket.getRemoteSocketAddress() + ": " + e);
        }
    }

    public void shutdown() {
        running = false;
        if (notifySocket != null) {
            notifySocket.close();
        }
        if (searchSocket != null) {
            searchSocket.close();
        }
        synchronized (this) {
            if (eventServer != null) {
                try {
                    eventServer.close();
                } catch (IOException e) {
                    log.fine("GENA callback server close: " + e);
                }
            }
        }
    }
}
