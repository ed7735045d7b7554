/*
 * Each action names the target device and hands its result or failure to the callback; those
 * declaring WiimuActionFailureException may also throw it.
 */
package com.android.wiimu.upnp;

import com.android.wiimu.model.WiimuBoxChannel;
import com.android.wiimu.upnp.impl.WiimuActionFailureException;

import org.teleal.cling.model.meta.Device;

/**
 * The RenderingControl actions the SDK offers on a speaker; results reach the IWiimuActionCallback.
 */
public interface IWiimuRenderingControl {

    /**
     * Alarm queues are addressed by queueId; a GetAlarmQueue reply is read into AlarmInfo objects
     * by AlarmQueueContextUtils.
     */
    void deleteAlarmQueue(String queueId, Device device, IWiimuActionCallback callback);

    void getAlarmQueue(String queueId, Device device, IWiimuActionCallback callback);

    void getChannel(Device device, IWiimuActionCallback callback);

    void getControlDeviceInfo(Device device, IWiimuActionCallback callback);

    void getEqualizer(Device device, IWiimuActionCallback callback) throws WiimuActionFailureException;

    void getMute(Device device, IWiimuActionCallback callback);

    /**
     * Volume changes also come through RenderingControl events, which ClientDlnaServiceProvider
     * stores with their TimeStamp when one is given.
     */
    void getVolume(Device device, IWiimuActionCallback callback);

    void listPresets(Device device, IWiimuActionCallback callback) throws WiimuActionFailureException;

    /**
     * The first overload sends hexMask; the second takes no mask and declares
     * WiimuActionFailureException.
     */
    void multiPlaySlaveMask(Device device, int hexMask, IWiimuActionCallback callback);

    void multiPlaySlaveMask(Device device, IWiimuActionCallback callback) throws WiimuActionFailureException;

    void selectPreset(Device device, IWiimuActionCallback callback) throws WiimuActionFailureException;

    void setAlarmQueue(String queueId, Device device, IWiimuActionCallback callback);

    /**
     * The channel is given as a WiimuBoxChannel, while events report Channel as a number.
     */
    void setChannel(WiimuBoxChannel channel, Device device, IWiimuActionCallback callback);

    void setEqualizer(String presetName, Device device, IWiimuActionCallback callback) throws WiimuActionFailureException;

    void setMute(boolean desiredMute, Device device, IWiimuActionCallback callback);

    void setVolume(int desiredVolume, Device device, IWiimuActionCallback callback);
}
