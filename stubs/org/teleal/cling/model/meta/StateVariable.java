// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

public class StateVariable<S extends Service> {
    private final String name;
    private final String dataType;
    private final boolean sendEvents;

    public StateVariable(String name, String dataType, boolean sendEvents) {
        this.name = name;
        this.dataType = dataType;
        this.sendEvents = sendEvents;
    }

    public String getName() {
        return name;
    }

    /** The UPnP data type name, e.g. "string", "ui4". */
    public String getDataType() {
        return dataType;
    }

    public boolean isSendEvents() {
        return sendEvents;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + name + " (" + dataType + ")";
    }
}
