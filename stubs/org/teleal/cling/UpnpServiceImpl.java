// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.controlpoint.ControlPointImpl;
import org.teleal.cling.protocol.UpnpUDNManager;
import org.teleal.cling.registry.Registry;
import org.teleal.cling.transport.Router;

/** The UPnP stack: registry, router (SSDP on loopback, HTTP, GENA callbacks) and control point. */
public class UpnpServiceImpl implements UpnpService {
    private final UpnpServiceConfiguration configuration;
    private final Registry registry;
    private final Router router;
    private final ControlPoint controlPoint;

    public UpnpServiceImpl(UpnpServiceConfiguration configuration) {
        this.configuration = configuration;
        this.registry = new Registry(this);
        this.router = new Router(this);
        this.controlPoint = new ControlPointImpl(this);
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public ControlPoint getControlPoint() {
        return controlPoint;
    }

    @Override
    public Registry getRegistry() {
        return registry;
    }

    @Override
    public Router getRouter() {
        return router;
    }

    @Override
    public synchronized void shutdown() {
        registry.shutdown();
        router.shutdown();
        configuration.shutdown();
        // The set of seen UDNs is process-wide: a later service must describe the devices anew.
        UpnpUDNManager.getIntance().clearAll();
    }
}
