package com.zentalia.ble.presenter;

import com.zentalia.ble.entity.LPBluetoothDevice;

/**
 * LPBLEManager calls either onSuccess or onFailed, at most once per connect.
 */
public interface LPBLEConnectionListener extends BLEConnectionCallback {

    /**
     * the speaker took the Wi-Fi credentials
     * @param lpBluetoothDevice the speaker, its uuid set from its reply
     */
    public void onSuccess(LPBluetoothDevice lpBluetoothDevice);
}
