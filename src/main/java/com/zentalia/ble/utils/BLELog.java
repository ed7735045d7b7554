package com.zentalia.ble.utils;

import com.zentalia.log.ZentaliaLog;

/**
 * Log of the BLE part; goes through the SDK's log hook (ZentaliaLog).
 */
public class BLELog {

    /**
     * Tag and message go to ZentaliaLog unchanged.
     */
    public static void i(String tag, String msg) {
        ZentaliaLog.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        ZentaliaLog.e(tag, msg);
    }
}
