/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback Previous, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The AVTransport action Previous.
 * The outputs are read from the invocation in success(...), which does nothing here.
 */
public abstract class Previous extends ActionCallback {

    public Previous(Service service) {
        super(ActionInvocations.of(service, "Previous", "InstanceID", ActionInvocations.INSTANCE_ID));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
