/*
 * Concrete Application that turns on device search and logging through the base hooks. On creation
 * it builds an Alexa manager and starts the SDK through the ZentaliaManager singleton, passing
 * itself as the service callback and a key from string resources. Its service callbacks and
 * reconnect hook are empty.
 */
package jp.co.solritec.quattro;

import com.android.wiimu.app.WiimuUpnpApplication;
import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.service.LPServiceCallback;
import com.zentalia.alexa.presenter.LpAlexaManager;

import org.teleal.cling.registry.Registry;

/**
 * 描述：应用程序入口可以扩展该类
 */

public class WAApplication extends WiimuUpnpApplication implements LPServiceCallback {

    /**
     * Null until onCreate runs.
     */
    private static WAApplication waInstance;
    private LpAlexaManager alexaManager;

    public static WAApplication getInstance() {
        return waInstance;
    }

    public LpAlexaManager getAlexaManager() {
        return alexaManager;
    }

    @Override
    public void onCreate() {

        // super.onCreate must run first: it sets instance and the logging the SDK's start uses.
        super.onCreate();
        waInstance = this;
        alexaManager = new LpAlexaManager(this);
        // One pipeline: ZentaliaManager holds the template, listener and keep-alive for the SDK.
        ZentaliaManager.getInstance().init(this, this, getString(R.string.zentalia_key));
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
     * Returns the same 60 seconds as the base default.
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
     * Needs ZentaliaManager.init to have run, since the template is dereferenced without a check;
     * it then empties the registry of local and remote devices.
     */
    public void researchUpnpDevices() {
        Registry registry = ZentaliaManager.getInstance().getWiimuUpnpTemplate().getRegistryListener();
        if (registry != null) {
            registry.removeAllLocalDevices();
            registry.removeAllRemoteDevices();
        }
    }

}
