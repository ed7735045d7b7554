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
        if (device == null) {
            return null;
        }
        Service[] services = device.getServices();
        if (services != null) {
            for (Service service : services) {
                if (service.getServiceId() != null && id.equals(service.getServiceId().getId())) {
                    return service;
                }
            }
        }
        Device[] embedded = device.getEmbeddedDevices();
        if (embedded != null) {
            for (Device child : embedded) {
                Service service = findService(child, id);
                if (service != null) {
                    return service;
                }
            }
        }
        return null;
    }
}
