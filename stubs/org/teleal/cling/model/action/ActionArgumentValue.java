// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.action;

import org.teleal.cling.model.meta.ActionArgument;
import org.teleal.cling.model.meta.Service;

/** An argument's value: inputs as the caller set them, outputs as the text the device sent. */
@SuppressWarnings("rawtypes")
public class ActionArgumentValue<S extends Service> {
    private final ActionArgument<S> argument;
    private final Object value;

    /**
     * No datatype check here, unlike Cling, whose constructor rejects a value its argument's
     * datatype does not accept.
     */
    public ActionArgumentValue(ActionArgument<S> argument, Object value) {
        this.argument = argument;
        this.value = value;
    }

    public ActionArgument<S> getArgument() {
        return argument;
    }

    public Object getValue() {
        return value;
    }

    /** The value as sent: "" for none, Boolean as "1"/"0". */
    @Override
    public String toString() {
        return value == null ? "" : value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
    }
}
