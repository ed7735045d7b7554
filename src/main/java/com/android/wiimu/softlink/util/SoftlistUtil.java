package com.android.wiimu.softlink.util;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * Helpers of the soft-AP setup.
 */
public class SoftlistUtil {

    /**
     * The address of the DHCP server of the phone's Wi-Fi, dotted: on the speaker's own access
     * point that is the speaker. DhcpInfo holds it little-endian (first octet in the low byte);
     * null when there is no DHCP info.
     */
    public static String makeDHCPIP(WifiManager wifiManager) {
        DhcpInfo info = wifiManager.getDhcpInfo();
        if (info == null) {
            return null;
        }
        int address = info.serverAddress;
        // E.g. serverAddress 0x0101A8C0 gives 192.168.1.1. The >> shift carries the sign bit in,
        // but the 0xff mask keeps the top octet right for negative values.
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "." + ((address >> 24) & 0xff);
    }
}
