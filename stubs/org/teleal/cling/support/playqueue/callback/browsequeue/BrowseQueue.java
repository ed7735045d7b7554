/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback BrowseQueue, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action BrowseQueue.
 * success(...) hands each output argument to received(name, value).
 */
public abstract class BrowseQueue extends ActionCallback {

    public BrowseQueue(Service service, String queueName) {
        super(ActionInvocations.of(service, "BrowseQueue", "QueueName", queueName));
    }

    @Override
    public void success(ActionInvocation invocation) {
        for (ActionArgumentValue value : invocation.getOutput()) {
            received(value.getArgument().getName(), value.getValue());
        }
    }

    public abstract void received(String name, Object value);
}
