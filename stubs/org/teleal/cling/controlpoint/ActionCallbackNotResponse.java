// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.controlpoint;

import org.teleal.cling.model.action.ActionInvocation;

/** (Vendor) an action whose output arguments the caller does not read; it runs as any ActionCallback. */
@SuppressWarnings("rawtypes")
public abstract class ActionCallbackNotResponse extends ActionCallback {

    protected ActionCallbackNotResponse(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }
}
