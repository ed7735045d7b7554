/*
 * Looks up a piano among the master UPnP devices by its UUID and forwards Alexa account and
 * settings requests for it to the application's Alexa manager. Every public request resolves the
 * UUID through the same private search first. When no device matches, most requests report an
 * exception through the caller's callback, but logout returns without any callback. Login gets no
 * answer here directly: it stores the device, country code and callback in AlexaSplashActivity's
 * static fields and starts that activity, so the fields must be set before the activity is
 * created.
 */
package jp.co.solritec.quattro;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.alexa.request.presenter.IAlexaLogin;
import com.zentalia.alexa.request.presenter.IAlexaPresenter;

import java.util.List;

public class AlexaDeviceManager {
    /**
     * Created by the first getInstance call and reused afterwards; the null check has no
     * synchronization.
     */
    private static AlexaDeviceManager instance = null;

    public static AlexaDeviceManager getInstance() {
        if (instance == null) {
            instance = new AlexaDeviceManager();
        }
        return instance;
    }

    private AlexaDeviceManager() {
    }

    public boolean isPianoConnectedToWiFi(String piano_uuid) {
        String host = ipWithUUIDIfExists(piano_uuid);
        // A piano counts as on WiFi only when its UUID is found and its reported IP is neither of
        // these two addresses. An unknown UUID gives a null host, so the result is false.
        boolean result = host != null && !host.equals("0.0.0.0") && !host.equals("10.10.10.254");
        Log.d("GOPiano", "isPianoConnectedToWiFi result: " + (result ? "true":"false") + " ip: " + host);
        return result;
    }

    /**
     * The result arrives only through alexaPresenter: either the not-found failure below or the
     * manager's own answer.
     */
    public void checkLoggedInAmazon(String piano_uuid, IAlexaPresenter alexaPresenter) {

        DeviceItem deviceItem = deviceItemWithUUIDIfExists(piano_uuid);
        if(deviceItem == null) {
            Exception e = new Exception("Piano not connected to WiFi.");
            alexaPresenter.onFailure(e);
        }
        else {
            WAApplication.getInstance().getAlexaManager().isAlexaLogin(deviceItem, alexaPresenter);
        }
    }

    public void loginAmazon(String piano_uuid, String countryCode, Activity activity, IAlexaLogin alexaLoginCallback)
    {
        DeviceItem deviceItem = deviceItemWithUUIDIfExists(piano_uuid);
        if(deviceItem == null) {
            Exception e = new Exception("Piano not connected to WiFi.");
            alexaLoginCallback.onFailed(e);
        }
        else
        {
            // These static fields are the handoff to AlexaSplashActivity, which reads them in
            // onCreate, so they must be assigned before startActivity. A later login overwrites
            // them.
            AlexaSplashActivity.deviceItem = deviceItem;
            AlexaSplashActivity.alexaLoginCallback = alexaLoginCallback;
            AlexaSplashActivity.countryCode = countryCode;

            Intent intent = new Intent(activity, AlexaSplashActivity.class);
            activity.startActivity(intent);
        }
    }

    public void logoutAmazon(String piano_uuid, IAlexaPresenter alexaPresenter)
    {
        DeviceItem deviceItem = deviceItemWithUUIDIfExists(piano_uuid);
        // Unlike the other requests, an unknown UUID ends here without calling alexaPresenter, so
        // the caller gets no callback at all.
        if(deviceItem == null) {return;}

        // Wraps the caller's presenter so the outcome is logged, then passes the same response or
        // exception through unchanged.
        WAApplication.getInstance().getAlexaManager().userLogout(deviceItem, new IAlexaPresenter() {
            @Override
            public void onSuccess(String response) {
                Log.d("GOPiano", "AlexaLogout onSuccess: " + response);
                alexaPresenter.onSuccess(response);
            }

            @Override
            public void onFailure(Exception e) {
                Log.w("GOPiano", "AlexaLogout onFailure: " + e.getLocalizedMessage());
                alexaPresenter.onFailure(e);
            }

        });
    }

    public String ipWithUUIDIfExists(String uuid) {
        DeviceItem deviceItem = deviceItemWithUUIDIfExists(uuid);
        // Returns null when no device matches. Otherwise it returns whatever IP the device status
        // reports, which may be one of the addresses isPianoConnectedToWiFi rejects.
        return deviceItem == null ? null : deviceItem.getDevStatus().getIP();
    }

    /**
     * Scans the master device list in order and returns the first item whose status UUID exactly
     * equals uuid. A null list or no match gives null, and each scanned item's UUID is logged.
     */
    private DeviceItem deviceItemWithUUIDIfExists(String uuid) {
        List<DeviceItem> deviceItems = WiimuUpnpDeviceManager.me().getMasterUpnpDeviceItems();
        if(deviceItems == null) return null;

        for(DeviceItem item : deviceItems) {
            Log.d("GOPiano UUID: ", item.getDevStatus().getUuid());
            if(item.getDevStatus().getUuid().equals(uuid)) {
                return item;
            }
        }
        return null;
    }

    public void getRequestSounds(String piano_uuid, IAlexaPresenter alexaPresenter) {

        DeviceItem deviceItem = deviceItemWithUUIDIfExists(piano_uuid);
        if(deviceItem == null) {
            Exception e = new Exception("Piano not connected to WiFi.");
            alexaPresenter.onFailure(e);
        }
        else {
            WAApplication.getInstance().getAlexaManager().getSoundState(deviceItem, alexaPresenter);
        }
    }

    public void setRequestSounds(String piano_uuid, String state, IAlexaPresenter alexaPresenter) {

        DeviceItem deviceItem = deviceItemWithUUIDIfExists(piano_uuid);
        if(deviceItem == null) {
            Exception e = new Exception("Piano not connected to WiFi.");
            alexaPresenter.onFailure(e);
        }
        else {
            // The setters pass the UPnP UUID and IP to the manager, while the getters pass the
            // whole DeviceItem.
            WAApplication.getInstance().getAlexaManager().setSoundState(deviceItem.getUpnp_uuid(), deviceItem.getDevStatus().getIP(), state, alexaPresenter);
        }
    }

    public void getLanguage(String piano_uuid, IAlexaPresenter alexaPresenter) {

        DeviceItem deviceItem = deviceItemWithUUIDIfExists(piano_uuid);
        if(deviceItem == null) {
            Exception e = new Exception("Piano not connected to WiFi.");
            alexaPresenter.onFailure(e);
        }
        else {
            WAApplication.getInstance().getAlexaManager().getDeviceAlexaLanguage(deviceItem, alexaPresenter);
        }
    }

    public void setLanguage(String piano_uuid, String language, IAlexaPresenter alexaPresenter) {

        DeviceItem deviceItem = deviceItemWithUUIDIfExists(piano_uuid);
        if(deviceItem == null) {
            Exception e = new Exception("Piano not connected to WiFi.");
            alexaPresenter.onFailure(e);
        }
        else {
            WAApplication.getInstance().getAlexaManager().setDeviceAlexaLanguage(deviceItem.getUpnp_uuid(), deviceItem.getDevStatus().getIP(), language, alexaPresenter);
        }
    }
}
