/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback BackUpQueue, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action BackUpQueue.
 */
public abstract class BackUpQueue extends ActionCallback {

    public BackUpQueue(Service service, String queueContext) {
        super(ActionInvocations.of(service, "BackUpQueue", "QueueContext", queueContext));
    }
}
