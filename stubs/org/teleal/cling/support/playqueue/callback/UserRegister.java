/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback UserRegister, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action UserRegister.
 */
public abstract class UserRegister extends ActionCallback {

    public UserRegister(Service service, String userName, String password, String email) {
        super(ActionInvocations.of(service, "UserRegister",
                "UserName", userName, "Password", password, "Email", email));
    }
}
