// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.UDN;

public class RemoteDevice extends Device<RemoteDeviceIdentity, RemoteDevice, RemoteService> {

    /** A device as discovered (search response or NOTIFY), not described yet. */
    public RemoteDevice(RemoteDeviceIdentity identity) {
        this(identity, null, null, null, null, null, null);
    }

    public RemoteDevice(RemoteDeviceIdentity identity, UDAVersion version, DeviceType type, DeviceDetails details,
                        Icon[] icons, RemoteService[] services, RemoteDevice[] embeddedDevices) {
        super(identity, version, type, details, icons, services, embeddedDevices);
    }

    /** A copy under udn (same max age and descriptor URL) with the given parts. */
    public RemoteDevice newInstance(UDN udn, UDAVersion version, DeviceType type, DeviceDetails details, Icon[] icons,
                                    RemoteService[] services, List<RemoteDevice> embeddedDevices)
            throws ValidationException {
        return new RemoteDevice(new RemoteDeviceIdentity(udn, getIdentity()), version, type, details, icons, services,
                embeddedDevices == null ? null : toDeviceArray(embeddedDevices));
    }

    @Override
    public RemoteService[] toServiceArray(Collection<RemoteService> services) {
        return services.toArray(new RemoteService[0]);
    }

    @Override
    public RemoteDevice[] toDeviceArray(Collection<RemoteDevice> devices) {
        return devices.toArray(new RemoteDevice[0]);
    }

    /** A URI of the description resolved against the root's URLBase, or else its descriptor URL. */
    public URL normalizeURI(URI relativeOrAbsoluteURI) {
        RemoteDevice root = getRoot();
        URL base = root.getDetails() != null && root.getDetails().getBaseURL() != null
                ? root.getDetails().getBaseURL() : root.getIdentity().getDescriptorURL();
        try {
            return new URL(base, relativeOrAbsoluteURI.toString());
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Can't resolve " + relativeOrAbsoluteURI + " against " + base, e);
        }
    }
}
