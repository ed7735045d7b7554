/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback SetAVTransportURI, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The AVTransport action SetAVTransportURI.
 * The outputs are read from the invocation in success(...), which does nothing here.
 */
public abstract class SetAVTransportURI extends ActionCallback {

    public SetAVTransportURI(Service service, String uri, String metadata) {
        super(ActionInvocations.of(service, "SetAVTransportURI",
                "InstanceID", ActionInvocations.INSTANCE_ID, "CurrentURI", uri,
                "CurrentURIMetaData", metadata));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
