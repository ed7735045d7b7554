package com.zentalia.statistics.utils;

import com.zentalia.log.ZentaliaLog;

/**
 * Log of the statistics part; goes through the SDK's log hook (ZentaliaLog).
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        ZentaliaLog.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        ZentaliaLog.e(tag, msg);
    }
}
