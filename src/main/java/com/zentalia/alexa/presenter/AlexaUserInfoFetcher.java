/*
 * Finds the media renderer device for a UPnP uuid and asks the play-queue helper for its user info
 * under the "ALEXA" source, answering through the caller's callback.
 */
package com.zentalia.alexa.presenter;

import com.android.wiimu.upnp.DlnaPlayerData;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;

import org.teleal.cling.model.meta.Device;

public class AlexaUserInfoFetcher {
    public static void fetchUserInfo(String upnp_uuid,IWiimuActionCallback callBack) {
        Device mediaRenderDevice = DlnaPlayerData.me().getMediaRenderByuuid(upnp_uuid);
        WiimuUpnpActionCaller.getPlayQueueHelper().getUserInfo(mediaRenderDevice, "ALEXA"
                , callBack
        );
    }
}
