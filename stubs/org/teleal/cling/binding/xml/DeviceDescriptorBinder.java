// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.xml;

import org.teleal.cling.model.ValidationException;
import org.teleal.cling.model.meta.RemoteDevice;

public interface DeviceDescriptorBinder {
    /** The device (with embedded devices and undescribed services) that the description XML declares. */
    RemoteDevice describe(RemoteDevice undescribedDevice, String descriptorXml)
            throws DescriptorBindingException, ValidationException;
}
