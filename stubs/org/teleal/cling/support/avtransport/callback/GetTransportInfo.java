/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback GetTransportInfo, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;
import org.teleal.cling.support.model.TransportInfo;

/**
 * The AVTransport action GetTransportInfo.
 * success(...) hands the invocation to received(...), where the callers read its outputs.
 */
public abstract class GetTransportInfo extends ActionCallback {

    public GetTransportInfo(Service service) {
        super(ActionInvocations.of(service, "GetTransportInfo", "InstanceID", ActionInvocations.INSTANCE_ID));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Cling fills the TransportInfo from the outputs; this passes an empty one.
        received(invocation, new TransportInfo());
    }

    public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}
