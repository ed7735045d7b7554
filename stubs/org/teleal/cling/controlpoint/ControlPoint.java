// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.controlpoint;

import java.util.List;
import java.util.concurrent.Future;

import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.registry.Registry;

public interface ControlPoint {
    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    /** M-SEARCH for ssdp:all. */
    void search();

    /** (Vendor) one M-SEARCH per search target (ST). */
    void searchX(List<String> searchTargets);

    /** Runs the action on the protocol executor. */
    Future execute(ActionCallback callback);

    /** Subscribes on the protocol executor. */
    void execute(SubscriptionCallback callback);
}
