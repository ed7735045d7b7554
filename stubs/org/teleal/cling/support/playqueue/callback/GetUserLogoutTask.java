/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback GetUserLogout, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action GetUserLogout.
 */
public abstract class GetUserLogoutTask extends ActionCallback {

    public GetUserLogoutTask(Service service, String userId) {
        super(ActionInvocations.of(service, "GetUserLogout", "UserID", userId));
    }
}
