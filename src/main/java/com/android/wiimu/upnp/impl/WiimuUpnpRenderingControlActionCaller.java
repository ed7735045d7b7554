/*
 * Gives the speaker's rendering actions the same forwarding shape as the PlayQueue caller. An
 * eagerly created singleton passes each call, with its arguments unchanged, to the helper in its
 * volatile field, and adds no checks, defaults or threading. A helper swap affects every caller at
 * once from the next call on. Exceptions from the helper, checked ones included, reach the caller
 * unchanged.
 */
package com.android.wiimu.upnp.impl;

import com.android.wiimu.model.WiimuBoxChannel;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.IWiimuRenderingControl;

import org.teleal.cling.model.meta.Device;

/**
 * The RenderingControl helper WiimuUpnpActionCaller hands out: each call goes to WiimuRenderingControlImpl
 * unless setRenderingControlHelper put another helper in its place.
 */
public class WiimuUpnpRenderingControlActionCaller implements IWiimuRenderingControl {

    private static final WiimuUpnpRenderingControlActionCaller instance = new WiimuUpnpRenderingControlActionCaller();

    /**
     * Volatile so a replacement set on any thread is seen by later calls. It must stay non-null,
     * since each forwarding method dereferences it directly.
     */
    private volatile IWiimuRenderingControl helper = new WiimuRenderingControlImpl();

    private WiimuUpnpRenderingControlActionCaller() {
    }

    public static WiimuUpnpRenderingControlActionCaller getInstance() {
        return instance;
    }

    /**
     * One setting for the whole process: the new helper serves every caller of getInstance.
     */
    public void setRenderingControlHelper(IWiimuRenderingControl helper) {
        this.helper = helper;
    }

    @Override
    public void deleteAlarmQueue(String queueId, Device device, IWiimuActionCallback callback) {
        helper.deleteAlarmQueue(queueId, device, callback);
    }

    @Override
    public void getAlarmQueue(String queueId, Device device, IWiimuActionCallback callback) {
        helper.getAlarmQueue(queueId, device, callback);
    }

    @Override
    public void getChannel(Device device, IWiimuActionCallback callback) {
        helper.getChannel(device, callback);
    }

    @Override
    public void getControlDeviceInfo(Device device, IWiimuActionCallback callback) {
        helper.getControlDeviceInfo(device, callback);
    }

    /**
     * One of the forwards that declares WiimuActionFailureException; listPresets, selectPreset,
     * setEqualizer and the maskless multiPlaySlaveMask do too.
     */
    @Override
    public void getEqualizer(Device device, IWiimuActionCallback callback) throws WiimuActionFailureException {
        helper.getEqualizer(device, callback);
    }

    @Override
    public void getMute(Device device, IWiimuActionCallback callback) {
        helper.getMute(device, callback);
    }

    @Override
    public void getVolume(Device device, IWiimuActionCallback callback) {
        helper.getVolume(device, callback);
    }

    @Override
    public void listPresets(Device device, IWiimuActionCallback callback) throws WiimuActionFailureException {
        helper.listPresets(device, callback);
    }

    /**
     * The overload with an explicit hexMask; the int goes to the helper exactly as passed, with no
     * range check.
     */
    @Override
    public void multiPlaySlaveMask(Device device, int hexMask, IWiimuActionCallback callback) {
        helper.multiPlaySlaveMask(device, hexMask, callback);
    }

    @Override
    public void multiPlaySlaveMask(Device device, IWiimuActionCallback callback) throws WiimuActionFailureException {
        helper.multiPlaySlaveMask(device, callback);
    }

    @Override
    public void selectPreset(Device device, IWiimuActionCallback callback) throws WiimuActionFailureException {
        helper.selectPreset(device, callback);
    }

    @Override
    public void setAlarmQueue(String queueId, Device device, IWiimuActionCallback callback) {
        helper.setAlarmQueue(queueId, device, callback);
    }

    @Override
    public void setChannel(WiimuBoxChannel channel, Device device, IWiimuActionCallback callback) {
        helper.setChannel(channel, device, callback);
    }

    @Override
    public void setEqualizer(String presetName, Device device, IWiimuActionCallback callback) throws WiimuActionFailureException {
        helper.setEqualizer(presetName, device, callback);
    }

    @Override
    public void setMute(boolean desiredMute, Device device, IWiimuActionCallback callback) {
        helper.setMute(desiredMute, device, callback);
    }

    @Override
    public void setVolume(int desiredVolume, Device device, IWiimuActionCallback callback) {
        helper.setVolume(desiredVolume, device, callback);
    }
}
