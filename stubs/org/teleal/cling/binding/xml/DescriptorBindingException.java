// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.binding.xml;

public class DescriptorBindingException extends Exception {
    public DescriptorBindingException(String message) {
        super(message);
    }

    public DescriptorBindingException(String message, Throwable cause) {
        super(message, cause);
    }
}
