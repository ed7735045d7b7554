/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback GetQueueIndex, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action GetQueueIndex.
 */
public abstract class GetQueueIndex extends ActionCallback {

    public GetQueueIndex(Service service) {
        super(ActionInvocations.of(service, "GetQueueIndex"));
    }
}
