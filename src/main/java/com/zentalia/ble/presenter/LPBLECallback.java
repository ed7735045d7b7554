package com.zentalia.ble.presenter;

import com.android.wiimu.model.DeviceItem;

/**
 * Success comes only after the speaker appears through UPnP, not when BLE setup ends.
 */
public interface LPBLECallback extends BLEConnectionCallback {

    /**
     * connect complete
     * @param deviceItem Description of Wiimu Device after connection
     */
    public void onSuccess(DeviceItem deviceItem);
}
