/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the AVTransport
 * action callback Seek, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;
import org.teleal.cling.support.model.SeekMode;

/**
 * Target is read in the unit the mode names, e.g. "0:01:30" for REL_TIME.
 * The outputs are read from the invocation in success(...), which does nothing here.
 */
public abstract class Seek extends ActionCallback {

    public Seek(Service service, SeekMode mode, String target) {
        super(ActionInvocations.of(service, "Seek",
                "InstanceID", ActionInvocations.INSTANCE_ID, "Unit", mode.name(), "Target", target));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }
}
