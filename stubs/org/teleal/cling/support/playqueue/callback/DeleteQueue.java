/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback DeleteQueue, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action DeleteQueue.
 */
public abstract class DeleteQueue extends ActionCallback {

    public DeleteQueue(Service service, String queueName) {
        super(ActionInvocations.of(service, "DeleteQueue", "QueueName", queueName));
    }
}
