// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model;

import java.util.ArrayList;
import java.util.List;

public class ValidationException extends Exception {
    private final List<ValidationError> errors;

    public ValidationException(String message, List<ValidationError> errors) {
        super(message);
        this.errors = errors == null ? new ArrayList<ValidationError>() : errors;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}
