package com.android.wiimu.upnp;

import java.util.Map;

/**
 * Receives what a DlnaServiceProvider hears from its speaker: the LastChange values of the three GENA subscriptions
 * (element name to its val attribute) and the output maps of the polled GetInfoEx and the one-time GetMediaInfo.
 */
public interface WiimuUpnpServiceProvider {

    void onSubscriptionAVTransport(Map<String, String> changes);

    void onSubscriptionRenderingControl(Map<String, String> changes);

    void onSubscriptionPlayQueue(Map<String, String> changes);

    /**
     * Called on every GetInfoEx poll with that action's outputs by argument name.
     */
    void onLoopExeGetInfoExCallback(Map data);

    /**
     * Called once per provider, with the GetMediaInfo outputs.
     */
    void onOnceGetMediaInfoCallback(Map data);
}
