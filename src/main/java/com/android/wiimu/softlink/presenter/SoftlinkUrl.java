/*
 * Builds device command URLs by appending a command string to the base URL that BaseHttpClient
 * derives from the request item.
 */
package com.android.wiimu.softlink.presenter;

import com.android.wiimu.softlink.modle.ApScanItem;
import com.android.wiimu.utils.ByteIntConverter;
import com.zentalia.network.BaseHttpClient;
import com.zentalia.request.RequestItem;

/**
 * soft-link-setup 配网指令
 */
public class SoftlinkUrl {
    /**
     * 连接wifi
     */
    public static String wlanConnectApEx(RequestItem requestItem, String pwd, ApScanItem apScanItem) {
        String apSSID = apScanItem.SSID;
        String apCHANNEL = "" + apScanItem.Channel;
        String apAUTH;
        String apENCRY;
        String apPwd = "";
        // For Encry "NONE", it sends auth OPEN with an empty pwd and ignores the password.
        // Otherwise it sends the password's bytes hex-encoded, along with the scanned auth and
        // encryption values.
        if (apScanItem.Encry.equals("NONE")) {
            apAUTH = "OPEN";
            apENCRY = "NONE";
        } else {
            apPwd = ByteIntConverter.bytesToHexString(pwd.getBytes());
            apENCRY = apScanItem.Encry;
            apAUTH = apScanItem.Auth;
        }

        // Values go in as they are, in the order ssid, ch, auth, encry, pwd, with chext fixed at
        // 1.
        String url = String.format("wlanConnectApEx:ssid=%s:ch=%s:auth=%s:encry=%s:pwd=%s:chext=1",
                apSSID, apCHANNEL, apAUTH, apENCRY, apPwd);

        return BaseHttpClient.buildBaseUrl(requestItem) + url;
    }

    /**
     * 获取AP列表
     */
    public static String wlanGetApListEx(RequestItem requestItem) {
        return BaseHttpClient.buildBaseUrl(requestItem) + "wlanGetApListEx";
    }
}
