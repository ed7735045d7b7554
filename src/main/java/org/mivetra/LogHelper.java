/*
 * The logging methods take a tag and text but do nothing. The only real behaviour is a per-key
 * throttle that records in a static map when each key last passed.
 */
package org.mivetra;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class LogHelper {
    public static final String sdkTag = "SDK_TAG";
    public static final String tag = "UPNP-SEARCH";
    private static Map<String, Long> lastLogTimes = new HashMap();

    public static void debug(String tag, String txt) {
    }

    public static void error(String tag, String txt) {
    }

    public static void info(String tag, String txt) {
    }

    /**
     * Returns true the first time a key is seen, and after that only once whole seconds have
     * passed since the last true, storing the new time on each true. A null or empty key gives
     * false.
     */
    public static boolean isIntervalElapsed(String key) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (lastLogTimes == null) {
            lastLogTimes = new HashMap();
        }
        boolean result = true;
        long currentTime = System.currentTimeMillis();
        if (lastLogTimes.containsKey(key)) {
            // The division by 1000 is integral, so the gap counts in whole
            // seconds: 999 ms gives 0 and false, 1000 ms gives 1 and true.
            if ((currentTime - lastLogTimes.get(key).longValue()) / 1000 > 0.5d) {
                lastLogTimes.put(key, Long.valueOf(currentTime));
            } else {
                result = false;
            }
        } else {
            lastLogTimes.put(key, Long.valueOf(currentTime));
        }
        return result;
    }

    public static void verbose(String tag, String txt) {
    }

    public static void warn(String tag, String txt) {
    }
}
