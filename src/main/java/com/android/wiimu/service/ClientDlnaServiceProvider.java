/*
 * Each subscription callback looks up the item's media info through info(), returns early when
 * there is none, and copies only the keys the event carries. An event that mentions one value
 * therefore leaves the rest as the last poll or event set them. Numeric values are parsed inside
 * guards, so a bad value is printed rather than thrown to the caller.
 */
package com.android.wiimu.service;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemMeidaInfo;
import com.android.wiimu.upnp.WiimuUpnpServiceProvider;

import java.util.Map;

import org.teleal.cling.model.d;

/**
 * The app side of a speaker's monitor: the speaker's events (LastChange values) update its DeviceItem's media info
 * between the GetInfoEx polls, which DlnaServiceProvider applies to the same item itself.
 */
public class ClientDlnaServiceProvider implements WiimuUpnpServiceProvider {

    /**
     * May be null; then info() gives null and every event is dropped.
     */
    private final DeviceItem deviceItem;

    public ClientDlnaServiceProvider(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    @Override
    public void onSubscriptionAVTransport(Map<String, String> changes) {
        DeviceItemMeidaInfo info = info(changes);
        if (info == null) {
            return;
        }
        if (changes.containsKey("TransportState")) info.setPlayStatus(changes.get("TransportState"));
        if (changes.containsKey("CurrentTrackURI")) info.setTrackURI(changes.get("CurrentTrackURI"));
        if (changes.containsKey("CurrentTrackMetaData")) info.setTrackMetaData(changes.get("CurrentTrackMetaData"));
        // Duration and position strings go through d.d before they are stored.
        if (changes.containsKey("CurrentTrackDuration")) info.setTotalTime(d.d(changes.get("CurrentTrackDuration")));
        if (changes.containsKey("RelativeTimePosition")) info.setTickTime(d.d(changes.get("RelativeTimePosition")));
        if (changes.containsKey("PlayMedium")) info.setPlayMedium(changes.get("PlayMedium"));
        if (changes.containsKey("TrackSource")) info.setTrackSource(changes.get("TrackSource"));
    }

    @Override
    public void onSubscriptionRenderingControl(Map<String, String> changes) {
        DeviceItemMeidaInfo info = info(changes);
        if (info == null) {
            return;
        }
        // Volume and Channel share one try, so a Volume that does not parse (e.g. "abc") also
        // skips a Channel in the same event.
        try {
            if (changes.containsKey("Volume")) {
                int volume = Integer.parseInt(changes.get("Volume"));
                // The event's TimeStamp, when present, is handed along with the volume.
                if (changes.containsKey("TimeStamp")) {
                    info.setCurrentVolume(volume, changes.get("TimeStamp"));
                } else {
                    info.setCurrentVolume(volume);
                }
            }
            if (changes.containsKey("Channel")) info.setChannel(Integer.parseInt(changes.get("Channel")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubscriptionPlayQueue(Map<String, String> changes) {
        DeviceItemMeidaInfo info = info(changes);
        // Only LoopMode is read from PlayQueue events; an event without it changes nothing.
        if (info == null || !changes.containsKey("LoopMode")) {
            return;
        }
        try {
            info.setPlayMode(Integer.parseInt(changes.get("LoopMode")));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left empty, as is the one-time GetMediaInfo result below.
     */
    @Override
    public void onLoopExeGetInfoExCallback(Map data) {
    }

    @Override
    public void onOnceGetMediaInfoCallback(Map data) {
    }

    private DeviceItemMeidaInfo info(Map<String, String> changes) {
        // Null when either the device item or the change map is missing, which each callback
        // checks before going on.
        return deviceItem == null || changes == null ? null : deviceItem.getDeviceInfoExtItem();
    }
}
