/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback GetQueueOnline, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action GetQueueOnline.
 */
public abstract class GetQueueOnline extends ActionCallback {

    public GetQueueOnline(Service service, String queueName, String category, String type, int index, String playlist) {
        super(ActionInvocations.of(service, "GetQueueOnline",
                "QueueName", queueName, "Category", category, "Type", type, "Index", index, "PlayList", playlist));
    }
}
