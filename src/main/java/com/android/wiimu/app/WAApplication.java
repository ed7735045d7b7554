package com.android.wiimu.app;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.service.ClientUpnpBrowseRegistryListener;
import com.android.wiimu.service.LPServiceCallback;
import com.android.wiimu.upnp.WiimuUpnpBrowseListener;

import org.teleal.cling.registry.Registry;

/**
 * 描述：应用程序入口可以扩展该类
 */

public class WAApplication extends WiimuUpnpApplication implements LPServiceCallback {

    /**
     * Created in onCreate with this application as the service callback.
     */
    public WiimuUpnpBrowseListener wiimuUpnpBrowseListener;

    @Override
    public void onCreate() {

        // super.onCreate must run first, because it sets instance, which initUpnpSearch uses to
        // check the Wi-Fi.
        super.onCreate();
        wiimuUpnpBrowseListener = new ClientUpnpBrowseRegistryListener(this);
        initUpnpSearch(wiimuUpnpBrowseListener);
    }

    @Override
    public boolean enableSearchDevice() {
        return true;
    }

    @Override
    public boolean enableWiimuLogger() {
        return true;
    }

    /**
     * Sixty seconds, the same as the base class.
     */
    @Override
    public int getRegisterItemMaintainMaxAgeSeconds() {
        return 60;
    }

    @Override
    public void LPServiceAdd(DeviceItem info) {

    }

    @Override
    public void LPServiceRemove(DeviceItem info) {

    }

    @Override
    public void onWifiReconnected() {

    }

    /**
     * Call this only after onCreate, because the template is not null-checked.
     */
    public void researchUpnpDevices() {
        Registry registry = getWiimuUpnpTemplate().getRegistryListener();
        if (registry != null) {
            registry.removeAllLocalDevices();
            registry.removeAllRemoteDevices();
        }
    }

}
