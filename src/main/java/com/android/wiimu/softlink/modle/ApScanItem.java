package com.android.wiimu.softlink.modle;

/**
 * One access point of the speaker's Wi-Fi scan (an item of wlanGetApListEx's "aplist"), read by
 * Gson under the same key names.
 */
public class ApScanItem {
    /**
     * Field names must match the JSON keys exactly, case included; a renamed field is no longer
     * filled by Gson.
     */
    public String SSID;
    public String Channel;
    /** "NONE" for an open network, else the encryption (e.g. "AES"). */
    public String Encry;
    /** The authentication (e.g. "WPA2PSK"); "OPEN" is sent for open networks. */
    public String Auth;
}
