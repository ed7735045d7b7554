/*
 * Process-wide singleton that starts and stops device discovery for an app. init stores the
 * Application, starts online device protection, wraps the caller's callback in a registry listener
 * and starts the UPnP search, with a Wi-Fi receiver that restarts it and a timer that repeats it.
 * When bonjourEnabled is set it also watches the app lifecycle and starts a Bonjour browse, and
 * the three-argument init then sets up statistics. Flags in AppSettings gate UPnP polling, Bonjour
 * and statistics; setZentaliaConfiguration changes the first two. Bonjour service events go to
 * ZentaLiaServiceReport, lifecycle changes go to the service manager, and destroy stops what init
 * started.
 */
package com.android.wiimu.app;

import app.settings.AppSettings;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.wiimu.config.ZentaliaConfiguration;
import com.android.wiimu.log.WiimuLogger;
import com.android.wiimu.onlineprotect.OnlineDevcieManager;
import com.android.wiimu.service.ClientUpnpBrowseRegistryListener;
import com.android.wiimu.service.online_service.bonjour.ZentaLiaServiceReport;
import com.android.wiimu.upnp.DlnaPlayerData;
import com.android.wiimu.upnp.InnerWiimuUpnpBrowseListener;
import com.android.wiimu.upnp.WiimuUpnpBrowseListener;
import com.android.wiimu.upnp.WiimuUpnpTemplate;
import com.android.wiimu.utils.WiimuWifiScanner;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.presenter.AppLifeCycle;
import com.zentalia.bonjour.presenter.LPServiceCallback;
import com.zentalia.bonjour.presenter.LPServiceManager;
import com.zentalia.statistics.StatisticConfigure;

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

public class ZentaliaManager implements AppLifeCycle.AppLifeCycleCallback, LPServiceCallback {

    public static AndroidUpnpService upnpservice = null;
    /**
     * Created eagerly when the class loads; the private constructor leaves every field to init.
     */
    private static final ZentaliaManager instance = new ZentaliaManager();

    Timer timer = null;

    /**
     * Only the write lock is used, around the reconnect hook and the search restart in the
     * receiver.
     */
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Null until init; the receiver, isAppOnForeground and the receiver removal in destroy
     * dereference it, and getContext returns null before then.
     */
    private Application mContext;

    /**
     * Set by initUpnpSearch to the negation of WiimuWifiScanner.isWiimuWifi, and not updated by
     * the receiver.
     */
    public boolean isWifiConnectAP = false;

    /**
     * Public, and built on the first init only; later inits reuse them, so a new callback's
     * listener is not wrapped again.
     */
    public InnerWiimuUpnpBrowseListener innerWiimuUpnpBrowseListener = null;
    public WiimuUpnpTemplate wiimuUpnpTemplate = null;
    /**
     * Created only by an init that finds bonjourEnabled set; otherwise it stays null and the
     * lifecycle methods skip it.
     */
    LPServiceManager serviceManager;

    /**
     * Replaced by a new manager on each init; destroy stops the one held at that time.
     */
    private OnlineDevcieManager devcieProtect;

    private BroadcastReceiver wifiChangedCast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // The manager is not a Context, so the system service comes from the stored
                // Application.
                ConnectivityManager conmanager = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = conmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // A device without Wi-Fi has no such network info; that is no CONNECTED state.
                NetworkInfo.State wState = networkInfo != null ? networkInfo.getState() : null;
                // Only CONNECTED acts; other states, and a device with no Wi-Fi, change nothing.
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

