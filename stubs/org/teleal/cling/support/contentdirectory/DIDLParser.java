// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.support.contentdirectory;

import org.teleal.cling.binding.xml.XmlUtil;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;

/** Writes DIDL-Lite XML (containers, then items) as a ContentDirectory Browse result carries it. */
public class DIDLParser {

    /**
     * Unlike Cling's DIDLParser, whose generate is declared to throw Exception and which also
     * parses DIDL-Lite, this stub only writes, declares no checked exception and builds the XML as
     * a string instead of through a DOM.
     */
    public String generate(DIDLContent content) {
        StringBuilder sb = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
                .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
                .append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Container c : content.getContainers()) {
            sb.append("<container");
            attributes(sb, c);
            if (c.getChildCount() != null) {
                attribute(sb, "childCount", c.getChildCount().toString());
            }
            sb.append('>');
            body(sb, c);
            sb.append("</container>");
        }
        for (Item i : content.getItems()) {
            sb.append("<item");
            attributes(sb, i);
            sb.append('>');
            body(sb, i);
            sb.append("</item>");
        }
        return sb.append("</DIDL-Lite>").toString();
    }

    private static void attributes(StringBuilder sb, DIDLObject o) {
        attribute(sb, "id", o.getId());
        attribute(sb, "parentID", o.getParentID());
        attribute(sb, "restricted", o.isRestricted() ? "1" : "0");
    }

    private static void attribute(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(' ').append(name).append("=\"").append(XmlUtil.escape(value)).append('"');
        }
    }

    private static void element(StringBuilder sb, String name, String text) {
        if (text != null) {
            sb.append('<').append(name).append('>').append(XmlUtil.escape(text)).append("</").append(name).append('>');
        }
    }

    @SuppressWarnings("rawtypes")
    private static void body(StringBuilder sb, DIDLObject o) {
        element(sb, "dc:title", o.getTitle() == null ? "" : o.getTitle());
        element(sb, "dc:creator", o.getCreator());
        element(sb, "upnp:class", o.getClazz() == null ? null : o.getClazz().getValue());
        if (o.getWriteStatus() != null) {
            element(sb, "upnp:writeStatus", o.getWriteStatus().name());
        }
        if (o instanceof MusicTrack) {
            element(sb, "upnp:album", ((MusicTrack) o).getAlbum());
            for (PersonWithRole p : ((MusicTrack) o).getArtists()) {
                if (p.getName() != null) {
                    sb.append("<upnp:artist");
                    attribute(sb, "role", p.getRole());
                    sb.append('>').append(XmlUtil.escape(p.getName())).append("</upnp:artist>");
                }
            }
        }
        for (DIDLObject.Property p : o.getProperties()) {
            element(sb, "upnp:" + p.getDescriptorName(), p.getValue() == null ? null : p.getValue().toString());
        }
        for (Res r : o.getResources()) {
            sb.append("<res");
            attribute(sb, "protocolInfo", r.getProtocolInfo());
            attribute(sb, "size", r.getSize() == null ? null : r.getSize().toString());
            attribute(sb, "duration", r.getDuration());
            sb.append('>').append(XmlUtil.escape(r.getValue() == null ? "" : r.getValue())).append("</res>");
        }
    }
}
