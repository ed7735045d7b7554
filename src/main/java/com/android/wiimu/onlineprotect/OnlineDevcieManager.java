/*
 * Owns one update thread and one search thread. startWork creates and starts a fresh instance of
 * each, and stopWork stops both through their own stop methods. The static onlineDevMap is shared
 * with SearchOffLineDeviceThread, which looks it up by device IP and copies its entries into the
 * history file.
 */
package com.android.wiimu.onlineprotect;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Starts and stops the background device threads: the update (keep-alive) thread and the search
 * thread that re-registers devices seen before.
 */
public class OnlineDevcieManager {
    public static ConcurrentHashMap<String, String> onlineDevMap = new ConcurrentHashMap<>();
    private SearchOffLineDeviceThread deviceSearchThread;
    private UpdateDeviceThread updateThread;

    private void startSearchOffLineDeviceThread() {
        deviceSearchThread = new SearchOffLineDeviceThread();
        // Daemon, so these threads never keep the process alive on their own.
        deviceSearchThread.setDaemon(true);
        deviceSearchThread.start();
    }

    private void startUpdateThread() {
        updateThread = new UpdateDeviceThread();
        updateThread.setDaemon(true);
        updateThread.start();
    }

    private void stopSearchThread() {
        if (deviceSearchThread != null) {
            deviceSearchThread.stopWork();
        }
    }

    private void stopUpdateThread() {
        if (updateThread != null) {
            updateThread.stopPingTimer();
            updateThread = null;
        }
    }

    public void startWork() {
        startUpdateThread();
        startSearchOffLineDeviceThread();
    }

    public void stopWork() {
        stopUpdateThread();
        stopSearchThread();
    }
}
