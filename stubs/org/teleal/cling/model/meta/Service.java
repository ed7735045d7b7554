// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class Service<D extends Device, S extends Service> {
    private final ServiceType serviceType;
    private final ServiceId serviceId;
    private final Map<String, Action<S>> actions = new LinkedHashMap<>();
    private final Map<String, StateVariable<S>> stateVariables = new LinkedHashMap<>();
    private D device;

    protected Service(ServiceType serviceType, ServiceId serviceId, Action<S>[] actions, StateVariable<S>[] stateVariables) {
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        if (actions != null) {
            for (Action<S> a : actions) {
                this.actions.put(a.getName(), a);
                a.setService((S) this);
            }
        }
        if (stateVariables != null) {
            for (StateVariable<S> v : stateVariables) {
                // This stub stores each state variable without linking it back to this service,
                // unlike Cling, whose Service constructor also calls setService on each state
                // variable as it does for actions.
                this.stateVariables.put(v.getName(), v);
            }
        }
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public Action<S>[] getActions() {
        return actions.values().toArray(new Action[0]);
    }

    public Action<S> getAction(String name) {
        return actions.get(name);
    }

    public StateVariable<S>[] getStateVariables() {
        return stateVariables.values().toArray(new StateVariable[0]);
    }

    public D getDevice() {
        return device;
    }

    void setDevice(D device) {
        this.device = device;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") ServiceId: " + serviceId;
    }
}
