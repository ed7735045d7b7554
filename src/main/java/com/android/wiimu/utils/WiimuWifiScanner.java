package com.android.wiimu.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.android.wiimu.softlink.config.SoftlinkConfig;

/**
 * Tells whether the phone's current Wi-Fi is a speaker's own access point, by the rules of the soft-AP setup: the
 * SSID prefixes set with SoftlinkConfig.setSSID when there are any, otherwise the speaker modules' BSSID prefixes.
 */
public class WiimuWifiScanner {

    private static final String[] BSSID_PREFIXES = {"00:22:6c", "00:25:92", "0:22:6c", "0:25:92"};

    public static boolean isWiimuWifi(Context context) {
        if (context == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return false;
        }
        if (SoftlinkConfig.isZentaliaBySSID()) {
            String ssid = wifiInfo.getSSID() == null ? "" : wifiInfo.getSSID().replace("\"", "").trim();
            if (TextUtils.isEmpty(ssid)) {
                return false;
            }
            for (String prefix : SoftlinkConfig.ARR_SSID) {
                if (ssid.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
        String bssid = wifiInfo.getBSSID();
        if (TextUtils.isEmpty(bssid)) {
            return false;
        }
        for (String prefix : BSSID_PREFIXES) {
            if (bssid.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
