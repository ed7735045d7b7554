// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.message;

public class StreamResponseMessage {
    private final UpnpResponse operation;
    private final UpnpHeaders headers;
    private final String body;

    public StreamResponseMessage(UpnpResponse operation, UpnpHeaders headers, String body) {
        this.operation = operation;
        this.headers = headers;
        this.body = body;
    }

    public UpnpResponse getOperation() {
        return operation;
    }

    public UpnpHeaders getHeaders() {
        return headers;
    }

    public String getBodyString() {
        return body;
    }

    /** Content-Type text/xml (what UDA requires for descriptions and SOAP). */
    public boolean isContentTypeTextUDA() {
        String type = headers.getFirstHeader("Content-Type");
        return type != null && type.trim().toLowerCase().startsWith("text/xml");
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + operation;
    }
}
