// Replacement of the Cling UPnP library (org.teleal.cling 1.0.5 as the vendor patched it), written from the project's calls.
package org.teleal.cling.model.gena;

import java.util.LinkedHashMap;
import java.util.Map;

import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.state.StateVariableValue;

/** A GENA subscription as the control point holds it: SID, duration, last SEQ and the evented values. */
@SuppressWarnings("rawtypes")
public class GENASubscription<S extends Service> {
    private volatile String subscriptionId;
    private volatile int actualDurationSeconds;
    private Long currentSequence;
    private final Map<String, StateVariableValue<S>> currentValues = new LinkedHashMap<>();

    public GENASubscription(int requestedDurationSeconds) {
        this.actualDurationSeconds = requestedDurationSeconds;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public int getActualDurationSeconds() {
        return actualDurationSeconds;
    }

    public void setActualDurationSeconds(int actualDurationSeconds) {
        this.actualDurationSeconds = actualDurationSeconds;
    }

    /** The SEQ of the last event received, null before the first. */
    public Long getCurrentSequence() {
        return currentSequence;
    }

    public void setCurrentSequence(Long currentSequence) {
        this.currentSequence = currentSequence;
    }

    /** The values of the last event's property set by state variable name (e.g. "LastChange"). */
    public Map<String, StateVariableValue<S>> getCurrentValues() {
        return currentValues;
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") SID: " + subscriptionId + ", SEQ: " + currentSequence;
    }
}
