/*
 * Android Application base that sets logging from a subclass hook at creation and can run a UPnP
 * device search when asked. initUpnpSearch builds the search template and a listener wrapping the
 * caller's. It then starts the search, registers a connectivity receiver and schedules a repeating
 * search on a timer thread. When Wi-Fi reaches CONNECTED, the receiver holds the write lock while
 * it runs the subclass reconnect hook, removes known devices and restarts the search.
 * enableSearchDevice decides whether each timer tick searches, and onTerminate calls destroy on
 * the ZentaliaManager singleton.
 */
package com.android.wiimu.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.upnp.DlnaPlayerData;
import com.android.wiimu.upnp.InnerWiimuUpnpBrowseListener;
import com.android.wiimu.upnp.WiimuUpnpBrowseListener;
import com.android.wiimu.upnp.WiimuUpnpTemplate;
import com.android.wiimu.utils.WiimuWifiScanner;

import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

/**
 * 描述：应用程序入口，搜索设备。
 */

public abstract class WiimuUpnpApplication extends Application {

    public static AndroidUpnpService upnpservice = null;
    /**
     * Set in onCreate before init runs; initUpnpSearch reads its application context, so that call
     * needs onCreate to have run.
     */
    public static WiimuUpnpApplication instance;
    /**
     * Written by initUpnpSearch as the negation of WiimuWifiScanner.isWiimuWifi at that moment;
     * the Wi-Fi receiver does not update it.
     */
    public boolean isWifiConnectAP = false;

    /**
     * Created on the first executeUpnpSearchByTimer and reused by later calls; its tasks run on
     * the timer's own thread, not the main thread.
     */
    Timer timer = null;

    /**
     * The wrapper and template are built on the first initUpnpSearch and then kept, so a different
     * listener passed to a later call is not wrapped.
     */
    private InnerWiimuUpnpBrowseListener innerWiimuUpnpBrowseListener = null;
    public WiimuUpnpTemplate wiimuUpnpTemplate = null;
    /**
     * Only the write lock is taken, in the Wi-Fi receiver, so one CONNECTED broadcast runs the
     * reconnect hook and the search restart as one step.
     */
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private BroadcastReceiver wifiChangedCast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager conmanager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // This asks for the Wi-Fi network itself, so a CONNECTED state here says nothing
                // about which network is active.
                NetworkInfo networkInfo = conmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // A device without Wi-Fi has no such network info; that is no CONNECTED state.
                NetworkInfo.State wState = networkInfo != null ? networkInfo.getState() : null;
                if (wState == NetworkInfo.State.CONNECTED) {
                    lock.writeLock().lock();
                    WiimuLogger.logE("wfstate", "wifi changed and State=" + wState);
                    onWifiReconnected();
                    restartUpnpSearchTask();
                    lock.writeLock().unlock();
                } else if (wState == NetworkInfo.State.DISCONNECTED || wState == NetworkInfo.State.UNKNOWN) {

                } else if (wState == NetworkInfo.State.CONNECTING) {
                }
            }

        }

        // Does nothing until initUpnpSearch has created the template. Devices from the old network
        // are removed first, then the search is stopped and initialised again on the same template
        // and listener.
        private void restartUpnpSearchTask() {

            WiimuUpnpTemplate wiimuUpnpTemplate = getWiimuUpnpTemplate();
            if (wiimuUpnpTemplate != null) {

                removeAndrefreshDevices();
                wiimuUpnpTemplate.stopUpnpSearch();
                wiimuUpnpTemplate.initUpnpSearch();
            }
        }
    };

    /**
     * Read on every timer tick, so returning false pauses searching without cancelling the timer.
     */
    public abstract boolean enableSearchDevice();

    public abstract boolean enableWiimuLogger();

    private void executeUpnpSearchByTimer() {

        if (timer == null) {
            timer = new Timer();
        }
        // First run after 1500 ms, then every 3000 ms; each call adds one more task to the same
        // timer, so two calls search twice per period.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (!enableSearchDevice())
                    return;

                if (getWiimuUpnpTemplate() != null) {
                    getWiimuUpnpTemplate().executeUpnpSearch();
                }
            }
        }, 1500, 3000);
    }

    /**
     * Logging is configured here, before a subclass starts the SDK (ZentaliaManager.init, which
     * also starts the device protection), so its logging follows the subclass setting.
     */
    private void init() {
        setEnableWiimuLoger(enableWiimuLogger());
    }

    public int getRegisterItemMaintainMaxAgeSeconds() {
        return 60;
    }

    public InnerWiimuUpnpBrowseListener getWiimuUpnpBrowseListener() {
        return innerWiimuUpnpBrowseListener;
    }

    public WiimuUpnpTemplate getWiimuUpnpTemplate() {
        return wiimuUpnpTemplate;
    }

    public void initUpnpSearch(WiimuUpnpBrowseListener upnpBrowseListener) {

        DlnaPlayerData.me().resetDlnaPlayerData(this);

        if (wiimuUpnpTemplate == null)
            wiimuUpnpTemplate = new WiimuUpnpTemplate(this);

        if (innerWiimuUpnpBrowseListener == null)
            innerWiimuUpnpBrowseListener = new InnerWiimuUpnpBrowseListener(upnpBrowseListener);
        // The listener is attached and the search started before the receiver and timer exist, so
        // neither can act on a template without its listener.
        wiimuUpnpTemplate.setRegistryListener(innerWiimuUpnpBrowseListener);

        wiimuUpnpTemplate.initUpnpSearch();

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        WiimuUpnpApplication.this.registerReceiver(wifiChangedCast, mIntentFilter);
        isWifiConnectAP = !WiimuWifiScanner.isWiimuWifi(WiimuUpnpApplication.instance.getApplicationContext());
        executeUpnpSearchByTimer();
    }

    /**
     * True only when a process with this package name is at IMPORTANCE_FOREGROUND; a null process
     * list gives false. Only the second loop decides the result.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // APP在后台
                } else {
                    // APP在前台
                }
            }
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before init, and both run before any subclass code that follows
        // super.onCreate.
        instance = this;
        init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated processes, so on a real device this teardown
        // does not run from here.
        ZentaliaManager.getInstance().destroy();
    }

    /**
     * Called from the Wi-Fi receiver with the write lock held, before the search restart.
     */
    public abstract void onWifiReconnected();

    /**
     * Each device the template's registry lists is removed through the UPnP service's registry, as
     * a LocalDevice or RemoteDevice by its type; with no template, registry or service nothing is
     * removed.
     */
    public void removeAndrefreshDevices() {
        WiimuUpnpTemplate wiimuUpnpTemplate = getWiimuUpnpTemplate();
        if (wiimuUpnpTemplate != null) {
            Registry registryListener = wiimuUpnpTemplate.getRegistryListener();
            if (registryListener != null) {
                Collection<Device> upnpDevices = registryListener.getDevices();
                for (Device dm : upnpDevices) {
                    AndroidUpnpService upnpservice = wiimuUpnpTemplate.getUpnpService();
                    if (upnpservice != null && dm != null)
                        if (dm instanceof LocalDevice) {

                            upnpservice.getRegistry().removeDevice((LocalDevice) dm);
                        } else if (dm instanceof RemoteDevice) {
                            upnpservice.getRegistry().removeDevice((RemoteDevice) dm);

                        }
                }
            }
        }
    }

    private void setEnableWiimuLoger(boolean enable) {
        WiimuLogger.setEnableLogged(enable);
    }

}
