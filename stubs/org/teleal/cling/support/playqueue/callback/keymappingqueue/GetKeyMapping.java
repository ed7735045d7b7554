/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback GetKeyMapping, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback.keymappingqueue;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action GetKeyMapping.
 */
public abstract class GetKeyMapping extends ActionCallback {

    public GetKeyMapping(Service service) {
        super(ActionInvocations.of(service, "GetKeyMapping"));
    }
}
