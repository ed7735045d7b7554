/*
 * Part of the stand-in speaker (see StandInSpeaker): its DNS-SD service and its UART link.
 * - Registers the speaker's "_zentalia._tcp" service through JmDNS on the speaker's own loopback address (so its A
 *   record is that address), with TXT uuid = the UDN its UPnP side announces; the service goes away (goodbye) at
 *   stop, or by withdraw().
 * - The service's port (setting standin.speaker.bonjourPort, default UPNP_PORT + 1) is the speaker's link port. The
 *   app uses it two ways: its DNS-SD-to-UPnP bridge reads description.xml and the control URLs from it (a client that
 *   speaks first: relayed to the UPnP HTTP server), and UartPresenter keeps a TCP link on it (a client that stays
 *   quiet): the speaker then sends a heartbeat every HEARTBEAT_MS and keeps what comes back (the app echoes it).
 *   quiet() makes the speaker hang: the link stays open without heartbeats and its mDNS stops answering.
 * JmDNS multicasts; it is started only where loopback is the only interface (the test namespace).
 */
package standin.speaker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.JmDNSImpl;

public final class BonjourArea {
    public static final String TYPE = "_zentalia._tcp.local.";
    public static final int PORT = Integer.getInteger("standin.speaker.bonjourPort", StandInSpeaker.UPNP_PORT + 1);
    static final int HEARTBEAT_MS = Integer.getInteger("standin.speaker.heartbeatMs", 1000);
    /** How long a new client may stay quiet before it counts as the UART link. */
    private static final int QUIET_MS = 300;

    private static final Map<StandInSpeaker, BonjourArea> AREAS = new ConcurrentHashMap<>();

    private final StandInSpeaker speaker;
    private final List<String> echoes = new CopyOnWriteArrayList<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private volatile JmDNS dns;
    private volatile ServerSocket server;
    private volatile boolean running = true;
    private volatile boolean quiet;

    private BonjourArea(StandInSpeaker speaker) {
        this.speaker = speaker;
    }

    static void install(StandInSpeaker s) {
        BonjourArea area = new BonjourArea(s);
        AREAS.put(s, area);
        s.onStop(area::stop);
        try {
            area.server = new ServerSocket();
            area.server.bind(new InetSocketAddress(s.ip, PORT));
            daemon("link-" + s.ip, area::accept);
            if (!StandInSpeaker.loopbackOnly()) {
                System.err.println("stand-in " + s.ip + ": DNS-SD not started (an interface besides loopback exists)");
                return;
            }
            area.dns = JmDNS.create(InetAddress.getByName(s.ip), "speaker-" + s.ip);
            Map<String, String> txt = new HashMap<>();
            txt.put("uuid", s.udn());
            area.dns.registerService(ServiceInfo.create(TYPE, String.valueOf(s.status.get("DeviceName")), PORT, 0, 0, txt));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in " + s.ip + " DNS-SD/link: " + e, e);
        }
    }

    /** What the UART clients sent back, in order. */
    public static List<String> echoes(StandInSpeaker s) {
        return AREAS.get(s).echoes;
    }

    /** The speaker's DNS-SD service goes away (goodbye) while the speaker stays up. */
    public static void withdraw(StandInSpeaker s) {
        JmDNS dns = AREAS.get(s).dns;
        if (dns != null) daemon("withdraw-" + s.ip, dns::unregisterAllServices);
    }

    /** The link port stops taking connections (and drops the open ones); the DNS-SD service stays. */
    public static void closeLink(StandInSpeaker s) {
        AREAS.get(s).closeServer();
    }

    /**
     * The speaker hangs: its link stays open but sends no more heartbeats, and its mDNS responder stops answering
     * (no goodbye is sent).
     */
    public static void quiet(StandInSpeaker s) {
        BonjourArea area = AREAS.get(s);
        area.quiet = true;
        if (area.dns != null) ((JmDNSImpl) area.dns).cancelState();
    }

    private static void daemon(String name, Runnable r) {
        StandInSpeaker.daemon(r, name).start();
    }

    private void stop() {
        running = false;
        AREAS.remove(speaker);
        final JmDNS d = dns;
        if (d != null) daemon("goodbye-" + speaker.ip, () -> {
            d.unregisterAllServices();
            try {
                d.close();
            } catch (IOException ignored) {
            }
        });
        closeServer();
    }

    private void closeServer() {
        try {
            if (server != null) server.close();
            for (Socket c : clients) c.close();
        } catch (IOException ignored) {
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket c = server.accept();
                clients.add(c);
                daemon("link-client-" + speaker.ip, () -> serve(c));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try (Socket client = c) {
            InputStream in = client.getInputStream();
            byte[] buf = new byte[4096];
            client.setSoTimeout(QUIET_MS);
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException quiet) {
                uart(client, in);
                return;
            }
            if (n > 0) relay(client, buf, n);
        } catch (IOException ignored) {
        } finally {
            clients.remove(c);
        }
    }

    /** The UART link: heartbeats out, echoes kept. */
    private void uart(Socket client, InputStream in) throws IOException {
        OutputStream out = client.getOutputStream();
        byte[] buf = new byte[256];
        client.setSoTimeout(HEARTBEAT_MS);
        int seq = 0;
        long next = 0;
        while (running) {
            if (!quiet && System.currentTimeMillis() >= next) {
                out.write(("heartbeat " + (++seq)).getBytes(StandardCharsets.UTF_8));
                out.flush();
                next = System.currentTimeMillis() + HEARTBEAT_MS;
            }
            try {
                int n = in.read(buf);
                if (n < 0) return;
                echoes.add(new String(buf, 0, n, StandardCharsets.UTF_8));
            } catch (SocketTimeoutException idle) {
                // time for the next heartbeat
            }
        }
    }

    /** An HTTP client: its bytes go to the UPnP HTTP server and the answer comes back. */
    private void relay(Socket client, byte[] first, int n) throws IOException {
        client.setSoTimeout(0);
        try (Socket upnp = new Socket(speaker.ip, StandInSpeaker.UPNP_PORT)) {
            OutputStream up = upnp.getOutputStream();
            up.write(first, 0, n);
            up.flush();
            daemon("relay-" + speaker.ip, () -> pump(safeIn(client), safeOut(upnp), upnp));
            pump(upnp.getInputStream(), client.getOutputStream(), client);
        }
    }

    private static InputStream safeIn(Socket socket) {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            return InputStream.nullInputStream();
        }
    }

    private static OutputStream safeOut(Socket socket) {
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            return OutputStream.nullOutputStream();
        }
    }

    /** Copies until the source ends, then ends the sink's output side. */
    private static void pump(InputStream from, OutputStream to, Socket sink) {
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = from.read(buf)) >= 0) {
                to.write(buf, 0, n);
                to.flush();
            }
            sink.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
