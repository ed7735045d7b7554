/*
 * Part of the replacement of the vendor-patched Cling 1.0.5 UPnP library (see stubs/README): the PlayQueue
 * action callback SetSpotifyPreset, written from its callers in com.android.wiimu.upnp.impl.
 */
package org.teleal.cling.support.playqueue.callback.keymappingqueue;

import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.ActionInvocations;

/**
 * The PlayQueue action SetSpotifyPreset.
 */
public abstract class SetSpotifyPreset extends ActionCallback {

    public SetSpotifyPreset(Service service, int keyIndex) {
        super(ActionInvocations.of(service, "SetSpotifyPreset", "KeyIndex", keyIndex));
    }
}
