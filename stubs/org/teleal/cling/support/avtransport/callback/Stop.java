/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback Stop, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The AVTransport action Stop.
 * The outputs are read from the invocation in success(...), which does nothing here.
 */
public abstract class Stop extends ActionCallback {

    public Stop(Service service) {
        super(ActionInvocations.of(service, "Stop", "InstanceID", ActionInvocations.INSTANCE_ID));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
