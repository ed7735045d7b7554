package com.zentalia.ble.presenter;

public interface BLEConnectionCallback {

    /**
     * connect failed
     * @param reason one of the LPBLEServiceManager error codes
     * @param message what went wrong
     */
    public void onFailed(int reason, String message);
}
