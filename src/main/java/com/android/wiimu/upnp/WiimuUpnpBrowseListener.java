package com.android.wiimu.upnp;

import com.android.wiimu.model.DeviceItem;

/**
 * App-level view of discovery: InnerWiimuUpnpBrowseListener calls it with DeviceItems once a device's role is known.
 * The methods do nothing here; subclasses override the ones they need.
 */
public class WiimuUpnpBrowseListener {

    /**
     * Default does nothing; override only the callbacks needed.
     */
    public void deviceAdded(DeviceItem item) {
    }

    public void deviceRemoved(DeviceItem item) {
    }

    /**
     * Handed the device's DlnaServiceProvider, to be started with execute(...).
     */
    public void onServiceProviderListener(WiimuServiceProviderItem item) {
    }
}
