// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.controlpoint;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.teleal.cling.model.gena.CancelReason;
import org.teleal.cling.model.gena.GENASubscription;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpRequest;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;
import org.teleal.cling.transport.Router;

/**
 * A GENA subscription to a remote service: SUBSCRIBE with a callback URL on 127.0.0.1, renewal at half the
 * granted duration. established/failed run on the protocol thread, events on the GENA callback thread (in the
 * order received, after established).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class SubscriptionCallback implements Runnable {
    private static final Logger log = Logger.getLogger(SubscriptionCallback.class.getName());
    private static final int DURATION_SECONDS = 1800;

    private final Service service;
    private ControlPoint controlPoint;
    private volatile GENASubscription subscription;
    private ScheduledFuture<?> renewal;
    private boolean ended;

    protected SubscriptionCallback(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }

    public void setControlPoint(ControlPoint controlPoint) {
        this.controlPoint = controlPoint;
    }

    private Router router() {
        return controlPoint.getRegistry().getUpnpService().getRouter();
    }

    @Override
    public synchronized void run() {
        // As in ActionCallback, this stub reports a non-remote service or a missing control point
        // through failed(). Cling subscribes to a LocalService in-process and throws
        // IllegalStateException when the callback was not run through a control point.
        if (!(service instanceof RemoteService) || controlPoint == null) {
            callFailed(null, null, new IllegalStateException("No remote service or no control point"),
                    "Can't subscribe to " + service);
            return;
        }
        RemoteService remote = (RemoteService) service;
        GENASubscription sub = new GENASubscription(DURATION_SECONDS);
        String callbackURL = router().registerEventCallback(this);
        StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.SUBSCRIBE,
                remote.getDevice().normalizeURI(remote.getEventSubscriptionURI()));
        request.getHeaders().add("CALLBACK", "<" + callbackURL + ">");
        request.getHeaders().add("NT", "upnp:event");
        request.getHeaders().add("TIMEOUT", "Second-" + DURATION_SECONDS);
        StreamResponseMessage response = router().send(request);
        String sid = response == null ? null : response.getHeaders().getFirstHeader("SID");
        if (response == null || response.getOperation().isFailed() || sid == null) {
            router().unregisterEventCallback(this);
            UpnpResponse op = response == null ? null : response.getOperation();
            callFailed(sub, op, null, "Subscription failed: "
                    + (op == null ? "no response received" : op.getResponseDetails()));
            return;
        }
        sub.setSubscriptionId(sid.trim());
        sub.setActualDurationSeconds(timeout(response, DURATION_SECONDS));
        subscription = sub;
        try {
            established(sub);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Subscription established callback failed", e);
        }
        scheduleRenewal();
    }

    private void scheduleRenewal() {
        long delay = Math.max(1, subscription.getActualDurationSeconds()) * 500L;
        renewal = controlPoint.getConfiguration().getTimer().schedule(
                () -> controlPoint.getConfiguration().getExecutor().execute(this::renew), delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void renew() {
        if (ended || subscription == null) {
            return;
        }
        RemoteService remote = (RemoteService) service;
        StreamRequestMessage request = new StreamRequestMessage(UpnpRequest.Method.SUBSCRIBE,
                remote.getDevice().normalizeURI(remote.getEventSubscriptionURI()));
        request.getHeaders().add("SID", subscription.getSubscriptionId());
        request.getHeaders().add("TIMEOUT", "Second-" + DURATION_SECONDS);
        StreamResponseMessage response = router().send(request);
        if (response == null || response.getOperation().isFailed()) {
            ended = true;
            router().unregisterEventCallback(this);
            callEnded(CancelReason.RENEWAL_FAILED, response == null ? null : response.getOperation());
            return;
        }
        subscription.setActualDurationSeconds(timeout(response, subscription.getActualDurationSeconds()));
        scheduleRenewal();
    }

    /** The device went away: ended(subscription, DEVICE_WAS_REMOVED, null). */
    public synchronized void deviceRemoved() {
        if (ended || subscription == null) {
            return;
        }
        ended = true;
        if (renewal != null) {
            renewal.cancel(false);
        }
        router().unregisterEventCallback(this);
        callEnded(CancelReason.DEVICE_WAS_REMOVED, null);
    }

    /** A NOTIFY for this subscription: SEQ and the property set (state variable name to value). */
    public synchronized void receive(String sid, long seq, Map<String, String> properties) {
        if (ended || subscription == null || !subscription.getSubscriptionId().equals(sid)) {
            log.fine("Dropping event for unknown or ended subscription: " + sid);
            return;
        }
        Long last = subscription.getCurrentSequence();
        long expected = last == null ? 0 : last + 1;
        subscription.setCurrentSequence(seq);
        subscription.getCurrentValues().clear();
        for (Map.Entry<String, String> p : properties.entrySet()) {
            subscription.getCurrentValues().put(p.getKey(), new StateVariableValue(p.getValue()));
        }
        try {
            if (seq > expected) {
                eventsMissed(subscription, (int) (seq - expected));
            }
            eventReceived(subscription);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Subscription event callback failed", e);
        }
    }

    private static int timeout(StreamResponseMessage response, int fallback) {
        String t = response.getHeaders().getFirstHeader("TIMEOUT");
        if (t != null && t.trim().toLowerCase().startsWith("second-")) {
            try {
                return Integer.parseInt(t.trim().substring("second-".length()));
            } catch (NumberFormatException e) {
                // "Second-infinite" or garbage
            }
        }
        return fallback;
    }

    private void callFailed(GENASubscription sub, UpnpResponse op, Exception e, String msg) {
        try {
            failed(sub, op, e, msg);
        } catch (RuntimeException ex) {
            log.log(Level.WARNING, "Subscription failed callback failed", ex);
        }
    }

    private void callEnded(CancelReason reason, UpnpResponse op) {
        try {
            ended(subscription, reason, op);
        } catch (RuntimeException ex) {
            log.log(Level.WARNING, "Subscription ended callback failed", ex);
        }
    }

    protected abstract void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception,
                                   String defaultMsg);

    protected abstract void established(GENASubscription subscription);

    protected abstract void ended(GENASubscription subscription, CancelReason reason, UpnpResponse responseStatus);

    protected abstract void eventReceived(GENASubscription subscription);

    protected abstract void eventsMissed(GENASubscription subscription, int numberOfMissedEvents);

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + service;
    }
}
