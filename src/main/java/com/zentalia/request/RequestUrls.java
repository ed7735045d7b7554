/*
 * Builds the request URL for each device command by appending a fixed command string, plus an
 * argument for some commands, to the base URL that BaseHttpClient.buildBaseUrl derives from a
 * RequestItem. ZentaliaRequestAction calls these methods and hands each result to the client
 * chosen for the same RequestItem.
 */
package com.zentalia.request;

import android.net.Uri;

import com.zentalia.network.BaseHttpClient;

/**
 * Each command is appended straight to the base URL from BaseHttpClient.buildBaseUrl without
 * encoding, except the device name. Other arguments containing spaces, '&', '#' or other reserved
 * characters go out as given.
 */
public class RequestUrls {
    public static String getStatusExUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "getStatusEx";
    }

    /**
     * The int is printed in decimal after the colon, so enableMode 1 gives base +
     * "setTVSDebugMode:1".
     */
    public static String setTvsDebugModeUrl(RequestItem requestItem, int enableMode) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "setTVSDebugMode:" + enableMode;
    }
    /**
     * kickIP names the device to remove and is appended after "multiroom:SlaveKickout:".
     */
    public static String slaveKickoutUrl(RequestItem requestItem, String kickIP) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "multiroom:SlaveKickout:" + kickIP;
    }


    public static String slaveListUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "multiroom:getSlaveList";
    }

    /**
     * cmd is appended whole, so it must already hold the command name and every argument; group
     * and connect build theirs as colon-separated strings.
     */
    public static String commandUrl(RequestItem requestItem, String cmd) {
        return BaseHttpClient.buildBaseUrl(requestItem) + cmd;
    }


    public static String ungroupUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "multiroom:Ungroup";
    }
    public static String deviceNameUrl(RequestItem requestItem, String name) {
        // The user's name is percent-encoded, so URL-reserved characters reach the speaker as typed.
        return BaseHttpClient.buildBaseUrl(requestItem) + "setDeviceName:" + Uri.encode(name);
    }

    public static String  networkUrl(RequestItem requestItem){
        return BaseHttpClient.buildBaseUrl(requestItem) + "getNetwork";
    }

    /**
     * These four update-related URLs take no argument beyond the RequestItem.
     */
    public static String mvRemoteUpdateStartUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "getMvRemoteUpdateStart";
    }
    public static String mvRomDownloadStatusUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "getMvRomDownloadStatus";
    }

    public static String mvRemoteUpdateStatusUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "getMvRemoteUpdateStatus";
    }

    public static String mvRomBurnPrecentUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "getMvRomBurnPrecent";
    }
    /**
     * No argument travels in the URL; setTvsClientID sends its values as a JSON body posted to it.
     */
    public static String setTvsClientIdUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) +"setTvsClientID";
    }


    public static String tvsDevInfoUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "getTvsDevInfo";
    }

    public static String tvsStateUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "TvsState";
    }
    public static String tvsLogoutUrl(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "TvsLogout";
    }


}
