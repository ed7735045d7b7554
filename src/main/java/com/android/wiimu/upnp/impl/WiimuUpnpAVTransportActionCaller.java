/*
 * A single shared instance implements IWiimuAVTransport by handing each call, with its arguments
 * unchanged, to the helper held in one volatile field. The helper starts as a
 * WiimuAVTransportImpl. setAVTransportHelper swaps it for every later call from any thread, while
 * callers keep using getInstance().
 */
package com.android.wiimu.upnp.impl;

import com.android.wiimu.model.pda.LWAAccountParam;
import com.android.wiimu.model.pda.WiimuIOTAccountParam;
import com.android.wiimu.upnp.IWiimuAVTransport;
import com.android.wiimu.upnp.IWiimuActionCallback;

import org.teleal.cling.model.meta.Device;

/**
 * The AVTransport helper WiimuUpnpActionCaller hands out: each call goes to WiimuAVTransportImpl
 * unless setAVTransportHelper put another helper in its place.
 */
public class WiimuUpnpAVTransportActionCaller implements IWiimuAVTransport {

    /**
     * Created when the class loads, so getInstance needs no locking and always returns this one
     * object.
     */
    private static final WiimuUpnpAVTransportActionCaller instance = new WiimuUpnpAVTransportActionCaller();

    /**
     * Volatile so a helper set on one thread is seen by calls on other threads; a call already in
     * progress keeps using the helper it read.
     */
    private volatile IWiimuAVTransport helper = new WiimuAVTransportImpl();

    private WiimuUpnpAVTransportActionCaller() {
    }

    public static WiimuUpnpAVTransportActionCaller getInstance() {
        return instance;
    }

    /**
     * Must not be given null: every forwarding method dereferences the field and would throw
     * NullPointerException.
     */
    public void setAVTransportHelper(IWiimuAVTransport helper) {
        this.helper = helper;
    }

    @Override
    public void pause(Device mediaRender, IWiimuActionCallback callback) {
        // Each method reads the helper once and returns nothing of its own; results reach the
        // caller through the callback the helper is given.
        helper.pause(mediaRender, callback);
    }

    @Override
    public void previous(Device mediaRender, IWiimuActionCallback callback) {
        helper.previous(mediaRender, callback);
    }

    @Override
    public void play(Device mediaRender, IWiimuActionCallback callback) {
        helper.play(mediaRender, callback);
    }

    @Override
    public void next(Device mediaRender, IWiimuActionCallback callback) {
        helper.next(mediaRender, callback);
    }

    @Override
    public void stop(Device mediaRender, IWiimuActionCallback callback) {
        helper.stop(mediaRender, callback);
    }

    @Override
    public void getMediaInfo(Device mediaRender, IWiimuActionCallback callback) {
        helper.getMediaInfo(mediaRender, callback);
    }

    @Override
    public void getTransportInfo(Device mediaRender, IWiimuActionCallback callback) {
        helper.getTransportInfo(mediaRender, callback);
    }

    @Override
    public void getPositionInfo(Device mediaRender, IWiimuActionCallback callback) {
        helper.getPositionInfo(mediaRender, callback);
    }

    @Override
    public void getInfoEx(Device mediaRender, IWiimuActionCallback callback) {
        helper.getInfoEx(mediaRender, callback);
    }

    @Override
    public void seek(int seekPos, Device mediaRender, IWiimuActionCallback callback) {
        helper.seek(seekPos, mediaRender, callback);
    }

    @Override
    public void setAVTransportURI(String url, String meta, Device mediaRender, IWiimuActionCallback callback) {
        helper.setAVTransportURI(url, meta, mediaRender, callback);
    }

    @Override
    public void setPDAClientCfg(Device mediaRender, LWAAccountParam pdaClientCfg, IWiimuActionCallback callback) {
        // Each setPDAClientCfg overload goes to the same overload on the helper, so the helper
        // alone decides how the account fields are sent.
        helper.setPDAClientCfg(mediaRender, pdaClientCfg, callback);
    }

    @Override
    public void setPDAClientCfg(Device mediaRender, String clientUuid, String endpoint, String certificatePem, String privateKey, String authorization, IWiimuActionCallback callback) {
        helper.setPDAClientCfg(mediaRender, clientUuid, endpoint, certificatePem, privateKey, authorization, callback);
    }

    @Override
    public void setPDAClientCfg(Device mediaRender, WiimuIOTAccountParam account, IWiimuActionCallback callback) {
        helper.setPDAClientCfg(mediaRender, account, callback);
    }

    @Override
    public void getCurrentTranportActions(Device mediaRender, IWiimuActionCallback callback) throws WiimuActionFailureException {
        // WiimuActionFailureException from the helper passes through unchanged, here and in
        // getDeviceCapabilities and getPlayType.
        helper.getCurrentTranportActions(mediaRender, callback);
    }

    @Override
    public void getDeviceCapabilities(Device mediaRender, IWiimuActionCallback callback) throws WiimuActionFailureException {
        helper.getDeviceCapabilities(mediaRender, callback);
    }

    @Override
    public void getTransportSettings(Device mediaRender, IWiimuActionCallback callback) {
        helper.getTransportSettings(mediaRender, callback);
    }

    @Override
    public void getPDADeviceInfo(Device mediaRender, IWiimuActionCallback callback) {
        helper.getPDADeviceInfo(mediaRender, callback);
    }

    @Override
    public void getPlayType(Device mediaRender, IWiimuActionCallback callback) throws WiimuActionFailureException {
        // Like every method here, this adds no null checks on the device or the callback; those
        // are left to the helper.
        helper.getPlayType(mediaRender, callback);
    }
}
