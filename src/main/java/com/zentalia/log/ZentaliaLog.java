/*
 * Gives four level-named log methods that all go to one registered callback when present, or to
 * the matching android.util.Log level otherwise. The callback is a single static field shared by
 * every caller.
 */
package com.zentalia.log;

import android.util.Log;

public class ZentaliaLog {

    /**
     * Set through setLogCallback and read by each log method; when it is set, the callback's
     * single log method receives i, d, e and w messages alike, so the level is not passed on.
     */
    private static ZentaliaLogCallback logCallback;

    public static void setLogCallback(ZentaliaLogCallback logCallback) {
        ZentaliaLog.logCallback = logCallback;
    }

    public static void i(String tag, String msg) {
        if (logCallback != null){
            logCallback.log(tag, msg);
        }else {
            Log.i(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (logCallback != null){
            logCallback.log(tag, msg);
        }else {
            Log.d(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (logCallback != null){
            logCallback.log(tag, msg);
        }else {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (logCallback != null){
            logCallback.log(tag, msg);
        }else {
            Log.w(tag, msg);
        }
    }


    public interface ZentaliaLogCallback {
        void log(String tag, String msg);
    }

}
