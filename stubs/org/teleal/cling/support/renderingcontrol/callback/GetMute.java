/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the RenderingControl
 * action callback GetMute, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The RenderingControl action GetMute.
 * success(...) reads the outputs and hands them to received(...).
 */
public abstract class GetMute extends ActionCallback {

    public GetMute(Service service) {
        super(ActionInvocations.of(service, "GetMute",
                "InstanceID", ActionInvocations.INSTANCE_ID, "Channel", "Master"));
    }

    @Override
    public void success(ActionInvocation invocation) {
        received(invocation, ActionInvocations.output(invocation, "CurrentMute"));
    }

    public abstract void received(ActionInvocation invocation, String currentMute);
}
