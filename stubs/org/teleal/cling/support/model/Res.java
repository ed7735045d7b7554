// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.support.model;

import org.teleal.common.util.MimeType;

/** A DIDL-Lite res element: the URI of the resource, its protocolInfo (http-get:*:&lt;mime&gt;:*), size and duration. */
public class Res {
    private final MimeType mimeType;
    private final Long size;
    private final String value;
    private String duration;

    public Res(MimeType mimeType, Long size, String value) {
        this.mimeType = mimeType;
        this.size = size;
        this.value = value;
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    /**
     * Returns a String; Cling's gives a ProtocolInfo object.
     */
    public String getProtocolInfo() {
        return "http-get:*:" + mimeType + ":*";
    }

    public Long getSize() {
        return size;
    }

    public String getValue() {
        return value;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
