// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.transport;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.binding.xml.XmlUtil;
import org.teleal.cling.model.a_2;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.ActionArgument;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.LocalService;
import org.teleal.cling.model.meta.StateVariable;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceType;
import org.teleal.cling.registry.Registry;
import org.w3c.dom.Element;

/**
 * Serves the registry's local devices: SSDP search responses (M-SEARCH on 239.255.255.250:1900 over the loopback
 * interface, answered only to loopback senders), their UDA 1.0 descriptions and SCPDs over HTTP on 127.0.0.1, and
 * SOAP control of their services (run by each service's manager). Paths: /dev/&lt;udn&gt;/desc.xml and
 * /dev/&lt;udn&gt;/svc/&lt;namespace&gt;/&lt;id&gt;/{desc.xml,action,event}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LocalDeviceServer {
    private static final Logger log = Logger.getLogger(LocalDeviceServer.class.getName());
    private static final String XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    private static final String SOAP_ENV = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";

    private final Registry registry;
    private volatile boolean running = true;
    private NanoHTTPD http;
    private MulticastSocket ssdp;
    private DatagramSocket responder;

    public LocalDeviceServer(Registry registry) {
        this.registry = registry;
        try {
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            http = new NanoHTTPD(lo.getHostAddress(), 0) {
                @Override
                public Response serve(IHTTPSession session) {
                    return handle(session);
                }
            };
            http.start();
            NetworkInterface loopback = NetworkInterface.getByInetAddress(lo);
            InetAddress group = InetAddress.getByName(Router.SSDP_GROUP);
            ssdp = new MulticastSocket(new InetSocketAddress(group, Router.SSDP_PORT));
            ssdp.setNetworkInterface(loopback);
            ssdp.joinGroup(new InetSocketAddress(group, Router.SSDP_PORT), loopback);
            responder = new DatagramSocket(new InetSocketAddress(lo, 0));
            Thread t = new Thread(this::listen, "cling-local-ssdp");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            log.log(Level.WARNING, "Local devices can't be served on the loopback interface: " + e, e);
        }
    }

    /** http://127.0.0.1:port/dev/&lt;udn&gt;/desc.xml */
    private String descriptorURL(LocalDevice device) {
        return "http://127.0.0.1:" + (http == null ? 0 : http.getListeningPort()) + devicePath(device) + "/desc.xml";
    }

    private static String devicePath(LocalDevice device) {
        return "/dev/" + device.getIdentity().getUdn().getIdentifierString();
    }

    private static String servicePath(LocalService service) {
        return devicePath(service.getDevice()) + "/svc/" + service.getServiceId().getNamespace() + "/"
                + service.getServiceId().getId();
    }

    public void shutdown() {
        running = false;
        if (ssdp != null) {
            ssdp.close();
        }
        if (responder != null) {
            responder.close();
        }
        if (http != null) {
            http.stop();
        }
    }

    // ---- SSDP

    private void listen() {
        byte[] buf = new byte[8192];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                ssdp.receive(packet);
                String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
                if (!lines[0].trim().toUpperCase().startsWith("M-SEARCH") || !packet.getAddress().isLoopbackAddress()) {
                    continue;
                }
                String st = null;
                for (String line : lines) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("ST")) {
                        st = line.substring(colon + 1).trim();
                    }
                }
                if (st != null) {
                    answer(st, new InetSocketAddress(packet.getAddress(), packet.getPort()));
                }
            } catch (IOException | RuntimeException e) {
                if (running) {
                    log.fine("SSDP (local devices): " + e);
                }
            }
        }
    }

    /** One response per matching target; for ssdp:all the device type comes first (what a media-server search asks). */
    private void answer(String st, InetSocketAddress to) throws IOException {
        for (LocalDevice device : registry.getLocalDevices()) {
            String udn = device.getIdentity().getUdn().toString();
            List<String> targets = new ArrayList<>();
            if (st.equals("ssdp:all")) {
                targets.add(device.getType().toString());
                targets.add("upnp:rootdevice");
                targets.add(udn);
                for (LocalService s : device.getServices()) {
                    targets.add(s.getServiceType().toString());
                }
            } else if (st.equals("upnp:rootdevice") || st.equalsIgnoreCase(udn)) {
                targets.add(st);
            } else if (st.contains(":device:") && device.getType().implementsVersion(DeviceType.valueOf(st))) {
                targets.add(st);
            } else if (st.contains(":service:") && device.findServices(ServiceType.valueOf(st)).length > 0) {
                targets.add(st);
            }
            for (String target : targets) {
                String msg = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=" + device.getIdentity().getMaxAgeSeconds()
                        + "\r\nEXT:\r\nLOCATION: " + descriptorURL(device) + "\r\nSERVER: Android UPnP/1.0 Cling/1.0\r\n"
                        + "ST: " + target + "\r\nUSN: " + (target.equals(udn) ? udn : udn + "::" + target) + "\r\n\r\n";
                byte[] b = msg.getBytes(StandardCharsets.UTF_8);
                responder.send(new DatagramPacket(b, b.length, to));
            }
        }
    }

    // ---- HTTP: descriptions and control

    private Response handle(IHTTPSession session) {
        try {
            String path = session.getUri();
            Method method = session.getMethod();
            for (LocalDevice device : registry.getLocalDevices()) {
                if (path.equals(devicePath(device) + "/desc.xml") && method == Method.GET) {
                    return respond(200, description(device));
                }
                for (LocalService service : device.getServices()) {
                    if (path.equals(servicePath(service) + "/desc.xml") && method == Method.GET) {
                        return respond(200, scpd(service));
                    } else if (path.equals(servicePath(service) + "/action") && method == Method.POST) {
                        return control(session, service);
                    }
                }
            }
            return respond(404, null);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Local device request failed: " + session.getUri(), e);
            return respond(500, null);
        }
    }

    private static Response respond(int status, String xml) {
        byte[] body = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        return NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(status),
                xml == null ? null : "text/xml; charset=\"utf-8\"", new ByteArrayInputStream(body), body.length);
    }

    private static String description(LocalDevice device) {
        StringBuilder sb = new StringBuilder(XML).append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>")
                .append(device.getVersion().getMajor()).append("</major><minor>").append(device.getVersion().getMinor())
                .append("</minor></specVersion><device>");
        element(sb, "deviceType", device.getType().toString());
        if (device.getDetails() != null) {
            element(sb, "friendlyName", device.getDetails().getFriendlyName());
            if (device.getDetails().getManufacturerDetails() != null) {
                element(sb, "manufacturer", device.getDetails().getManufacturerDetails().getManufacturer());
            }
            if (device.getDetails().getModelDetails() != null) {
                element(sb, "modelDescription", device.getDetails().getModelDetails().getModelDescription());
                element(sb, "modelName", device.getDetails().getModelDetails().getModelName());
                element(sb, "modelNumber", device.getDetails().getModelDetails().getModelNumber());
            }
        }
        element(sb, "UDN", device.getIdentity().getUdn().toString());
        sb.append("<serviceList>");
        for (LocalService s : device.getServices()) {
            sb.append("<service>");
            element(sb, "serviceType", s.getServiceType().toString());
            element(sb, "serviceId", s.getServiceId().toString());
            element(sb, "SCPDURL", servicePath(s) + "/desc.xml");
            element(sb, "controlURL", servicePath(s) + "/action");
            // handle() has no branch for this event path, so a request to it falls through to the
            // 404, unlike Cling, which accepts GENA subscriptions on the event URL of a local
            // service.
            element(sb, "eventSubURL", servicePath(s) + "/event");
            sb.append("</service>");
        }
        return sb.append("</serviceList></device></root>").toString();
    }

    private static String scpd(LocalService service) {
        StringBuilder sb = new StringBuilder(XML)
                .append("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor>")
                .append("</specVersion><actionList>");
        for (Action a : service.getActions()) {
            sb.append("<action>");
            element(sb, "name", a.getName());
            sb.append("<argumentList>");
            for (ActionArgument arg : a.getArguments()) {
                sb.append("<argument>");
                element(sb, "name", arg.getName());
                element(sb, "direction", arg.getDirection() == ActionArgument.Direction.IN ? "in" : "out");
                element(sb, "relatedStateVariable", arg.getRelatedStateVariableName());
                sb.append("</argument>");
            }
            sb.append("</argumentList></action>");
        }
        sb.append("</actionList><serviceStateTable>");
        // Each state variable written here carries only its name, data type and sendEvents flag,
        // unlike Cling's own service descriptor binder, which also writes any default value and
        // allowed value list or range.
        for (StateVariable v : service.getStateVariables()) {
            sb.append("<stateVariable sendEvents=\"").append(v.isSendEvents() ? "yes" : "no").append("\">");
            element(sb, "name", v.getName());
            element(sb, "dataType", v.getDataType());
            sb.append("</stateVariable>");
        }
        return sb.append("</serviceStateTable></scpd>").toString();
    }

    private static void element(StringBuilder sb, String name, String text) {
        if (text != null) {
            sb.append('<').append(name).append('>').append(XmlUtil.escape(text)).append("</").append(name).append('>');
        }
    }

    /** SOAP 1.1: the action element in the body names the action; outputs or a UPnPError fault (HTTP 500). */
    private static Response control(IHTTPSession session, LocalService service) {
        String serviceType = service.getServiceType().toString();
        Element call;
        try {
            String length = session.getHeaders().get("content-length");
            byte[] soap = Router.read(session.getInputStream(), length == null ? 0 : Integer.parseInt(length.trim()));
            Element body = XmlUtil.find(XmlUtil.parse(new String(soap, StandardCharsets.UTF_8)).getDocumentElement(), "Body");
            call = XmlUtil.children(body).isEmpty() ? null : XmlUtil.children(body).get(0);
        } catch (Exception e) {
            call = null;
        }
        if (call == null) {
            return respond(400, null);
        }
        Action action = service.getAction(XmlUtil.name(call));
        if (action == null) {
            return respond(500, fault(new ActionException(a_2.INVALID_ACTION, "Invalid Action: " + XmlUtil.name(call))));
        }
        ActionInvocation invocation = new ActionInvocation(action);
        for (ActionArgument arg : action.getInputArguments()) {
            Element value = XmlUtil.child(call, arg.getName());
            if (value != null) {
                try {
                    invocation.setInput(arg.getName(), value.getTextContent());
                } catch (Exception e) {
                    return respond(500, fault(new ActionException(a_2.INVALID_ARGS, "Invalid Args: " + arg.getName())));
                }
            }
        }
        if (service.getManager() == null) {
            invocation.setFailure(new ActionException(ActionException.ACTION_FAILED, "No implementation of " + serviceType));
        } else {
            service.getManager().execute(invocation);
        }
        if (invocation.getFailure() != null) {
            return respond(500, fault(invocation.getFailure()));
        }
        StringBuilder sb = new StringBuilder(XML).append(SOAP_ENV).append("<u:").append(action.getName())
                .append("Response xmlns:u=\"").append(serviceType).append("\">");
        for (ActionArgument arg : action.getOutputArguments()) {
            ActionArgumentValue v = invocation.getOutput(arg.getName());
            element(sb, arg.getName(), v == null ? "" : v.toString());
        }
        return respond(200, sb.append("</u:").append(action.getName()).append("Response></s:Body></s:Envelope>").toString());
    }

    private static String fault(ActionException e) {
        StringBuilder sb = new StringBuilder(XML).append(SOAP_ENV)
                .append("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>")
                .append("<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">");
        element(sb, "errorCode", String.valueOf(e.getErrorCode()));
        element(sb, "errorDescription", e.getMessage() == null ? "" : e.getMessage());
        return sb.append("</UPnPError></detail></s:Fault></s:Body></s:Envelope>").toString();
    }
}