        // No-op until init has built the template; old devices are removed, then the search is
        // stopped and started again on the same template.
        private void restartUpnpSearchTask() {
            WiimuUpnpTemplate wiimuUpnpTemplate = getWiimuUpnpTemplate();
            if (wiimuUpnpTemplate != null) {

                removeAndrefreshDevices();
                wiimuUpnpTemplate.stopUpnpSearch();
                wiimuUpnpTemplate.initUpnpSearch();
            }
        }
    };

    private ZentaliaManager() {
    }

    /**
     * Polls at a fixed rate: the first search runs after 1500 ms, then one runs every 3000 ms.
     * Each call adds another task to the same timer, until destroy cancels it.
     */
    private void executeUpnpSearchByTimer() {

        if (timer == null) {
            timer = new Timer();
        }
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // upnpEnabled is read on every tick, so clearing it pauses searching while the
                // timer keeps running.
                if (AppSettings.upnpEnabled && getWiimuUpnpTemplate() != null) {
                    getWiimuUpnpTemplate().executeUpnpSearch();
                }
            }
        }, 1500, 3000);
    }

    public static ZentaliaManager getInstance() {
        return instance;
    }

    /**
     * Protection starts before the UPnP search. The caller's callback is wrapped in a
     * ClientUpnpBrowseRegistryListener, and on the first call InnerWiimuUpnpBrowseListener wraps
     * that in turn.
     */
    private void init(com.android.wiimu.service.LPServiceCallback callback) {

        devcieProtect = new OnlineDevcieManager();
        devcieProtect.startWork();
        ClientUpnpBrowseRegistryListener upnpBrowseListener = new ClientUpnpBrowseRegistryListener(callback);
        initUpnpSearch(upnpBrowseListener);
    }

    private void initUpnpSearch(WiimuUpnpBrowseListener upnpBrowseListener) {

        DlnaPlayerData.me().resetDlnaPlayerData(mContext);

        if (wiimuUpnpTemplate == null)
            wiimuUpnpTemplate = new WiimuUpnpTemplate(mContext);

        if (innerWiimuUpnpBrowseListener == null)
            innerWiimuUpnpBrowseListener = new InnerWiimuUpnpBrowseListener(upnpBrowseListener);

        // The listener is attached and the search started before the receiver and timer exist, so
        // neither can act on a template without its listener.
        wiimuUpnpTemplate.setRegistryListener(innerWiimuUpnpBrowseListener);

        wiimuUpnpTemplate.initUpnpSearch();

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is registered on every call, so each call adds another registration;
        // destroy removes them all.
        mContext.registerReceiver(wifiChangedCast, mIntentFilter);
        // Taken once at init; true means isWiimuWifi returned false for the current context.
        isWifiConnectAP = !WiimuWifiScanner.isWiimuWifi(mContext);

        executeUpnpSearchByTimer();
    }

    /**
     * Bonjour add and remove events are forwarded to the report; ready and update events are
     * ignored.
     */
    @Override
    public void LPServiceAdd(ZentaLiaService service) {
        ZentaLiaServiceReport.addService(service);
    }

    @Override
    public void LPServiceReady(ZentaLiaService service) {

    }

    @Override
    public void LPServiceRemove(ZentaLiaService service) {
        ZentaLiaServiceReport.removeService(service);
    }

    @Override
    public void LPServiceUpdate(ZentaLiaService service) {

    }

    /**
     * The search timer and the Wi-Fi receiver that init started end here; a later init starts
     * them again. Bonjour is stopped only if the flag is still set. If the flag is cleared after
     * init, serviceManager keeps running.
     */
    public void destroy() {

        if (devcieProtect != null) {
            devcieProtect.stopWork();
        }

        // The receiver is unregistered only inside this check, so a destroy before init, or a
        // second destroy, skips the unregister call, which throws for a receiver that is not
        // registered.
        if (timer != null) {
            timer.cancel();
            timer = null;
            mContext.unregisterReceiver(wifiChangedCast);
        }

        if (AppSettings.bonjourEnabled) {
            if (serviceManager != null) {
                serviceManager.stop();
            }
        }
    }

    public Context getContext() {

        return mContext;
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

    /**
     * A null context is rejected with IllegalArgumentException. mContext is stored before the
     * private init because the UPnP setup and the receiver use it.
     */
    public void init(Application context, com.android.wiimu.service.LPServiceCallback serviceCallback) {

        if (context == null)
            throw new IllegalArgumentException("Context error!");

        mContext = context;

        init(serviceCallback);

        // The Bonjour flag is read here, so setZentaliaConfiguration must be called before init to
        // take effect.
        if (AppSettings.bonjourEnabled) {
            // Lifecycle changes reach runningBackGround and runningForeGround, which forward to
            // serviceManager; it is assigned on the next line, and both methods skip a null
            // manager.
            AppLifeCycle.monitorLifeCycle(context, this);
            serviceManager = new LPServiceManager(mContext, this);
            // "_zentalia._tcp" is the service type the Bonjour browse looks for.
            serviceManager.start("_zentalia._tcp");

        }
    }

    /**
     * Discovery starts first; the key is passed to statistics only when statisticsEnabled is set,
     * otherwise it is unused.
     */
    public void init(Application application, com.android.wiimu.service.LPServiceCallback serviceCallback, String zentaliaKey) {

        init(application, serviceCallback);
        if (AppSettings.statisticsEnabled)
            StatisticConfigure.init(application, zentaliaKey);
    }

    /**
     * True only if a process with this package name is at IMPORTANCE_FOREGROUND; a null process
     * list gives false. It needs init because it goes through mContext.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) mContext.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = mContext.getApplicationContext().getPackageName();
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

    /**
     * Empty hook called by the receiver, with the write lock held, before the search restart.
     */
    public void onWifiReconnected() {

    }

    /**
     * Each device the template's registry lists is removed through the UPnP service's own registry
     * by its type; with no template, registry or service nothing is removed.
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

    /**
     * Unlike removeAndrefreshDevices, this clears the template's registry in bulk. It needs init
     * to have built the template, since getWiimuUpnpTemplate is dereferenced without a check.
     */
    public void researchUpnpDevices() {

        Registry registry = getWiimuUpnpTemplate().getRegistryListener();
        if (registry != null) {
            registry.removeAllLocalDevices();
            registry.removeAllRemoteDevices();

        }
    }

    /**
     * Forwarded only when Bonjour was enabled at init; otherwise serviceManager is null and this
     * does nothing.
     */
    @Override
    public void runningBackGround() {

        if (serviceManager != null) {
            serviceManager.runningBackGround();
        }
    }

    @Override
    public void runningForeGround() {

        if (serviceManager != null) {
            serviceManager.runningForeGround();
        }
    }

    /**
     * This only changes the static flags. bonjourEnabled affects a later init, not one that has
     * already run; upnpEnabled is read by the search timer on each run.
     */
    public void setZentaliaConfiguration(ZentaliaConfiguration configuration) {

        // configuration must be non-null; only these two flags change, and statisticsEnabled is
        // left as it was.
        AppSettings.upnpEnabled = configuration.isUpnpService();
        AppSettings.bonjourEnabled = configuration.isBonjourService();
    }
}
