/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see README.md): the bundled device
 * description (UDA 1.0 MediaRenderer with its five services) the patched library binds for a discovered speaker
 * instead of fetching it (UpdateRemoteDescriptors); the stand-in speaker serves the same document.
 */
package org.teleal.cling.protocol;

public class DeviceDescriptionXml {

    /** serviceType namespace, serviceId namespace and id of each service; URLs follow from the id. */
    private static final String[][] SERVICES = {
            {"schemas-upnp-org", "upnp-org", "AVTransport"},
            {"schemas-upnp-org", "upnp-org", "RenderingControl"},
            {"schemas-upnp-org", "upnp-org", "ConnectionManager"},
            {"schemas-wiimu-com", "wiimu-com", "PlayQueue"},
            {"schemas-tencent-com", "tencent-com", "QPlay"}};

    /** @param udn the device's UDN, "uuid:..." */
    public static String getDescriptionXML(String udn) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                + "<friendlyName>MediaRenderer</friendlyName><manufacturer>Wiimu</manufacturer>"
                + "<modelName>MediaRenderer</modelName><UDN>").append(udn).append("</UDN><serviceList>");
        for (String[] s : SERVICES) {
            sb.append("<service><serviceType>urn:").append(s[0]).append(":service:").append(s[2])
                    .append(":1</serviceType><serviceId>urn:").append(s[1]).append(":serviceId:").append(s[2])
                    .append("</serviceId><SCPDURL>/upnp/").append(s[2]).append(".xml</SCPDURL><controlURL>/upnp/control/")
                    .append(s[2]).append("1</controlURL><eventSubURL>/upnp/event/").append(s[2])
                    .append("1</eventSubURL></service>");
        }
        return sb.append("</serviceList></device></root>").toString();
    }
}
