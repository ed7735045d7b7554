/*
 * Sends Wi-Fi credentials to a speaker over BLE, then waits for the speaker to appear on the
 * network. The BluetoothDevice overload wraps the device, with its MAC address as identification,
 * and delegates to the LPBluetoothDevice overload. That overload stops scanning and passes the
 * credentials to the inherited bleManager. After BLE success, if the caller's callback is an
 * LPBLECallback, search polls the UPnP device manager for the speaker's uuid until the speaker
 * shows up or 40 seconds pass.
 */
package com.zentalia.ble.presenter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.ble.entity.LPBluetoothDevice;
import com.zentalia.ble.utils.BLELog;

import java.util.Timer;
import java.util.TimerTask;

public class LpBleServiceManager extends LPBLEServiceManager {

    /**
     * Only one search runs at a time: starting a new one cancels the previous timer, so the
     * earlier callback gets neither success nor timeout.
     */
    private Timer searchTimer;

    public LpBleServiceManager(Context context) {
        super(context);
    }

    private void search(String uuid, LPBLECallback callback) {
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        searchTimer = new Timer();
        // Polls run at 0, 2, 4 s and so on. The poll at exactly 40000 ms still searches, because
        // the test is strictly greater, so the timeout fires on the poll at about 42 s, after 21
        // lookups.
        final long startTime = System.currentTimeMillis();
        BLELog.i("LPBLEServiceManager", "speaker online check");
        searchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - startTime > 40000) {
                    BLELog.e("LPBLEServiceManager", "speaker online timeout!");
                    if (callback != null) {
                        callback.onFailed(4101, "speaker online timeout!");
                    }
                    // This cancels only the TimerTask, which stops further polls. searchTimer
                    // itself is cancelled only when the next search starts.
                    cancel();
                    return;
                }
                // Success means the speaker is visible to the UPnP device manager, not just that
                // the BLE step finished. Both callbacks run on the Timer's background thread.
                DeviceItem device = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(uuid);
                if (device != null) {
                    BLELog.i("LPBLEServiceManager", "speaker online successfully!");
                    if (callback != null) {
                        callback.onSuccess(device);
                    }
                    cancel();
                }
            }

        }, 0, 2000);
    }

    public void connectBLEDevice(BluetoothDevice bluetoothDevice, String ssid, String password, BLEConnectionCallback callback) {

        stopScan();
        LPBluetoothDevice device = new LPBluetoothDevice.Builder()
                .setBluetoothDevice(bluetoothDevice)
                .setIdentification(bluetoothDevice.getAddress())
                .build();
        connectBLEDevice(device, ssid, password, callback);
    }

    public void connectBLEDevice(LPBluetoothDevice lpBluetoothDevice, String ssid, String password, BLEConnectionCallback callback) {

        stopScan();
        // With a null bleManager the method returns without calling the callback at all.
        if (bleManager != null) {
            bleManager.connectBLEDevice(lpBluetoothDevice, ssid, password, new LPBLEConnectionListener(){
                @Override
                public void onFailed(int reason, String message) {
                    if (callback != null) {
                        callback.onFailed(reason, message);
                    }
                }

                @Override
                public void onSuccess(LPBluetoothDevice lpBluetoothDevice) {
                    String uuid = lpBluetoothDevice.getUuid();
                    // A plain BLEConnectionCallback never hears about BLE success, and no search
                    // starts for it.
                    if (callback != null && callback instanceof LPBLECallback) {
                        search(uuid, (LPBLECallback) callback);
                    }
                }
            });
        }

    }

}
