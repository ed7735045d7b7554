package com.android.wiimu.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.upnp.InnerWiimuUpnpBrowseListener;
import com.android.wiimu.upnp.WiimuUpnpTemplate;

import java.util.Collection;
import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

/**
 * 描述：应用程序入口，搜索设备。
 */

public abstract class WiimuUpnpApplication extends Application {

    /**
     * instance is assigned in onCreate, so it is null before the application is created.
     */
    public static AndroidUpnpService upnpservice = null;
    public static WiimuUpnpApplication instance;

    public abstract boolean enableWiimuLogger();

    /**
     * Logging is configured here, before a subclass starts the SDK (ZentaliaManager.init), so its
     * logging follows the subclass setting.
     */
    private void init() {
        setEnableWiimuLoger(enableWiimuLogger());
    }

    public int getRegisterItemMaintainMaxAgeSeconds() {
        return 60;
    }

    public InnerWiimuUpnpBrowseListener getWiimuUpnpBrowseListener() {
        return ZentaliaManager.getInstance().getWiimuUpnpBrowseListener();
    }

    public WiimuUpnpTemplate getWiimuUpnpTemplate() {
        return ZentaliaManager.getInstance().getWiimuUpnpTemplate();
    }

    /**
     * Returns true only if a process named after this package is at IMPORTANCE_FOREGROUND. A null
     * process list gives false.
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
        // Set before init, so code started from init can reach the application through instance.
        instance = this;
        init();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ZentaliaManager.getInstance().destroy();
    }

    /**
     * Removes each device the listener's registry knows from the UPnP service registry, with
     * separate calls for local and remote devices. Nothing is removed if the service is null.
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
