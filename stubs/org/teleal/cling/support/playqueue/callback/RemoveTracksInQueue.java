/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback RemoveTracksInQueue, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action RemoveTracksInQueue.
 */
public abstract class RemoveTracksInQueue extends ActionCallback {

    public RemoveTracksInQueue(Service service, String queueName, int startIndex, int endIndex) {
        super(ActionInvocations.of(service, "RemoveTracksInQueue",
                "QueueName", queueName, "StartIndex", startIndex, "EndIndex", endIndex));
    }
}
