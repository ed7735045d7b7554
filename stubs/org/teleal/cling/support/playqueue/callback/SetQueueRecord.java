/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback SetQueueRecord, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action SetQueueRecord.
 */
public abstract class SetQueueRecord extends ActionCallback {

    public SetQueueRecord(Service service, String queueContext, String dataService, String dataFile) {
        super(ActionInvocations.of(service, "SetQueueRecord",
                "QueueContext", queueContext, "DataService", dataService, "DataFile", dataFile));
    }
}
