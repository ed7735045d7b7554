package com.android.wiimu.upnp;

import java.util.Map;

/**
 * Result of a UPnP action: the output arguments by name (values print as their plain value), or the failure.
 */
public interface IWiimuActionCallback {

    /**
     * The map is untyped; read each value with toString() for its plain text.
     */
    void success(Map data);

    void failure(Exception e);
}
