// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.types;

/** SSDP NTS / ST values; DMSALL (vendor) is the search target of a media-server search. */
public enum NotificationSubtype {
    ALIVE("ssdp:alive"),
    BYEBYE("ssdp:byebye"),
    ALL("ssdp:all"),
    DMSALL("urn:schemas-upnp-org:device:MediaServer:1");

    private final String headerString;

    NotificationSubtype(String headerString) {
        this.headerString = headerString;
    }

    public String getHeaderString() {
        return headerString;
    }
}
