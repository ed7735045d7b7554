// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.types;

/** Declared by ActionInvocation.setInput, which takes any value as its string form and so never throws it. */
public class InvalidValueException extends Exception {
}
