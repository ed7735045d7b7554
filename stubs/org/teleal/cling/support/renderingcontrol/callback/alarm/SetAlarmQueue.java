/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the RenderingControl
 * action callback SetAlarmQueue, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.renderingcontrol.callback.alarm;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * Vendor action: stores the alarms of the given alarm queue context.
 */
public abstract class SetAlarmQueue extends ActionCallback {

    public SetAlarmQueue(Service service, String alarmContext) {
        super(ActionInvocations.of(service, "SetAlarmQueue",
                "InstanceID", ActionInvocations.INSTANCE_ID, "AlarmContext", alarmContext));
    }
}
