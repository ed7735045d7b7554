// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.net.URI;

public class Icon {
    private final String mimeType;
    private final int width;
    private final int height;
    private final int depth;
    private final URI uri;

    public Icon(String mimeType, int width, int height, int depth, URI uri) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.uri = uri;
    }

    public Icon deepCopy() {
        return new Icon(mimeType, width, height, depth, uri);
    }
}
