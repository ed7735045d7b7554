// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.types.UDN;

public class DeviceIdentity {
    /** UPnP's default advertisement age. */
    public static final int DEFAULT_MAX_AGE_SECONDS = 1800;
    private UDN udn;
    private final int maxAgeSeconds;

    public DeviceIdentity(UDN udn) {
        this(udn, DEFAULT_MAX_AGE_SECONDS);
    }

    public DeviceIdentity(UDN udn, int maxAgeSeconds) {
        this.udn = udn;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    public UDN getUdn() {
        return udn;
    }

    /** (Vendor) replaces the UDN, e.g. to keep the one a device was discovered under. */
    public void SetUdn(UDN udn) {
        this.udn = udn;
    }

    public int getMaxAgeSeconds() {
        return maxAgeSeconds;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") UDN: " + getUdn();
    }
}
