// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.util.ArrayList;
import java.util.List;

public class Action<S extends Service> {
    private final String name;
    private final ActionArgument<S>[] arguments;
    private S service;

    public Action(String name, ActionArgument<S>[] arguments) {
        this.name = name;
        // The arguments get no link back to this action, unlike Cling, whose constructor sets each
        // argument's action.
        this.arguments = arguments == null ? new ActionArgument[0] : arguments;
    }

    public String getName() {
        return name;
    }

    public ActionArgument<S>[] getArguments() {
        return arguments;
    }

    public ActionArgument<S>[] getInputArguments() {
        return byDirection(ActionArgument.Direction.IN);
    }

    public ActionArgument<S>[] getOutputArguments() {
        return byDirection(ActionArgument.Direction.OUT);
    }

    public ActionArgument<S> getInputArgument(String name) {
        return byName(getInputArguments(), name);
    }

    public ActionArgument<S> getOutputArgument(String name) {
        return byName(getOutputArguments(), name);
    }

    public S getService() {
        return service;
    }

    void setService(S service) {
        this.service = service;
    }

    @SuppressWarnings("unchecked")
    private ActionArgument<S>[] byDirection(ActionArgument.Direction direction) {
        List<ActionArgument<S>> list = new ArrayList<>();
        for (ActionArgument<S> a : arguments) {
            if (a.getDirection() == direction) {
                list.add(a);
            }
        }
        return list.toArray(new ActionArgument[0]);
    }

    /**
     * Only an exact name matches here, while Cling's lookup also accepts an argument's alias.
     */
    private ActionArgument<S> byName(ActionArgument<S>[] args, String name) {
        for (ActionArgument<S> a : args) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ", arguments: " + arguments.length + ") " + name;
    }
}
