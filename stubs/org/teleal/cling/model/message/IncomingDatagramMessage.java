// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.message;

/** An SSDP datagram as received: a request (NOTIFY, M-SEARCH) or a search response, with its headers. */
public class IncomingDatagramMessage {
    private final String method;
    private final int statusCode;
    private final UpnpHeaders headers;

    /** method is null for a response; statusCode is 0 for a request. */
    public IncomingDatagramMessage(String method, int statusCode, UpnpHeaders headers) {
        this.method = method;
        this.statusCode = statusCode;
        this.headers = headers;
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

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + (isResponse() ? "response " + statusCode : method);
    }
}
