/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback GetMediaInfo, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;
import org.teleal.cling.support.model.MediaInfo;

/**
 * The AVTransport action GetMediaInfo.
 * success(...) hands the invocation to received(...), where the callers read its outputs.
 */
public abstract class GetMediaInfo extends ActionCallback {

    public GetMediaInfo(Service service) {
        super(ActionInvocations.of(service, "GetMediaInfo", "InstanceID", ActionInvocations.INSTANCE_ID));
    }

    @Override
    public void success(ActionInvocation invocation) {
        // Cling fills the MediaInfo from the outputs; this passes an empty one.
        received(invocation, new MediaInfo());
    }

    public abstract void received(ActionInvocation invocation, MediaInfo mediaInfo);
}
