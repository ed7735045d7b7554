// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.action;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.ActionArgument;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.InvalidValueException;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ActionInvocation<S extends Service> {
    private final Action<S> action;
    private final Map<String, ActionArgumentValue<S>> input = new LinkedHashMap<>();
    private final Map<String, ActionArgumentValue<S>> output = new LinkedHashMap<>();
    private ActionException failure;

    public ActionInvocation(Action<S> action) {
        if (action == null) {
            throw new IllegalArgumentException("Action can not be null");
        }
        this.action = action;
    }

    public Action<S> getAction() {
        return action;
    }

    /** Any value; it is sent as its string form (Boolean as "1"/"0"). */
    public void setInput(String argumentName, Object value) throws InvalidValueException {
        // The value is stored exactly as given. Unlike Cling, whose setInput converts and checks
        // the value against the argument's datatype and throws InvalidValueException on a bad one,
        // this stub never checks it.
        ActionArgument<S> argument = action.getInputArgument(argumentName);
        if (argument == null) {
            throw new IllegalArgumentException("Argument not found: " + argumentName + " on action " + action.getName());
        }
        input.put(argumentName, new ActionArgumentValue<S>(argument, value));
    }

    public ActionArgumentValue<S> getInput(String name) {
        return input.get(name);
    }

    public void setOutput(String name, Object value) {
        ActionArgument<S> argument = action.getOutputArgument(name);
        if (argument == null) {
            throw new IllegalArgumentException("Argument not found: " + name + " on action " + action.getName());
        }
        // Output values are also stored without conversion or validation, unlike Cling, which
        // checks them the same way.
        output.put(name, new ActionArgumentValue<S>(argument, value));
    }

    public ActionArgumentValue<S> getOutput(String name) {
        return output.get(name);
    }

    public ActionArgumentValue<S>[] getOutput() {
        return output.values().toArray(new ActionArgumentValue[0]);
    }

    /** The output values keyed by argument name, in the order the device sent them. */
    public Map<String, ActionArgumentValue<S>> getOutputMap() {
        return output;
    }

    public ActionException getFailure() {
        return failure;
    }

    public void setFailure(ActionException failure) {
        this.failure = failure;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + action;
    }
}
