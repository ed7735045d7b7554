// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.net.URI;

import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

public class RemoteService extends Service<RemoteDevice, RemoteService> {
    private final URI descriptorURI;
    private final URI controlURI;
    private final URI eventSubscriptionURI;

    /** A service as the device description names it, before its SCPD is bound. */
    public RemoteService(ServiceType serviceType, ServiceId serviceId, URI descriptorURI, URI controlURI,
                         URI eventSubscriptionURI) {
        this(serviceType, serviceId, descriptorURI, controlURI, eventSubscriptionURI, null, null);
    }

    public RemoteService(ServiceType serviceType, ServiceId serviceId, URI descriptorURI, URI controlURI,
                         URI eventSubscriptionURI, Action<RemoteService>[] actions,
                         StateVariable<RemoteService>[] stateVariables) {
        super(serviceType, serviceId, actions, stateVariables);
        this.descriptorURI = descriptorURI;
        this.controlURI = controlURI;
        this.eventSubscriptionURI = eventSubscriptionURI;
    }

    public URI getDescriptorURI() {
        return descriptorURI;
    }

    public URI getControlURI() {
        return controlURI;
    }

    public URI getEventSubscriptionURI() {
        return eventSubscriptionURI;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") Descriptor: " + descriptorURI;
    }
}
