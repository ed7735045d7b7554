/*
 * Plain pair with getters and setters and no checks;
 * WiimuUpnpBrowseListener.onServiceProviderListener receives it.
 */
package com.android.wiimu.upnp;

import com.android.wiimu.model.DeviceItem;

/**
 * A device together with the DlnaServiceProvider that watches it.
 */
public class WiimuServiceProviderItem {

    /**
     * Both fields are null until set.
     */
    private DeviceItem deviceItem;
    private DlnaServiceProvider serviceProvider;

    public DeviceItem getDeviceItem() {
        return deviceItem;
    }

    public void setDeviceItem(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    /**
     * The provider is handed over unstarted; the listener starts it with execute(...).
     */
    public DlnaServiceProvider getServiceProvider() {
        return serviceProvider;
    }

    public void setServiceProvider(DlnaServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }
}
