/*
 * Each action names the target device and hands its result or failure to the given callback;
 * WiimuUpnpAVTransportActionCaller implements it by forwarding to a replaceable helper.
 */
package com.android.wiimu.upnp;

import com.android.wiimu.model.pda.LWAAccountParam;
import com.android.wiimu.model.pda.WiimuIOTAccountParam;
import com.android.wiimu.upnp.impl.WiimuActionFailureException;

import org.teleal.cling.model.meta.Device;

/**
 * The AVTransport actions the SDK offers on a speaker; results reach the IWiimuActionCallback.
 */
public interface IWiimuAVTransport {

    void pause(Device mediaRender, IWiimuActionCallback callback);

    void previous(Device mediaRender, IWiimuActionCallback callback);

    void play(Device mediaRender, IWiimuActionCallback callback);

    void next(Device mediaRender, IWiimuActionCallback callback);

    void stop(Device mediaRender, IWiimuActionCallback callback);

    void getMediaInfo(Device mediaRender, IWiimuActionCallback callback);

    void getTransportInfo(Device mediaRender, IWiimuActionCallback callback);

    void getPositionInfo(Device mediaRender, IWiimuActionCallback callback);

    void getInfoEx(Device mediaRender, IWiimuActionCallback callback);

    void seek(int seekPos, Device mediaRender, IWiimuActionCallback callback);

    /**
     * The URL and its metadata string are set together in one action.
     */
    void setAVTransportURI(String url, String meta, Device mediaRender, IWiimuActionCallback callback);

    /**
     * Three ways to hand over the same cloud client setup: as an LWAAccountParam, as its five
     * fields one by one in the same order, or as a WiimuIOTAccountParam.
     */
    void setPDAClientCfg(Device mediaRender, LWAAccountParam pdaClientCfg, IWiimuActionCallback callback);

    void setPDAClientCfg(Device mediaRender, String clientUuid, String endpoint, String certificatePem, String privateKey, String authorization, IWiimuActionCallback callback);

    void setPDAClientCfg(Device mediaRender, WiimuIOTAccountParam account, IWiimuActionCallback callback);

    /**
     * This method, getDeviceCapabilities and getPlayType declare WiimuActionFailureException, so a
     * failure may also be thrown to the caller rather than only reaching callback.failure.
     */
    void getCurrentTranportActions(Device mediaRender, IWiimuActionCallback callback) throws WiimuActionFailureException;

    void getDeviceCapabilities(Device mediaRender, IWiimuActionCallback callback) throws WiimuActionFailureException;

    void getTransportSettings(Device mediaRender, IWiimuActionCallback callback);

    void getPDADeviceInfo(Device mediaRender, IWiimuActionCallback callback);

    void getPlayType(Device mediaRender, IWiimuActionCallback callback) throws WiimuActionFailureException;
}
