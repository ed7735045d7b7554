/*
 * Receives Wi-Fi and connectivity broadcasts and forwards connect and disconnect transitions to
 * one IWifiCallback given at construction. onReceive dispatches on the intent action. Only the
 * network-state action reaches the callback. The Wi-Fi-state and connectivity handlers produce no
 * callback.
 */
package com.zentalia.bonjour.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.Objects;

public class WifiReceiver extends BroadcastReceiver {

    private static final String TAG = "LPServiceManager";
    private IWifiCallback mIWifiCallback;

    public WifiReceiver(IWifiCallback iWifiCallback){
        this.mIWifiCallback = iWifiCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // requireNonNull throws a NullPointerException for an intent without an action, so such an
        // intent is never matched against the cases.
        switch (Objects.requireNonNull(intent.getAction())) {
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                handlerWifiState(intent);
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                handlerWifiConnectState(intent);
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                handlerConnectivityAction(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Only DISCONNECTED and CONNECTED states call the callback; intermediate states such as
     * CONNECTING are ignored, and so is a null callback.
     */
    private void handlerWifiConnectState(Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)){
            if (mIWifiCallback != null){
                mIWifiCallback.wifiDisconnected();
            }
        }else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
            // Since API 28 the broadcast carries no WifiInfo; the name is then null (it is only logged).
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            String ssid = wifiInfo != null ? wifiInfo.getSSID() : null;
            if (mIWifiCallback != null){
                mIWifiCallback.wifiConnected(ssid);
            }
        }
    }

    private void handlerWifiState(Intent intent) {
        intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
    }


    private void handlerConnectivityAction(Intent intent) {
    }

}
