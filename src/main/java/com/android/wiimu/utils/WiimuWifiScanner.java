package com.android.wiimu.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.wiimu.softlink.config.SoftlinkConfig;
import com.android.wiimu.softlink.presenter.SoftlinkPresenter;

/**
 * Tells whether the phone's current Wi-Fi is a speaker's own access point, by the rules of the soft-AP setup
 * (SoftlinkPresenter): the SSID prefixes set with SoftlinkConfig.setSSID when there are any, otherwise the speaker
 * modules' BSSID prefixes.
 */
public class WiimuWifiScanner {

    public static boolean isWiimuWifi(Context context) {
        if (context == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A missing Wi-Fi service or connection info counts as not a speaker network.
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return false;
        }
        if (SoftlinkConfig.isZentaliaBySSID()) {
            // Android reports the SSID in double quotes, so they are stripped before the prefix
            // check. No SSID compares as "".
            String ssid = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "").trim();
            return SoftlinkPresenter.isZentaliaBySSID(ssid);
        }
        return SoftlinkPresenter.isZentaliaByMAC(wifiInfo.getBSSID());
    }
}
