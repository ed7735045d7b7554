// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.teleal.cling.model.types.DeviceType;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class Device<DI extends DeviceIdentity, D extends Device, S extends Service> {
    private final DI identity;
    private final UDAVersion version;
    private final DeviceType type;
    private final DeviceDetails details;
    private final Icon[] icons;
    private final S[] services;
    private final D[] embeddedDevices;
    private D parentDevice;

    // This constructor validates nothing, unlike Cling, whose constructor checks the device graph
    // and throws ValidationException when it finds errors.
    protected Device(DI identity, UDAVersion version, DeviceType type, DeviceDetails details, Icon[] icons,
                     S[] services, D[] embeddedDevices) {
        this.identity = identity;
        this.version = version == null ? new UDAVersion() : version;
        this.type = type;
        this.details = details;
        this.icons = icons == null ? new Icon[0] : icons;
        this.services = services == null ? toServiceArray(new ArrayList<S>()) : services;
        this.embeddedDevices = embeddedDevices == null ? toDeviceArray(new ArrayList<D>()) : embeddedDevices;
        for (S s : this.services) {
            s.setDevice(this);
        }
        for (D d : this.embeddedDevices) {
            ((Device) d).parentDevice = this;
        }
    }

    public DI getIdentity() {
        return identity;
    }

    public UDAVersion getVersion() {
        return version;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public Icon[] getIcons() {
        return icons;
    }

    public S[] getServices() {
        return services;
    }

    public boolean hasServices() {
        return services.length > 0;
    }

    public D[] getEmbeddedDevices() {
        return embeddedDevices;
    }

    public boolean hasEmbeddedDevices() {
        return embeddedDevices.length > 0;
    }

    public D getRoot() {
        Device d = this;
        while (d.parentDevice != null) {
            d = d.parentDevice;
        }
        return (D) d;
    }

    /** The service with this id on this device or one of its embedded devices. */
    public S findService(ServiceId serviceId) {
        for (S s : findServices(null)) {
            if (s.getServiceId().equals(serviceId)) {
                return s;
            }
        }
        return null;
    }

    /** Services of this device and its embedded devices implementing serviceType (all when null). */
    public S[] findServices(ServiceType serviceType) {
        List<S> found = new ArrayList<>();
        collectServices(serviceType, found);
        return toServiceArray(found);
    }

    private void collectServices(ServiceType serviceType, List<S> found) {
        for (S s : services) {
            if (serviceType == null || s.getServiceType().implementsVersion(serviceType)) {
                found.add(s);
            }
        }
        for (D d : embeddedDevices) {
            ((Device) d).collectServices(serviceType, found);
        }
    }

    public abstract S[] toServiceArray(Collection<S> services);

    public abstract D[] toDeviceArray(Collection<D> devices);

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && identity.getUdn() != null
                && identity.getUdn().equals(((Device) o).identity.getUdn());
    }

    @Override
    public int hashCode() {
        return identity.getUdn() == null ? 0 : identity.getUdn().hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") Identity: " + identity + ", Root: " + (parentDevice == null);
    }
}
