/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback AppendTracksInQueue, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action AppendTracksInQueue.
 * The outputs are read from the invocation in success(...), which does nothing here.
 */
public abstract class AppendTracksInQueue extends ActionCallback {

    public AppendTracksInQueue(Service service, String queueContext) {
        super(ActionInvocations.of(service, "AppendTracksInQueue", "QueueContext", queueContext));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    }
}
