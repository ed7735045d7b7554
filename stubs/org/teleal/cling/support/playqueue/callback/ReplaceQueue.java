/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback ReplaceQueue, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action ReplaceQueue.
 */
public abstract class ReplaceQueue extends ActionCallback {

    public ReplaceQueue(Service service, String queueContext) {
        super(ActionInvocations.of(service, "ReplaceQueue", "QueueContext", queueContext));
    }
}
