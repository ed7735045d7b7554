/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback GetUserFavorites, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action GetUserFavorites.
 */
public abstract class GetUserFavoritesTask extends ActionCallback {

    public GetUserFavoritesTask(Service service, String userId, String type, String token) {
        super(ActionInvocations.of(service, "GetUserFavorites", "UserID", userId, "Type", type, "Token", token));
    }
}
