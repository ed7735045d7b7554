/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the RenderingControl
 * action callback GetControlDeviceInfo, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.renderingcontrol.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * Vendor action: the speaker's role and group (MultiType, SlaveMask, SlaveList) and its status JSON (Status).
 */
public abstract class GetControlDeviceInfo extends ActionCallback {

    public GetControlDeviceInfo(Service service, String udn) {
        super(ActionInvocations.of(service, "GetControlDeviceInfo",
                "InstanceID", ActionInvocations.INSTANCE_ID, "DeviceUDN", udn));
    }
}
