/*
 * Each subscriptEvent method first checks the volatile helper, and when one is set the whole call
 * goes to it. Otherwise it looks up the matching service on the device with WiimuServiceScanner
 * and passes it to subscribe. That method wraps the caller's callback in a cling
 * SubscriptionCallback, which only relays the five lifecycle events, so the caller sees the
 * GENASubscription objects cling produces. Nothing is returned, and a subscription that subscribe
 * skips produces no callback at all.
 */
package com.android.wiimu.upnp.sucription;

import com.android.wiimu.upnp.impl.WiimuServiceScanner;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;

import org.teleal.cling.controlpoint.SubscriptionCallback;
import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;

/**
 * Subscribes to a speaker's events through the shared control point, unless setSubscriptionEventHelper put another
 * helper in its place. A null device, or a device without the service, subscribes to nothing.
 */
public class WiimuUpnpSubscritionCaller implements IWiimuSubscriptionEvent {

    private static final WiimuUpnpSubscritionCaller instance = new WiimuUpnpSubscritionCaller();

    /**
     * Null until setSubscriptionEventHelper is called, which selects the built-in path below;
     * setting null later restores that path.
     */
    private volatile IWiimuSubscriptionEvent helper;

    private WiimuUpnpSubscritionCaller() {
    }

    public static WiimuUpnpSubscritionCaller getInstance() {
        return instance;
    }

    public void setSubscriptionEventHelper(IWiimuSubscriptionEvent helper) {
        this.helper = helper;
    }

    @Override
    public void subscriptEventAVTransport(Device device, IWiimuSubscriptionEventCallback callback) {
        if (helper != null) {
            helper.subscriptEventAVTransport(device, callback);
        } else {
            subscribe(WiimuServiceScanner.findAVTranportService(device), callback);
        }
    }

    @Override
    public void subscriptEventRenderingControl(Device device, IWiimuSubscriptionEventCallback callback) {
        if (helper != null) {
            helper.subscriptEventRenderingControl(device, callback);
        } else {
            subscribe(WiimuServiceScanner.findRenderingControlService(device), callback);
        }
    }

    @Override
    public void subscriptEventPlayQueue(Device device, IWiimuSubscriptionEventCallback callback) {
        if (helper != null) {
            helper.subscriptEventPlayQueue(device, callback);
        } else {
            subscribe(WiimuServiceScanner.findPlayQueueService(device), callback);
        }
    }

    private void subscribe(Service service, final IWiimuSubscriptionEventCallback callback) {
        // A missing service or callback returns quietly, with no call to failed, so the caller
        // gets no signal that nothing was subscribed.
        if (service == null || callback == null) {
            return;
        }
        // Hands the subscription to WiimuUpnpActionCaller.execute; this class keeps no reference
        // to it, so only cling and the callback see the GENASubscription from here on.
        WiimuUpnpActionCaller.execute(new SubscriptionCallback(service) {
            // Each override passes its arguments unchanged to the captured callback, which must be
            // final to be used inside this anonymous class.
            @Override
            protected void failed(GENASubscription s, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
                callback.failed(s, responseStatus, exception, defaultMsg);
            }

            @Override
            protected void established(GENASubscription s) {
                callback.established(s);
            }

            @Override
            protected void ended(GENASubscription s, CancelReason reason, UpnpResponse responseStatus) {
                callback.ended(s, reason, responseStatus);
            }

            @Override
            protected void eventReceived(GENASubscription s) {
                callback.eventReceived(s);
            }

            @Override
            protected void eventsMissed(GENASubscription s, int numberOfMissedEvents) {
                callback.eventsMissed(s, numberOfMissedEvents);
            }
        });
    }
}
