package com.android.wiimu.upnp.sucription;

import org.teleal.cling.model.meta.Device;

/**
 * GENA subscriptions to a speaker's AVTransport, RenderingControl and PlayQueue events.
 */
public interface IWiimuSubscriptionEvent {

    /**
     * Results come only through the callback; the call itself returns nothing.
     */
    void subscriptEventAVTransport(Device device, IWiimuSubscriptionEventCallback callback);

    void subscriptEventRenderingControl(Device device, IWiimuSubscriptionEventCallback callback);

    void subscriptEventPlayQueue(Device device, IWiimuSubscriptionEventCallback callback);
}
