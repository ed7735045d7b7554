// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.net.URL;

import org.teleal.cling.model.types.UDN;

public class RemoteDeviceIdentity extends DeviceIdentity {
    private final URL descriptorURL;

    public RemoteDeviceIdentity(UDN udn, int maxAgeSeconds, URL descriptorURL) {
        super(udn, maxAgeSeconds);
        this.descriptorURL = descriptorURL;
    }

    /** Same max age and descriptor URL as template, under another UDN (embedded devices, copies). */
    public RemoteDeviceIdentity(UDN udn, RemoteDeviceIdentity template) {
        this(udn, template.getMaxAgeSeconds(), template.getDescriptorURL());
    }

    public URL getDescriptorURL() {
        return descriptorURL;
    }

    /** The descriptor URL comes last: callers take the text after "Descriptor: " as the URL. */
    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + getUdn() + ", Max Age: " + getMaxAgeSeconds()
                + ", Descriptor: " + getDescriptorURL();
    }
}
