package com.zentalia.bonjour.wifi;

/**
 * Wi-Fi changes as WifiReceiver reports them.
 */
public interface IWifiCallback {
    void wifiDisconnected();

    void wifiConnected(String ssid);

    void wifiEnabled();

    void wifiDisabled();
}
