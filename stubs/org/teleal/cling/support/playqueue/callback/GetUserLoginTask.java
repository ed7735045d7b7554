/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback GetUserLogin, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action GetUserLogin.
 */
public abstract class GetUserLoginTask extends ActionCallback {

    public GetUserLoginTask(Service service, String userId, String password, String type, String code, String token) {
        super(ActionInvocations.of(service, "GetUserLogin",
                "UserID", userId, "Password", password, "Type", type, "Code", code, "Token", token));
    }
}
