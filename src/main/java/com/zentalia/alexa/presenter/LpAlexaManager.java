/*
 * Adapts the inherited Alexa request presenter to devices known to the UPnP device manager. Plain
 * HTTP GETs go to the device's IP through the shared network client, while the Alexa status is
 * fetched over UPnP; both report a string or an exception to an IAlexaPresenter. The DeviceItem
 * overloads take the UPnP uuid and IP out of the item and pass them to the inherited overloads
 * that take those values. For the splash view they also take the status uuid and Alexa version.
 */
package com.zentalia.alexa.presenter;

import android.content.Context;
import android.webkit.WebView;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.alexa.request.modle.AlexaProfileInfo;
import com.zentalia.alexa.request.modle.AlexaSplashInfo;
import com.zentalia.alexa.request.presenter.AlexaRequestPresenter;
import com.zentalia.alexa.request.presenter.IAlexaLogin;
import com.zentalia.alexa.request.presenter.IAlexaPresenter;
import com.zentalia.alexa.request.presenter.IAlexaSplashListener;
import com.zentalia.network.BaseHttpClient;
import com.zentalia.network.IOkHttpRequestCallback;
import com.zentalia.network.OkHttpResponseItem;
import com.zentalia.request.RequestItem;

import java.util.Map;

public class LpAlexaManager extends AlexaRequestPresenter {
    public LpAlexaManager(Context mContext) {
        super(mContext);
    }

    /**
     * Returns null when the manager has no device for this uuid, so callers must check.
     */
    private static DeviceItem getDeviceByUUID(String deviceuuid) {
        return WiimuUpnpDeviceManager.me().getDeviceItemByuuid(deviceuuid);
    }

    /**
     * Overrides the inherited GET hook. An unknown uuid returns without calling the presenter, so
     * a caller waiting on a result gets neither success nor failure.
     */
    @Override
    protected void get(String uuid, String parent, String path, final IAlexaPresenter presenter) {
        final DeviceItem deviceItem = getDeviceByUUID(uuid);
        if (deviceItem == null) {
            return;
        }

        // The base URL and the HTTP client are both derived from this one item, so the device's
        // security setting decides the client as well as the URL; path is appended to the base
        // unchanged.
        RequestItem item = new RequestItem.Builder()
                .setIp(deviceItem.getDevStatus().getIP())
                .setSecurity(deviceItem.getDevStatus().getSecurity())
                .build();

        String url = BaseHttpClient.buildBaseUrl(item) + path;
        BaseHttpClient.selectClient(item).get(url, new IOkHttpRequestCallback() {
            @Override
            public void onFailure(Exception e) {
                if (presenter != null) {
                    presenter.onFailure(e);
                }
            }

            @Override
            public void onSuccess(OkHttpResponseItem data) {
                // A null response is turned into a failure through this callback's own onFailure,
                // so the presenter gets onFailure rather than an empty string.
                if (data == null) {
                    onFailure(new Exception("err"));
                    return;
                }

                // Decodes the body with the platform default charset, which is UTF-8 on Android.
                String response = new String(data.bytes);
                if (presenter != null) {
                    presenter.onSuccess(response);
                }
            }
        });
    }

    /**
     * Asks over UPnP rather than HTTP. Only an exception thrown while issuing the call is caught
     * here; it is printed and the presenter is not told.
     */
    public void getAlexaStatus(String upnp_uuid, final IAlexaPresenter presenter) {

        try {
            AlexaUserInfoFetcher.fetchUserInfo(upnp_uuid,new IWiimuActionCallback() {

                @Override
                public void failure(Exception e) {
                    if (presenter != null) {
                        presenter.onFailure(e);
                    }
                }

                @Override
                public void success(Map result) {
                    // The status text sits under the "Result" key. A missing entry is routed to
                    // failure, which forwards it to the presenter as an exception with the message
                    // "Result error".
                    Object content =  result.get("Result");
                    if(content==null){
                        failure(new Exception("Result error"));
                        return;
                    }
                    if(presenter!=null){
                        presenter.onSuccess(content.toString());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each DeviceItem overload returns silently, with no callback, when the item or its status is
     * null. Otherwise it hands the UPnP uuid and status IP to the inherited overload of the same
     * name.
     */
    public void getDeviceAlexaLanguage(DeviceItem deviceItem, IAlexaPresenter presenter) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }

        String uuid = deviceItem.getUpnp_uuid();
        String ip = deviceItem.getDevStatus().getIP();
        getDeviceAlexaLanguage(uuid, ip, presenter);
    }

    public void getSoundState(DeviceItem deviceItem, IAlexaPresenter presenter) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }

        String uuid = deviceItem.getUpnp_uuid();
        String ip = deviceItem.getDevStatus().getIP();
        getSoundState(uuid, ip, presenter);
    }

    public void initLoginView(DeviceItem deviceItem, WebView webView, AlexaProfileInfo alexaProfileInfo, IAlexaLogin callBack) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }

        String uuid = deviceItem.getUpnp_uuid();
        String ip = deviceItem.getDevStatus().getIP();

        initLoginView(uuid, ip, webView, alexaProfileInfo, callBack);

    }

    public void initSplashView(DeviceItem deviceItem, WebView webView, IAlexaSplashListener callBack) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }

        String uuid = deviceItem.getUpnp_uuid();
        // Two different identifiers are carried: the item's UPnP uuid and the uuid reported in its
        // status.
        String statusUuid = deviceItem.getDevStatus().getUuid();
        String ip = deviceItem.getDevStatus().getIP();
        String alexaVer = deviceItem.getDevStatus().getAlexa_ver();

        AlexaSplashInfo alexaSplashInfo = new AlexaSplashInfo.Builder().setUuid(uuid)
                .setStatusUUID(statusUuid)
                .setIp(ip)
                .setAlexaVer(alexaVer)
                .build();
        initSplashView(alexaSplashInfo, webView, callBack);

    }

    public void isAlexaLogin(DeviceItem deviceItem, IAlexaPresenter presenter) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }

        String uuid = deviceItem.getUpnp_uuid();
        String ip = deviceItem.getDevStatus().getIP();
        isAlexaLogin(uuid, ip, presenter);
    }

    public void setDeviceAlexaLanguage(DeviceItem deviceItem, IAlexaPresenter presenter) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }

        String uuid = deviceItem.getUpnp_uuid();
        String ip = deviceItem.getDevStatus().getIP();
        setDeviceAlexaLanguage(uuid, ip, presenter);
    }

    public void setSoundState(DeviceItem deviceItem, IAlexaPresenter presenter) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }

        String uuid = deviceItem.getUpnp_uuid();
        String ip = deviceItem.getDevStatus().getIP();
        setSoundState(uuid, ip, presenter);
    }

    public void userLogout(DeviceItem deviceItem, IAlexaPresenter presenter) {
        if (deviceItem == null || deviceItem.getDevStatus() == null) {
            return;
        }

        String uuid = deviceItem.getUpnp_uuid();
        String ip = deviceItem.getDevStatus().getIP();
        userLogout(uuid, ip, presenter);
    }
}
