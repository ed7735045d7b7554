/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): builds the action
 * invocations of the support callbacks and reads their outputs.
 */
package org.teleal.cling.support;

import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Action;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.InvalidValueException;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;

public final class ActionInvocations {

    /** The one AVTransport/RenderingControl instance a speaker has. */
    public static final UnsignedIntegerFourBytes INSTANCE_ID = new UnsignedIntegerFourBytes(0);

    private ActionInvocations() {
    }

    /**
     * An invocation of the service's action with the given inputs, as name/value pairs.
     *
     * @throws IllegalArgumentException when the service does not declare the action or one of the arguments
     */
    public static ActionInvocation of(Service service, String actionName, Object... inputs) {
        Action action = service.getAction(actionName);
        if (action == null) {
            throw new IllegalArgumentException("Service " + service.getServiceId() + " has no action " + actionName);
        }
        ActionInvocation invocation = new ActionInvocation(action);
        for (int i = 0; i < inputs.length; i += 2) {
            try {
                invocation.setInput((String) inputs[i], inputs[i + 1] == null ? "" : inputs[i + 1]);
            } catch (InvalidValueException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return invocation;
    }

    /** The output's plain value, "" when the speaker did not send it. */
    public static String output(ActionInvocation invocation, String name) {
        ActionArgumentValue value = invocation.getOutput(name);
        return value == null ? "" : value.toString();
    }

    /** The output as a number, 0 when missing or not a number. */
    public static int intOutput(ActionInvocation invocation, String name) {
        try {
            return Integer.parseInt(output(invocation, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
