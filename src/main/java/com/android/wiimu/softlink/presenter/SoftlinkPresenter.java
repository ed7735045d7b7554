/*
 * Drives a soft-link network setup through HTTP commands and UPnP discovery, keeping its state in
 * static fields. isZentaLia checks the current Wi-Fi by SSID prefix or BSSID prefix and starts a
 * SearchTask. That task polls discovered devices for one that reports the same SSID and stores it
 * with setDeviceItem. getApList and connectAp both read that stored device and return silently
 * while it is null. After a connect command gets a response, ConnectTimer polls for the device by
 * UUID until its netstat is 2 or two minutes pass, and reports the outcome through the listener.
 */
package com.android.wiimu.softlink.presenter;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.softlink.config.SoftlinkConfig;
import com.android.wiimu.softlink.modle.ApScanItem;
import com.android.wiimu.softlink.modle.LOGTAG;
import com.android.wiimu.softlink.util.SoftlistUtil;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.google.gson.Gson;
import com.zentalia.network.IOkHttpRequestCallback;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.network.BaseHttpClient;
import com.zentalia.network.NetworkConfig;
import com.zentalia.request.RequestItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoftlinkPresenter {
    /**
     * Holds the device matched by SearchTask, or one set directly. Each isZentaLia call resets it
     * to null, which makes connectAp and getApList do nothing until a new match is stored.
     */
    private static DeviceItem deviceItem;
    /**
     * isZentaLia cancels any earlier timer before creating a new one, so a new search replaces the
     * old one.
     */
    static Timer searchTimer;
    /**
     * connectAp's success path cancels and replaces any earlier ConnectTimer before starting a new
     * poll.
     */
    static ConnectTimer connectTimer;

    public static void connectAp(String password, ApScanItem apScanItem, IConnectListener listener) {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        // The stored device's IP and security settings select the HTTP client and form the base of
        // the command URL.
        RequestItem item = new RequestItem.Builder().setIp(deviceItem.getDevStatus().getIP()).setSecurity(deviceItem.getDevStatus().getSecurity()).build();
        String url = SoftlinkUrl.wlanConnectApEx(item, password, apScanItem);
        Log.i(LOGTAG.SETUP_TAG, "connectAp ssid: " + apScanItem.SSID);
        BaseHttpClient.selectClient(item).getWithHeaders(NetworkConfig.getDefaultHeaders(), url, new IOkHttpRequestCallback() {
            @Override
            public void onFailure(Exception e) {
                Log.i(LOGTAG.SETUP_TAG, "connectAp onFailure: " + e.getLocalizedMessage());
                if (listener != null) {
                    listener.connectFailure();
                }

            }

            @Override
            public void onSuccess(OkHttpResponseItem okHttpResponseItem) {
                // A null response is routed to onFailure, so the listener gets connectFailure.
                if (okHttpResponseItem == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                // The body is only logged. Any non-null response starts the online poll, whatever
                // it contains.
                String ret = new String(okHttpResponseItem.bytes);
                Log.i(LOGTAG.SETUP_TAG, "connectAp onSuccess: " + ret);
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                // The stored device is read again here, so the poll uses whatever device is stored
                // when the response arrives.
                connectTimer = new ConnectTimer(getDeviceItem(), listener);
                connectTimer.search();
            }
        });
    }

    public static void getApList(final IAplistListener listener) {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        RequestItem item = new RequestItem.Builder().setIp(deviceItem.getDevStatus().getIP()).setSecurity(deviceItem.getDevStatus().getSecurity()).build();
        String url = SoftlinkUrl.wlanGetApListEx(item);
        BaseHttpClient.selectClient(item).get(url, new IOkHttpRequestCallback() {

            @Override
            public void onFailure(Exception e) {
                Log.i(LOGTAG.SETUP_TAG, "getApList onFailure:" + e.getLocalizedMessage());
                if (listener != null) {
                    listener.onFailed(e);
                }
            }

            @Override
            public void onSuccess(OkHttpResponseItem okHttpResponseItem) {
                if (okHttpResponseItem == null) {
                    onFailure(new Exception("err"));
                    return;
                }
                String ret = new String(okHttpResponseItem.bytes);
                Log.i(LOGTAG.SETUP_TAG, "getApList onSuccess: " + ret);

                // The body is parsed here only to test whether it is well-formed JSON; the parsed
                // object is discarded.
                boolean unparsable = false;
                try {
                    new JSONObject(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                    unparsable = true;
                }
                // When parsing fails, everything after the last "}," is cut off and "]}" is
                // appended, which closes the aplist array after the last complete entry. Example:
                // {"aplist":[{"a":1},{"b": becomes {"aplist":[{"a":1}]}. A body without "}," is
                // passed on unchanged.
                if (unparsable && ret.lastIndexOf("},") != -1) {
                    ret = ret.substring(0, ret.lastIndexOf("},") + 1) + "]}";
                }
                List<ApScanItem> list = getwlanApList(ret);
                if (listener != null) {
                    listener.onSuccess(list);
                }
            }
        });
    }

    public static DeviceItem getDeviceItem() {
        return deviceItem;
    }

    /**
     * Maps each "aplist" entry to an ApScanItem with Gson, keeping order. The return in finally
     * means a list is always returned and any exception is swallowed, including a missing key or a
     * Gson failure. In that case the list holds only the entries converted before the error,
     * possibly none.
     */
    public static List<ApScanItem> getwlanApList(String jsonString) {
        Gson gson = new Gson();
        List<ApScanItem> slist = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("aplist");
            if (jsonArray == null || jsonArray.length() == 0) {
                return slist;
            }
            int len = jsonArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                String jsonStr = jsonObj.toString();
                ApScanItem scanItem = gson.fromJson(jsonStr, ApScanItem.class);
                slist.add(scanItem);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            return slist;
        }
    }

    /**
     * 获取wifi信息
     *
     * @param listener for callback
     */
    public static void isZentaLia(Context ctx, IWiFiListener listener) {
        // Clearing the stored device first means callers see null until this search finds a new
        // match.
        setDeviceItem(null);
        String ssidName;
        String bssid;
        WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            if (listener != null) {
                listener.wifiError();
            }
            return;
        }
        bssid = wifiInfo.getBSSID();
        ssidName = wifiInfo.getSSID();
        // Android reports the SSID wrapped in double quotes when it is a UTF-8 name. The quotes
        // are stripped so the name compares equal to the SSID the device reports.
        ssidName = ssidName.replace("\"", "").trim();
        // SearchTask writes this IP onto the matched device, replacing the IP the device reported.
        String devIp = SoftlistUtil.makeDHCPIP(wifiManager);
        Log.i(LOGTAG.SETUP_TAG, "isZentaLia bssid:" + bssid + "   ssid: " + ssidName);

        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        // When an SSID prefix list is set, only the SSID is checked; otherwise only the BSSID
        // prefix decides. A match starts polling after 1 s and then every 2 s. No match calls
        // wifiError at once.
        if (SoftlinkConfig.isZentaliaBySSID()) {
            if (isZentaliaBySSID(ssidName)) {
                searchTimer = new Timer();
                searchTimer.schedule(new SearchTask(ssidName, devIp, listener), 1000, 2000);
            } else {
                if (listener != null) {
                    listener.wifiError();
                }
            }
        } else {
            if (isZentaliaByMAC(bssid)) {
                searchTimer = new Timer();
                searchTimer.schedule(new SearchTask(ssidName, devIp, listener), 1000, 2000);
            } else {
                if (listener != null) {
                    listener.wifiError();
                }
            }
        }
    }

    /**
     * Empty or null gives false. Otherwise the BSSID must start with one of two fixed prefixes,
     * either as given or with the first octet's leading zero dropped.
     */
    public static boolean isZentaliaByMAC(String wifiBSSID) {
        if (TextUtils.isEmpty(wifiBSSID)) {
            return false;
        }
        boolean isZentalia = wifiBSSID.startsWith("00:22:6c") || wifiBSSID.startsWith("00:25:92");
        if (isZentalia) {
            return isZentalia;
        }
        return wifiBSSID.startsWith("0:22:6c") || wifiBSSID.startsWith("0:25:92");
    }

    public static boolean isZentaliaBySSID(String ssidName) {
        if (TextUtils.isEmpty(ssidName)) {
            return false;
        }
        // The SSID must start with at least one configured entry, compared case-sensitively. The
        // first hit returns true.
        for (int i = 0; i < SoftlinkConfig.ARR_SSID.length; i++) {
            if (ssidName.startsWith(SoftlinkConfig.ARR_SSID[i])) {
                return true;
            }

        }
        return false;
    }

    public static void setDeviceItem(DeviceItem deviceItem) {
        SoftlinkPresenter.deviceItem = deviceItem;
    }

    public static void setSSID(String[] arrSSID) {
        SoftlinkConfig.setSSID(arrSSID);
    }

    /**
     * wifi 是否正确定时任务
     */
    static class SearchTask extends TimerTask {
        // 30 seconds timeout
        private final static long TIMEOUT = 1000 * 30;

        /**
         * These defaults are always overwritten by the only constructor.
         */
        String ssid = "";
        String ip = "10.10.10.254";

        /**
         * The timeout is measured from construction, so the 1 s initial delay counts toward the 30
         * s.
         */
        private long start = System.currentTimeMillis();
        IWiFiListener listener;

        public SearchTask(String ssid, String ip, IWiFiListener listener) {
            this.ssid = ssid;
            this.ip = ip;
            this.listener = listener;
        }

        @Override
        public void run() {
            // After timeout the task is cancelled and this run ends, so nothing follows timeout.
            if (System.currentTimeMillis() - start > TIMEOUT) {
                // TimerTask.cancel stops later runs of this task. searchTimer itself is cancelled
                // only by the next isZentaLia call.
                this.cancel();
                if (listener != null)
                    listener.timeout();
                return;
            }
            // Each tick rescans the manager's current device list. The first device whose reported
            // SSID equals the phone's SSID gets devIp as its IP and becomes the stored device.
            List<DeviceItem> result = WiimuUpnpDeviceManager.me().getAllDevices();
            for (DeviceItem item : result) {
                Log.i(LOGTAG.SETUP_TAG, "search result: " + ssid + "  | " + item.getDevStatus().getSSID());
                if (ssid.equals(item.getDevStatus().getSSID())) {
                    item.getDevStatus().setIP(ip);
                    setDeviceItem(item);
                    // The first item with the SSID is kept and reported once.
                    this.cancel();
                    if (listener != null)
                        listener.wifiCorrect(item);
                    break;
                }
            }
        }
    }

    /**
     * wifiError is called on the caller's thread from isZentaLia. timeout and wifiCorrect come
     * from the SearchTask timer thread.
     */
    public interface IWiFiListener {
        public void wifiError();

        public void timeout();

        public void wifiCorrect(DeviceItem deviceItem);
    }

    /**
     * connectFailure comes from the HTTP callback. connectSuccess and connectTimeout come from the
     * ConnectTimer thread.
     */
    public interface IConnectListener {
        public void connectFailure();

        public void connectSuccess(DeviceItem deviceItem);

        public void connectTimeout();
    }

    /**
     * onFailed also receives the "err" exception that is created for a null response.
     */
    public interface IAplistListener {
        public void onFailed(Exception e);

        public void onSuccess(List<ApScanItem> list);
    }

    /**
     * 配网成功与失败定时任务
     */
    static class ConnectTimer extends Timer {

        /**
         * The device is fixed at construction; its UPnP UUID is the key the poll looks up.
         */
        public ConnectTimer(DeviceItem deviceItem, IConnectListener listener) {
            this.deviceItem = deviceItem;
            this.listener = listener;
        }

        // 2 minutes timeout
        private final static long TIMEOUT = 1000 * 60 * 2;

        private DeviceItem deviceItem;
        private IConnectListener listener;

        public void search() {
            // Clearing the manager first means only devices discovered again after the connect
            // command can satisfy the lookup.
            WiimuUpnpDeviceManager.me().clearAll();
            // The 2-minute window starts here, so it includes the 1 s first delay.
            final long start = System.currentTimeMillis();
            schedule(new TimerTask() {
                @Override
                public void run() {
                    // As in SearchTask, nothing follows timeout.
                    if (System.currentTimeMillis() - start > TIMEOUT) {
                        this.cancel();
                        if (listener != null)
                            listener.connectTimeout();
                        return;
                    }
                    DeviceItem dev = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(deviceItem.getUpnp_uuid());
                    // Success requires a device found by UUID whose status reports netstat 2. Any
                    // other state only logs, and the next try comes 3 s later.
                    if (dev != null && dev.getDevStatus() != null && dev.getDevStatus().getNetstat() == 2) {
                        Log.i(LOGTAG.SETUP_TAG, "device online success: " + dev.getDevStatus().getDeviceName());
                        if (listener != null) {
                            listener.connectSuccess(dev);
                        }
                        // Only the task is cancelled, after the listener is notified. The
                        // ConnectTimer stays in connectTimer until connectAp replaces it.
                        this.cancel();
                    } else {
                        Log.i(LOGTAG.SETUP_TAG, "device online failed");
                    }
                }
            }, 1000, 3000);
        }
    }
}
