/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the RenderingControl
 * action callback GetAlarmQueue, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.renderingcontrol.callback.alarm;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * Vendor action: the speaker's alarms (AlarmContext).
 */
public abstract class GetAlarmQueue extends ActionCallback {

    public GetAlarmQueue(Service service, String queueId) {
        super(ActionInvocations.of(service, "GetAlarmQueue",
                "InstanceID", ActionInvocations.INSTANCE_ID, "QueueID", queueId));
    }
}
