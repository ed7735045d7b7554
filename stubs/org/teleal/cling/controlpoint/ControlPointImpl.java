// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.controlpoint;

import java.util.List;
import java.util.concurrent.Future;

import org.teleal.cling.UpnpService;
import org.teleal.cling.UpnpServiceConfiguration;
import org.teleal.cling.model.types.NotificationSubtype;
import org.teleal.cling.registry.Registry;

public class ControlPointImpl implements ControlPoint {
    /** MX of the searches. */
    private static final int MX_SECONDS = 3;
    private final UpnpService upnpService;

    public ControlPointImpl(UpnpService upnpService) {
        this.upnpService = upnpService;
    }

    @Override
    public UpnpServiceConfiguration getConfiguration() {
        return upnpService.getConfiguration();
    }

    @Override
    public Registry getRegistry() {
        return upnpService.getRegistry();
    }

    @Override
    public void search() {
        upnpService.getRouter().search(NotificationSubtype.ALL.getHeaderString(), MX_SECONDS);
    }

    @Override
    public void searchX(List<String> searchTargets) {
        for (String st : searchTargets) {
            upnpService.getRouter().search(st, MX_SECONDS);
        }
    }

    @Override
    public Future execute(ActionCallback callback) {
        callback.setControlPoint(this);
        return getConfiguration().getExecutor().submit(callback);
    }

    @Override
    public void execute(SubscriptionCallback callback) {
        callback.setControlPoint(this);
        getConfiguration().getExecutor().execute(callback);
    }
}
