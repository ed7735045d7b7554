/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the RenderingControl
 * action callback GetChannel, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * Vendor action: the speaker's left/right channel setting (CurrentChannel).
 * success(...) reads the outputs and hands them to received(...).
 */
public abstract class GetChannel extends ActionCallback {

    public GetChannel(Service service) {
        super(ActionInvocations.of(service, "GetChannel", "InstanceID", ActionInvocations.INSTANCE_ID));
    }

    @Override
    public void success(ActionInvocation invocation) {
        received(invocation, ActionInvocations.intOutput(invocation, "CurrentChannel"));
    }

    public abstract void received(ActionInvocation invocation, int currentChannel);
}
