/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback GetPDADeviceInfo, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * Vendor action: the cloud IoT client configuration the speaker holds.
 * The outputs are read from the invocation in success(...), which does nothing here.
 */
public abstract class GetPDADeviceInfo extends ActionCallback {

    public GetPDADeviceInfo(Service service) {
        super(ActionInvocations.of(service, "GetPDADeviceInfo", "InstanceID", ActionInvocations.INSTANCE_ID));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
