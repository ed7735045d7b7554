// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

public class ActionArgument<S extends Service> {
    public enum Direction {
        IN, OUT
    }

    private final String name;
    private final String relatedStateVariableName;
    private final Direction direction;

    /**
     * Cling's ActionArgument also carries aliases and a return-value flag, and this stub has
     * neither.
     */
    public ActionArgument(String name, String relatedStateVariableName, Direction direction) {
        this.name = name;
        this.relatedStateVariableName = relatedStateVariableName;
        this.direction = direction;
    }

    public String getName() {
        return name;
    }

    public Direction getDirection() {
        return direction;
    }

    public String getRelatedStateVariableName() {
        return relatedStateVariableName;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ", " + direction + ") " + name;
    }
}
