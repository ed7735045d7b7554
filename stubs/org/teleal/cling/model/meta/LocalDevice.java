// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.util.Collection;

import org.teleal.cling.model.types.DeviceType;

public class LocalDevice extends Device<DeviceIdentity, LocalDevice, LocalService> {

    public LocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, LocalService service) {
        // Nothing is validated here, unlike Cling, whose constructor validates the device and
        // throws ValidationException.
        super(identity, null, type, details, null, new LocalService[]{service}, null);
    }

    @Override
    public LocalService[] toServiceArray(Collection<LocalService> services) {
        return services.toArray(new LocalService[0]);
    }

    @Override
    public LocalDevice[] toDeviceArray(Collection<LocalDevice> devices) {
        return devices.toArray(new LocalDevice[0]);
    }
}
