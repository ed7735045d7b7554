/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the RenderingControl
 * action callback SetChannel, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * Vendor action: sets the left/right channel.
 */
public abstract class SetChannel extends ActionCallback {

    public SetChannel(Service service, int channel) {
        super(ActionInvocations.of(service, "SetChannel",
                "InstanceID", ActionInvocations.INSTANCE_ID, "DesiredChannel", channel));
    }
}
