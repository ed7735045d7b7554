// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.state;

import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.meta.StateVariable;

/** An evented value: the text the device sent for the state variable. */
@SuppressWarnings("rawtypes")
public class StateVariableValue<S extends Service> {
    private final StateVariable<S> stateVariable;
    private final Object value;

    public StateVariableValue(StateVariable<S> stateVariable, Object value) {
        this.stateVariable = stateVariable;
        this.value = value;
    }

    public StateVariable<S> getStateVariable() {
        return stateVariable;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
