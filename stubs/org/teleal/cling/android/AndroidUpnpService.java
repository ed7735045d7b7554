// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.android;

import org.teleal.cling.UpnpService;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/** What the binder of AndroidUpnpServiceImpl offers. */
public interface AndroidUpnpService {
    UpnpService getUpnpService();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
