/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback AppendTracksInQueueEx, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action AppendTracksInQueueEx.
 * The outputs are read from the invocation in success(...), which does nothing here.
 */
public abstract class AppendTracksInQueueEx extends ActionCallback {

    public AppendTracksInQueueEx(Service service, String queueContext, int startIndex, int endIndex) {
        super(ActionInvocations.of(service, "AppendTracksInQueueEx",
                "QueueContext", queueContext, "StartIndex", startIndex, "EndIndex", endIndex));
    }

    @Override
    public void success(ActionInvocation invocation) {
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
    }
}
