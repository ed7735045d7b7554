// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.message;

import java.net.URL;

public class UpnpRequest {
    public enum Method {
        /**
         * Only these three, unlike Cling, which also has NOTIFY, MSEARCH, UNSUBSCRIBE and UNKNOWN.
         */
        GET, POST, SUBSCRIBE
    }

    private final Method method;
    private final URL url;

    public UpnpRequest(Method method, URL url) {
        this.method = method;
        this.url = url;
    }

    public Method getMethod() {
        return method;
    }

    public URL getURL() {
        return url;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }
}
