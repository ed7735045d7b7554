/*
 * Receives the lifecycle of one GENA subscription. WiimuUpnpSubscritionCaller relays each cling
 * event here with the same GENASubscription, so its LastChange can be read with SubscriptionTools
 * when eventReceived arrives.
 */
package com.android.wiimu.upnp.sucription;

import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.UpnpResponse;

/**
 * What happens to one GENA subscription of a speaker's service.
 */
public interface IWiimuSubscriptionEventCallback {

    void established(GENASubscription sub);

    void failed(GENASubscription sub, UpnpResponse responseStatus, Exception exception, String defaultMsg);

    void ended(GENASubscription sub, CancelReason reason, UpnpResponse responseStatus);

    void eventReceived(GENASubscription sub);

    void eventsMissed(GENASubscription sub, int numberOfMissedEvents);
}
