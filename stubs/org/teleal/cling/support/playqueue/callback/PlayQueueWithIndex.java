/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback PlayQueueWithIndex, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action PlayQueueWithIndex.
 */
public abstract class PlayQueueWithIndex extends ActionCallback {

    public PlayQueueWithIndex(Service service, String queueName, UnsignedIntegerFourBytes index) {
        super(ActionInvocations.of(service, "PlayQueueWithIndex", "QueueName", queueName, "Index", index));
    }
}
