// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.message;

import java.net.InetAddress;

/** An SSDP datagram as received: a request (NOTIFY, M-SEARCH) or a search response, with its headers. */
public class IncomingDatagramMessage {
    private final String method;
    private final int statusCode;
    private final UpnpHeaders headers;
    private final InetAddress sourceAddress;
    private final int sourcePort;
    private final InetAddress localAddress;

    /** method is null for a response; statusCode is 0 for a request. */
    public IncomingDatagramMessage(String method, int statusCode, UpnpHeaders headers, InetAddress sourceAddress,
                                   int sourcePort, InetAddress localAddress) {
        this.method = method;
        this.statusCode = statusCode;
        this.headers = headers;
        this.sourceAddress = sourceAddress;
        this.sourcePort = sourcePort;
        this.localAddress = localAddress;
    }

    /** "NOTIFY", "M-SEARCH", or null for a response. */
    public String getMethod() {
        return method;
    }

    public boolean isResponse() {
        return method == null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public UpnpHeaders getHeaders() {
        return headers;
    }

    public InetAddress getSourceAddress() {
        return sourceAddress;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    public InetAddress getLocalAddress() {
        return localAddress;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + (isResponse() ? "response " + statusCode : method)
                + " from " + sourceAddress;
    }
}
