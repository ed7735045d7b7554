/*
 * Static logging helpers: the four level methods pass a message on to android.util.Log only while
 * the shared enableLogged flag is set, and setEnableLogged switches that flag for every caller.
 * isAddLog throttles repeats. It remembers, for each exact message text, when that text last
 * passed. It takes a single lock, returns false for a null or empty message, and returns true on
 * first sight or once more than half a second has passed.
 */
package com.android.wiimu.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class WiimuLogger {
	public static final String WiimuLog = "WiimuLog";
	public static final String BonjourLog = "BonJourLog";
	
	private static boolean enableLogged = true;
	private static Map<String, Long> lastLogTimes = new HashMap<String, Long>();
	private static ReentrantLock lock = new ReentrantLock();

	public static boolean isAddLog(String log) {
		lock.lock();
		
		if (TextUtils.isEmpty(log)) {
			lock.unlock();
			return false;
		}

		if (lastLogTimes == null) {
			lastLogTimes = new HashMap<String, Long>();
		}
		
		long now = System.currentTimeMillis();
		boolean ret = true;
		
		if (lastLogTimes.containsKey(log)) {
			long lastTime = lastLogTimes.get(log);

			// Seconds since the message was last let through, with the fraction: 600 ms gives 0.6,
			// which passes the half-second window.
			double elapsedSeconds = (now - lastTime) / 1000.0;

			if (elapsedSeconds > 0.5) {
				lastLogTimes.put(log, now);
				ret = true;
			} else {
				// A suppressed repeat does not refresh its stored time. So a message offered every
				// 300 ms passes at 0, fails at 300 and passes again at 600 ms.
				ret = false;
			}
		} else {
			lastLogTimes.put(log, now);
		}
		
		lock.unlock();
		return ret;
	}

	public static void logD(String tag, String msg) {
		if (enableLogged) {
			Log.d(tag, msg);
		}
	}

	public static void logE(String tag, String msg) {
		if (enableLogged) {
			Log.e(tag, msg);
		}
	}

	public static void logI(String tag, String msg) {
		if (enableLogged) {
			Log.i(tag, msg);
		}
	}

	public static void logV(String tag, String msg) {
		if (enableLogged) {
			Log.v(tag, msg);
		}
	}

	public static void setEnableLogged(boolean enable) {
		enableLogged = enable;
	}
}
