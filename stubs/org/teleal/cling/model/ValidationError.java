// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model;

public class ValidationError {
    private final Class<?> clazz;
    private final String propertyName;
    private final String message;

    public ValidationError(Class<?> clazz, String propertyName, String message) {
        this.clazz = clazz;
        this.propertyName = propertyName;
        this.message = message;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") Class: " + clazz.getSimpleName() + ", field: " + propertyName
                + ", message: " + message;
    }
}
