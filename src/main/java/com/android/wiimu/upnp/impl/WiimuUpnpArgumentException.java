package com.android.wiimu.upnp.impl;

/**
 * Thrown when an action cannot be handed to the control point (UPnP service not bound, no callback).
 */
public class WiimuUpnpArgumentException extends IllegalArgumentException {

    /**
     * Unchecked, so callers need not declare it; the message names what was missing.
     */
    public WiimuUpnpArgumentException(String message) {
        super(message);
    }
}
