/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback GetPositionInfo, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;
import org.teleal.cling.support.model.PositionInfo;

/**
 * The AVTransport action GetPositionInfo.
 * success(...) hands the invocation to received(...), where the callers read its outputs.
 */
public abstract class GetPositionInfo extends ActionCallback {

    public GetPositionInfo(Service service) {
        super(ActionInvocations.of(service, "GetPositionInfo", "InstanceID", ActionInvocations.INSTANCE_ID));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Cling fills the PositionInfo from the outputs; this passes an empty one.
        received(invocation, new PositionInfo());
    }

    public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
