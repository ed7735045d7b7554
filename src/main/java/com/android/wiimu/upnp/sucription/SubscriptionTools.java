/*
 * The three public readers run one shared parser, so AVTransport, RenderingControl and PlayQueue
 * events are read by the same rules. Each call builds a new DocumentBuilder and returns a new
 * HashMap that the caller owns; nothing is cached or shared between calls.
 */
package com.android.wiimu.upnp.sucription;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.state.StateVariableValue;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the LastChange value of an event: the XML Event's InstanceID element holds one element per changed
 * variable, e.g. {@code <TransportState val="PLAYING"/>}; the result maps each name to its val attribute (for
 * per-channel variables such as Volume, the Master channel's). No LastChange, or one that does not parse, gives an
 * empty map.
 */
public class SubscriptionTools {

    private static final SubscriptionTools instance = new SubscriptionTools();

    private SubscriptionTools() {
    }

    public static SubscriptionTools getInstance() {
        return instance;
    }

    public Map<String, String> getAVTransportLastChanges(GENASubscription sub) {
        return getLastChanges(sub);
    }

    public Map<String, String> getRenderingControllLastChanges(GENASubscription sub) {
        return getLastChanges(sub);
    }

    public Map<String, String> getPlayQueueLastChanges(GENASubscription sub) {
        return getLastChanges(sub);
    }

    private Map<String, String> getLastChanges(GENASubscription sub) {
        Map<String, String> changes = new HashMap<String, String>();
        if (sub == null || sub.getCurrentValues() == null) {
            return changes;
        }
        Object lastChange = sub.getCurrentValues().get("LastChange");
        if (lastChange == null) {
            return changes;
        }
        // A StateVariableValue is unwrapped to its inner value as text, and any other object is
        // read through toString.
        String xml = lastChange instanceof StateVariableValue ? String.valueOf(((StateVariableValue) lastChange).getValue())
                : lastChange.toString();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            NodeList instances = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName("InstanceID");
            if (instances.getLength() == 0) {
                return changes;
            }
            // Only the first InstanceID element is read; changes listed under any later instance
            // are left out.
            NodeList children = instances.item(0).getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node node = children.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element element = (Element) node;
                // Drops a namespace prefix, so rcs:Volume becomes Volume; a name with no colon
                // gives indexOf -1, and substring(0) keeps the whole name.
                String name = element.getTagName().substring(element.getTagName().indexOf(':') + 1);
                String channel = element.getAttribute("channel");
                // The first element of a name wins unless a later one is the Master channel. For
                // example, Volume channel LF val 30, then Master val 50, then RF val 40 leaves
                // Volume at 50.
                if (!changes.containsKey(name) || "Master".equals(channel)) {
                    changes.put(name, element.getAttribute("val"));
                }
            }
        } catch (Exception e) {
            // A failure is only printed. Since the whole document is parsed before the loop
            // starts, a parse error leaves the map empty.
            e.printStackTrace();
        }
        return changes;
    }
}
