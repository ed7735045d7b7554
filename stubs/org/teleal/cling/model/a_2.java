// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model;

import org.teleal.cling.model.meta.LocalService;

/** (Obfuscated name kept.) The manager of a local service: creates and holds its implementation object. */
public class a_2 {
    private final LocalService service;
    private final Class<?> serviceClass;
    private Object implementation;

    public a_2(LocalService service, Class<?> serviceClass) {
        this.service = service;
        this.serviceClass = serviceClass;
    }

    public LocalService getService() {
        return service;
    }

    /** The service object, made with its no-argument constructor on first use. */
    public synchronized Object getImplementation() {
        if (implementation == null) {
            try {
                implementation = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can't instantiate " + serviceClass, e);
            }
        }
        return implementation;
    }
}
