/*
 * Static SSID prefix list. A null or empty array turns SSID matching off.
 */
package com.android.wiimu.softlink.config;

public class SoftlinkConfig {
    public static boolean isZentaliaBySSID() {
        return ARR_SSID != null && ARR_SSID.length > 0;
    }

    /**
     * soft-link-setup 通过SSID过滤
     */
    public static String[] ARR_SSID;

    public static void setSSID(String[] ssid) {
        ARR_SSID = ssid;
    }
}
