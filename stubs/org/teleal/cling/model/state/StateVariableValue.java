// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.state;

import org.teleal.cling.model.meta.Service;

/** An evented value: the text the device sent for a state variable. */
@SuppressWarnings("rawtypes")
public class StateVariableValue<S extends Service> {
    private final Object value;

    public StateVariableValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
