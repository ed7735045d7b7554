/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the RenderingControl
 * action callback MultiPlaySlaveMask, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * Vendor action: sets whether a grouped speaker is masked.
 */
public abstract class MultiPlaySlaveMask extends ActionCallback {

    public MultiPlaySlaveMask(Service service, int slaveMask) {
        super(ActionInvocations.of(service, "MultiPlaySlaveMask",
                "InstanceID", ActionInvocations.INSTANCE_ID, "SlaveMask", slaveMask));
    }
}
