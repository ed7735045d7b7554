// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model;

/** (Obfuscated name kept.) Thrown when a local service cannot be read from its class. */
public class j extends Exception {
    public j(String message) {
        super(message);
    }

    public j(String message, Throwable cause) {
        super(message, cause);
    }
}
