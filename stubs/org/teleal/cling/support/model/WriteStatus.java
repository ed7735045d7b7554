// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.support.model;

/** upnp:writeStatus of a DIDL object. */
public enum WriteStatus {
    /**
     * Cling's also has WRITABLE and UNKNOWN.
     */
    NOT_WRITABLE
}
