/*
 * Part of the stand-in speaker (see StandInSpeaker): its UPnP side. An SSDP responder on the loopback interface
 * (answers M-SEARCH for ssdp:all, upnp:rootdevice, its UDN and MediaRenderer; alive NOTIFY once started, byebye at
 * stop), the device description and SCPDs from the bundled descriptor classes, SOAP control of every action those
 * SCPDs declare (the table in UpnpActions, answering from the state kept here) and GENA events (LastChange of
 * AVTransport, RenderingControl and PlayQueue on every change of their state). The group is StandInSpeaker's
 * master / slaves. Changes made outside the SOAP actions (group, state fields) are sent within a second, or at
 * once by calling changed().
 */
package standin.speaker;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.teleal.cling.protocol.DeviceDescriptionXml;
import org.teleal.cling.protocol.DeviceServiceXml;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpnpArea {

    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    static final String GROUP = "239.255.255.250";
    /** serviceId -> serviceType, in the description's order. */
    static final Map<String, String> TYPES = new LinkedHashMap<>();
    static final String[] EVENTED = {"AVTransport", "RenderingControl", "PlayQueue"};
    private static final Map<StandInSpeaker, UpnpArea> AREAS = new ConcurrentHashMap<>();

    static {
        TYPES.put("AVTransport", "urn:schemas-upnp-org:service:AVTransport:1");
        TYPES.put("RenderingControl", "urn:schemas-upnp-org:service:RenderingControl:1");
        TYPES.put("ConnectionManager", "urn:schemas-upnp-org:service:ConnectionManager:1");
        TYPES.put("PlayQueue", "urn:schemas-wiimu-com:service:PlayQueue:1");
        TYPES.put("QPlay", "urn:schemas-tencent-com:service:QPlay:1");
    }

    public final StandInSpeaker s;

    // ---- SSDP ----
    /** CACHE-CONTROL max-age announced. */
    public volatile int maxAge = Integer.getInteger("standin.speaker.maxAge", 1800);
    /** True: answers no M-SEARCH (gone without a byebye), and set before start no alive either; setOnline(false) also sends byebye. */
    public volatile boolean silent;

    // ---- state (UpnpActions reads and changes it; other areas may too, then call changed()) ----
    public volatile String transportState = "NO_MEDIA_PRESENT";
    public volatile String uri = "";
    public volatile String metadata = "";
    public volatile String playMedium = "NONE";
    public volatile String trackSource = "";
    /** Position in the track: positionMs plus the time since playingSince while PLAYING. */
    public volatile long positionMs;
    volatile long playingSince;
    public volatile int volume = 30;
    /** TimeStamp of the last volume change (GetInfoEx, RenderingControl events). */
    public volatile int volumeStamp;
    public volatile boolean mute;
    public volatile int channel;
    public volatile int loopMode;
    public volatile int slaveMask;
    /** Queues by name: the queue context XML (PlayList with ListName, ListInfo, Tracks/TrackN). */
    public final Map<String, String> queues = new ConcurrentHashMap<>();
    public volatile String currentQueue = "";
    public volatile int currentIndex;
    public volatile String lastChangedQueue = "";
    /** The KeyList XML (preset keys). */
    public volatile String keyMapping = "<?xml version=\"1.0\"?><KeyList><ListName>KeyMappingQueue</ListName>"
            + "<MaxNumber>20</MaxNumber></KeyList>";
    /** Alarms by name: the body of each ItemN of the alarm context. */
    public final Map<String, String> alarms = new ConcurrentHashMap<>();
    /** Music service users by UserID: "password", "email", "login" ("1"/"0"), "favorites". */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** SetQueueRecord / SetSongsRecord: "action:dataService:dataFile" -> queue context. */
    public final Map<String, String> records = new ConcurrentHashMap<>();
    /** SetPDADeviceInfo arguments by name. */
    public final Map<String, String> pda = new ConcurrentHashMap<>();

    /** SOAP actions, "Service#Action" -> inputs to outputs; a Fault becomes a UPnPError. Replaceable by tests. */
    public final Map<String, Function<Map<String, String>, Map<String, String>>> actions = new ConcurrentHashMap<>();
    /** Every action called, as "Service#Action", in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The service of every new SUBSCRIBE, in order; those in refuseSubscriptions are answered 503. */
    public final List<String> subscribes = new CopyOnWriteArrayList<>();
    public final java.util.Set<String> refuseSubscriptions = ConcurrentHashMap.newKeySet();

    /** Output argument names of each "Service#Action", from the SCPDs. */
    final Map<String, List<String>> outputs = new ConcurrentHashMap<>();
    private final Map<String, String[]> subscriptions = new ConcurrentHashMap<>(); // sid -> service, callbacks, expiry
    private final Map<String, Integer> seqs = new ConcurrentHashMap<>();
    private final Map<String, String> lastEvent = new ConcurrentHashMap<>();
    private final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> StandInSpeaker.daemon(r, "gena"));
    private MulticastSocket ssdp;
    private MulticastSocket sender;
    private volatile boolean closed;
    private volatile boolean announced;

    /** A UPnP error answer of an action. */
    public static class Fault extends RuntimeException {
        public final int code;

        public Fault(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    UpnpArea(StandInSpeaker s) {
        this.s = s;
    }

    public static UpnpArea of(StandInSpeaker s) {
        return AREAS.get(s);
    }

    static void install(StandInSpeaker s) {
        UpnpArea a = new UpnpArea(s);
        AREAS.put(s, a);
        for (String id : TYPES.keySet()) {
            a.readScpd(id, scpd(id));
        }
        UpnpActions.register(a);
        s.handle("/description.xml", ex -> StandInSpeaker.reply(ex, 200,
                DeviceDescriptionXml.getDescriptionXML(s.udn()), "text/xml; charset=\"utf-8\""));
        s.handle("/upnp/", a::http);
        s.onStop(a::stop);
        a.events.scheduleWithFixedDelay(a::changed, 1, 1, TimeUnit.SECONDS);
        StandInSpeaker.daemon(a::ssdpLoop, "ssdp-" + s.ip).start();
    }

    static String scpd(String id) {
        switch (id) {
            case "AVTransport": return DeviceServiceXml.getAVTransportXML();
            case "RenderingControl": return DeviceServiceXml.getRenderingControlXML();
            case "ConnectionManager": return DeviceServiceXml.getConnectionManagerXML();
            case "PlayQueue": return DeviceServiceXml.getPlayQueueXML();
            default: return DeviceServiceXml.getQPlayXML();
        }
    }

    private void readScpd(String id, String xml) {
        try {
            NodeList list = parse(xml).getElementsByTagName("action");
            for (int i = 0; i < list.getLength(); i++) {
                Element action = (Element) list.item(i);
                List<String> outs = new ArrayList<>();
                NodeList args = action.getElementsByTagName("argument");
                for (int j = 0; j < args.getLength(); j++) {
                    Element arg = (Element) args.item(j);
                    if ("out".equals(text(arg, "direction"))) outs.add(text(arg, "name"));
                }
                outputs.put(id + "#" + text(action, "name"), outs);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- SSDP

    private void ssdpLoop() {
        try {
            NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
            ssdp = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(GROUP), 1900));
            ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), 1900), lo);
            ssdp.setSoTimeout(100);
            sender = new MulticastSocket(new InetSocketAddress(InetAddress.getByName(s.ip), 0));
            sender.setNetworkInterface(lo);
            sender.setTimeToLive(2);
            while (!closed && !StandInSpeaker.RUNNING.contains(s)) {
                Thread.sleep(20);
            }
            // The alive set goes out once, with a single datagram per target; a UPnP device
            // repeats its advertisements before max-age runs out and also announces each service
            // type.
            if (!closed && !silent) announce("ssdp:alive");
            announced = true;
            byte[] buf = new byte[2048];
            while (!closed) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    ssdp.receive(p);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                if (!msg.startsWith("M-SEARCH") || silent || !StandInSpeaker.RUNNING.contains(s)) continue;
                String st = header(msg, "ST");
                // Answers at once, with no random wait up to the search's MX seconds as UPnP
                // devices use, and matches only the three targets from targets(), so a search for
                // one of the service types gets no answer here, unlike a UPnP device, which also
                // answers for each service type it offers.
                for (String target : targets()) {
                    if ("ssdp:all".equals(st) || target.equals(st)) {
                        send(p.getSocketAddress(), "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + maxAge
                                + "\r\nEXT:\r\nLOCATION: " + location() + "\r\nSERVER: Linux/4.4 UPnP/1.0 StandIn/1.0\r\nST: "
                                + target + "\r\nUSN: " + usn(target) + "\r\n\r\n");
                    }
                }
            }
        } catch (Exception e) {
            if (!closed) e.printStackTrace();
        }
    }

    /** Gone (byebye, then silent to searches) or back (alive, answering again). */
    public void setOnline(boolean online) {
        silent = !online;
        announce(online ? "ssdp:alive" : "ssdp:byebye");
    }

    private List<String> targets() {
        return List.of("upnp:rootdevice", s.udn(), DEVICE_TYPE);
    }

    private String usn(String target) {
        return target.equals(s.udn()) ? target : s.udn() + "::" + target;
    }

    String location() {
        return s.upnpBase() + "/description.xml";
    }

    private void announce(String nts) {
        for (String nt : targets()) {
            send(new InetSocketAddress(GROUP, 1900), "NOTIFY * HTTP/1.1\r\nHOST: " + GROUP + ":1900\r\nCACHE-CONTROL: max-age="
                    + maxAge + "\r\nLOCATION: " + location() + "\r\nNT: " + nt + "\r\nNTS: " + nts
                    + "\r\nSERVER: Linux/4.4 UPnP/1.0 StandIn/1.0\r\nUSN: " + usn(nt) + "\r\n\r\n");
        }
    }

    private void send(java.net.SocketAddress to, String text) {
        try {
            byte[] b = text.getBytes(StandardCharsets.UTF_8);
            if (sender != null) sender.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            if (!closed) e.printStackTrace();
        }
    }

    private void stop() {
        if (announced && !silent) announce("ssdp:byebye");
        closed = true;
        events.shutdownNow();
        if (ssdp != null) ssdp.close();
        if (sender != null) sender.close();
    }

    // ---------------------------------------------------------------- HTTP: SCPD, SOAP, GENA

    private void http(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Matcher m = Pattern.compile("/upnp/(?:(control|event)/)?(\\w+?)(1|\\.xml)").matcher(path);
        if (!m.matches() || !TYPES.containsKey(m.group(2))) {
            StandInSpeaker.reply(ex, 404, "", "text/plain");
        } else if (m.group(1) == null && "GET".equals(method)) {
            StandInSpeaker.reply(ex, 200, scpd(m.group(2)), "text/xml; charset=\"utf-8\"");
        } else if ("control".equals(m.group(1)) && "POST".equals(method)) {
            control(ex, m.group(2));
        } else if ("event".equals(m.group(1)) && List.of(EVENTED).contains(m.group(2))) {
            gena(ex, m.group(2), method);
        } else {
            StandInSpeaker.reply(ex, 405, "", "text/plain");
        }
    }

    private void control(HttpExchange ex, String service) throws IOException {
        String name = "";
        Map<String, String> in = new LinkedHashMap<>();
        try (InputStream body = ex.getRequestBody()) {
            Element act = null;
            NodeList all = parse(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getElementsByTagName("*");
            for (int i = 0; i < all.getLength() && act == null; i++) {
                Node n = all.item(i);
                if (local(n).equals("Body")) act = first(n);
            }
            if (act != null) {
                name = local(act);
                for (Node c = act.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() == Node.ELEMENT_NODE) in.put(local(c), c.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(ex, 402, "Invalid Args");
            return;
        }
        // The action name comes only from the first element in the SOAP Body; the SOAPACTION
        // header, which UPnP control requests carry and a device checks, is ignored here.
        String key = service + "#" + name;
        calls.add(key);
        Function<Map<String, String>, Map<String, String>> action = actions.get(key);
        if (action == null || !outputs.containsKey(key)) {
            fault(ex, 401, "Invalid Action");
            return;
        }
        Map<String, String> out;
        synchronized (this) {
            try {
                out = action.apply(in);
            } catch (Fault f) {
                fault(ex, f.code, f.getMessage());
                return;
            } catch (RuntimeException e) {
                fault(ex, 501, "Action Failed: " + e);
                return;
            }
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + name + "Response xmlns:u=\""
                + TYPES.get(service) + "\">");
        for (String o : outputs.get(key)) {
            String v = out == null ? null : out.get(o);
            sb.append('<').append(o).append('>').append(esc(v == null ? "" : v)).append("</").append(o).append('>');
        }
        StandInSpeaker.reply(ex, 200, sb.append("</u:").append(name).append("Response></s:Body></s:Envelope>").toString(),
                "text/xml; charset=\"utf-8\"");
        changed();
    }

    private static void fault(HttpExchange ex, int code, String description) throws IOException {
        StandInSpeaker.reply(ex, 500, "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code + "</errorCode>"
                + "<errorDescription>" + esc(description) + "</errorDescription></UPnPError></detail></s:Fault>"
                + "</s:Body></s:Envelope>", "text/xml; charset=\"utf-8\"");
    }

    private void gena(HttpExchange ex, String service, String method) throws IOException {
        String sid = ex.getRequestHeaders().getFirst("SID");
        String callback = ex.getRequestHeaders().getFirst("CALLBACK");
        String timeout = ex.getRequestHeaders().getFirst("TIMEOUT");
        int seconds = 1800;
        // A "Second-infinite" timeout becomes 1800 seconds here, where UPnP 1.0 lets a device
        // grant an unlimited subscription.
        if (timeout != null && timeout.toLowerCase().startsWith("second-") && !timeout.endsWith("infinite")) {
            seconds = Integer.parseInt(timeout.substring(7).trim());
        }
        ex.getRequestBody().readAllBytes();
        if ("SUBSCRIBE".equals(method) && sid == null) {
            subscribes.add(service);
            if (refuseSubscriptions.contains(service)) {
                StandInSpeaker.reply(ex, 503, "", "text/plain");
                return;
            }
            if (callback == null || !"upnp:event".equals(ex.getRequestHeaders().getFirst("NT"))) {
                StandInSpeaker.reply(ex, 412, "", "text/plain");
                return;
            }
            sid = "uuid:" + UUID.randomUUID();
            subscriptions.put(sid, new String[]{service, callback.replaceAll("[<>]", " ").trim(),
                    String.valueOf(System.currentTimeMillis() + seconds * 1000L)});
            seqs.put(sid, 0);
            final String newSid = sid;
            events.schedule(() -> send(newSid), 100, TimeUnit.MILLISECONDS);
        } else if ("SUBSCRIBE".equals(method) && subscriptions.containsKey(sid) && callback == null) {
            subscriptions.get(sid)[2] = String.valueOf(System.currentTimeMillis() + seconds * 1000L);
        } else if ("UNSUBSCRIBE".equals(method) && subscriptions.remove(sid) != null) {
            seqs.remove(sid);
            StandInSpeaker.reply(ex, 200, "", "text/plain");
            return;
        } else {
            StandInSpeaker.reply(ex, 412, "", "text/plain");
            return;
        }
        ex.getResponseHeaders().set("SID", sid);
        ex.getResponseHeaders().set("TIMEOUT", "Second-" + seconds);
        StandInSpeaker.reply(ex, 200, "", "text/plain");
    }

    /** Forgets every subscription, as a restart does: no events until the app subscribes again. */
    public void dropSubscriptions() {
        subscriptions.clear();
        seqs.clear();
    }

    /** Number of evented services with a live subscription (GetInfoEx SubNum). */
    int subscribedServices() {
        long now = System.currentTimeMillis();
        subscriptions.values().removeIf(v -> Long.parseLong(v[2]) < now);
        return (int) subscriptions.values().stream().map(v -> v[0]).distinct().count();
    }

    /** Sends each evented service's LastChange to its subscribers when it differs from what they got last. */
    public void changed() {
        if (closed) return;
        for (String service : EVENTED) {
            String now = UpnpActions.lastChange(this, service);
            if (!now.equals(lastEvent.put(service, now))) {
                for (Map.Entry<String, String[]> e : subscriptions.entrySet()) {
                    // Expiry is not checked here, so a subscription past its timeout keeps getting
                    // events until subscribedServices() or dropSubscriptions() removes it, unlike
                    // UPnP, where it ends at its timeout.
                    if (e.getValue()[0].equals(service)) events.execute(() -> send(e.getKey()));
                }
            }
        }
    }

    /** One NOTIFY of the service's current LastChange to a subscriber, trying its callback URLs in order. */
    private void send(String sid) {
        String[] sub = subscriptions.get(sid);
        if (sub == null) return;
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><e:propertyset xmlns:e=\"urn:schemas-upnp-org:event-1-0\">"
                + "<e:property><LastChange>" + esc(UpnpActions.lastChange(this, sub[0])) + "</LastChange></e:property>"
                + "</e:propertyset>";
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        int seq = seqs.merge(sid, 1, Integer::sum) - 1;
        for (String cb : sub[1].split("\\s+")) {
            try {
                URL url = new URL(cb);
                try (Socket so = new Socket(url.getHost(), url.getPort() < 0 ? 80 : url.getPort())) {
                    so.setSoTimeout(3000);
                    OutputStream os = so.getOutputStream();
                    os.write(("NOTIFY " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.1\r\nHOST: "
                            + url.getHost() + ":" + url.getPort() + "\r\nCONTENT-TYPE: text/xml; charset=\"utf-8\"\r\n"
                            + "NT: upnp:event\r\nNTS: upnp:propchange\r\nSID: " + sid + "\r\nSEQ: " + seq
                            + "\r\nCONTENT-LENGTH: " + b.length + "\r\nCONNECTION: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    os.write(b);
                    os.flush();
                    so.getInputStream().read(new byte[512]);
                }
                return;
            } catch (IOException e) {
                // next callback URL
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    static org.w3c.dom.Document parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static String local(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst(".*:", "");
    }

    private static Element first(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) return (Element) c;
        }
        return null;
    }

    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static String header(String msg, String name) {
        for (String line : msg.split("\r\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) return line.substring(c + 1).trim();
        }
        return null;
    }

    public static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
