/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback SetKeyMapping, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback.keymappingqueue;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action SetKeyMapping.
 */
public abstract class SetKeyMapping extends ActionCallback {

    public SetKeyMapping(Service service, String queueContext) {
        super(ActionInvocations.of(service, "SetKeyMapping", "QueueContext", queueContext));
    }
}
