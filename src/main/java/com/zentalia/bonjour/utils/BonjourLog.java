/*
 * Routes info-level log messages to a callback when one is registered, otherwise to Android's
 * Log.i with the same tag and message.
 */
package com.zentalia.bonjour.utils;

import android.util.Log;

public class BonjourLog {

    private static BonjourLogCallback logCallback;

    public static void setLogCallback(BonjourLogCallback logCallback) {
        BonjourLog.logCallback = logCallback;
    }

    public static void i(String tag, String msg) {
        if (logCallback != null){
            logCallback.log(tag, msg);
        }else {
            Log.i(tag, msg);
        }
    }

    public interface BonjourLogCallback {
        void log(String tag, String msg);
    }

}
