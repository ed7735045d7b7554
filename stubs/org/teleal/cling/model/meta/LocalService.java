// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.meta;

import org.teleal.cling.model.a_2;
import org.teleal.cling.model.types.ServiceId;
import org.teleal.cling.model.types.ServiceType;

public class LocalService extends Service<LocalDevice, LocalService> {
    private a_2 manager;

    public LocalService(ServiceType serviceType, ServiceId serviceId, Action<LocalService>[] actions,
                        StateVariable<LocalService>[] stateVariables) {
        super(serviceType, serviceId, actions, stateVariables);
    }

    public a_2 getManager() {
        return manager;
    }

    public void setManager(a_2 manager) {
        this.manager = manager;
    }
}
