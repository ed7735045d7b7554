package com.android.wiimu.upnp.impl;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;

/**
 * Finds a speaker's service by its service id ("AVTransport", "RenderingControl", "PlayQueue"), in the device or
 * its embedded devices. A null device or a device without the service gives null.
 */
public class WiimuServiceScanner {

    public static Service findAVTranportService(Device device) {
        return findService(device, "AVTransport");
    }

    public static Service findPlayQueueService(Device device) {
        return findService(device, "PlayQueue");
    }

    public static Service findRenderingControlService(Device device) {
        return findService(device, "RenderingControl");
    }

    private static Service findService(Device device, String id) {
        if (device != null) {
            // findServices(null) lists services of every type, so the match goes by service id
            // alone; the first match wins.
            for (Service service : device.findServices(null)) {
                // Exact, case-sensitive comparison with the id's plain part.
                if (id.equals(service.getServiceId().getId())) {
                    return service;
                }
            }
        }
        return null;
    }
}
