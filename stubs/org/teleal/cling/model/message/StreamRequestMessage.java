// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.message;

import java.net.URL;

/** An HTTP request to a device (description GET, SOAP POST, GENA SUBSCRIBE). */
public class StreamRequestMessage {
    private final UpnpRequest operation;
    private final UpnpHeaders headers = new UpnpHeaders();
    private String body;

    public StreamRequestMessage(UpnpRequest.Method method, URL url) {
        this.operation = new UpnpRequest(method, url);
    }

    public UpnpRequest getOperation() {
        return operation;
    }

    public UpnpHeaders getHeaders() {
        return headers;
    }

    public String getBodyString() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + operation;
    }
}
