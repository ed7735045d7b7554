/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback SearchQueueOnline, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionArgumentValue;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action SearchQueueOnline.
 * success(...) hands each output argument to received(name, value).
 */
public abstract class SearchQueueOnline extends ActionCallback {

    public SearchQueueOnline(Service service, String queueName, String condition, int count) {
        super(ActionInvocations.of(service, "SearchQueueOnline",
                "QueueName", queueName, "Condition", condition, "Count", count));
    }

    @Override
    public void success(ActionInvocation invocation) {
        for (ActionArgumentValue value : invocation.getOutput()) {
            received(value.getArgument().getName(), value.getValue());
        }
    }

    public abstract void received(String name, Object value);
}
