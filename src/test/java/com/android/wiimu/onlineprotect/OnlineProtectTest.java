package com.android.wiimu.onlineprotect;

import static jp.co.solritec.quattro.AppHarness.app;
import static jp.co.solritec.quattro.AppHarness.awaitDevice;
import static jp.co.solritec.quattro.AppHarness.speaker;
import static jp.co.solritec.quattro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.onlineprotect.utils.IPScanUtils;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.speaker.OnlineArea;
import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;
import standin.speaker.UpnpArea;

/**
 * Online protection from the app's start: the keep-alive holds a speaker that still answers pings past
 * its max-age, and speakers seen before on this Wi-Fi (the per-SSID history file) that the search does not find
 * are put back through the UPnP library's Router.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineProtectTest {

    @Before
    public void startUpnp() {
        // the maps are the process's; a previous test's service may have been destroyed before its removals ran
        OnlineDevcieManager.onlineDevMap.clear();
        IPScanUtils.ssdpScanMap.clear();
        AppHarness.foreground(true);
        AppHarness.startUpnp();
    }

    @After
    public void reset() {
        AppHarness.reset();
        // The per-SSID history files outlive the app, so each test removes both.
        history("Home").delete();
        history("Away").delete();
    }

    private static boolean listed(StandInSpeaker s) {
        return WiimuUpnpDeviceManager.me().getDeviceItemByuuid(s.udn()) != null;
    }

    private static void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is 1 s over the wait, so the wait never fails itself.
        waitUntil(ms + " ms", ms + 1000, () -> System.currentTimeMillis() >= end);
    }

    private static StandInSpeaker silentSpeaker(String ip, String uuid, String name) {
        StandInSpeaker s = Speakers.create(ip, uuid, name);
        UpnpArea.of(s).silent = true; // no alive, no search answers; still pings and HTTP
        return AppHarness.start(s);
    }

    /** What Android reports of the phone's Wi-Fi: its SSID and its address. */
    private static void wifi(String ssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static File history(String ssid) {
        // The folder is made first so the history file can be written.
        new File(IPScanUtils.IP_SCAN_FILE_DIR).mkdirs();
        return new File(IPScanUtils.IP_SCAN_FILE_DIR, ssid);
    }

    private static String read(File f) {
        try {
            return Files.readString(f.toPath());
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as "".
            return "";
        }
    }

    @Test
    public void keepAliveHoldsSpeakerAnsweringPingsPastMaxAgeAndDropsOneGoneFromTheNetwork() {
        StandInSpeaker quiet = Speakers.create("127.0.0.2", "0123456789abcdef0123456789abcdef", "Piano");
        StandInSpeaker gone = Speakers.create("127.0.0.3", "11111111111111111111111111111111", "Hall");
        // A 7 s max-age, so the keep-alive has to decide within the test.
        UpnpArea.of(quiet).maxAge = 7;
        UpnpArea.of(gone).maxAge = 7;
        AppHarness.start(quiet);
        AppHarness.start(gone);
        awaitDevice(quiet, 8000);
        awaitDevice(gone, 8000);

        UpnpArea.of(quiet).silent = true; // no search answers from now on, pings still answered
        OnlineArea.leave(gone); // answers nothing
        long since = System.currentTimeMillis();

        // The speaker gone from the network must be dropped within 12 s.
        waitUntil("the speaker gone from the network dropped", 12000, () -> !listed(gone));
        waitFor(since + 10000 - System.currentTimeMillis()); // well past the 7 s max-age of the last search answer
        assertTrue(listed(quiet));
    }

    @Test
    public void speakerSeenBeforeOnThisWifiIsPutBackOnlyWithinThePhonesSubnet() throws Exception {
        StandInSpeaker found = speaker("127.0.0.2", "0123456789abcdef0123456789abcdef", "Piano");
        StandInSpeaker seen = silentSpeaker("127.0.0.6", "22222222222222222222222222222222", "Hall");
        StandInSpeaker elsewhere = silentSpeaker("127.0.0.7", "33333333333333333333333333333333", "Den");
        // History line format: ip@udn@, ended by CRLF.
        String seenLine = "127.0.0.6@" + seen.udn() + "@";
        Files.writeString(history("Home").toPath(), seenLine + "\r\n");
        // The history of another SSID, never used while on Home.
        Files.writeString(history("Away").toPath(), "127.0.0.7@" + elsewhere.udn() + "@\r\n");
        awaitDevice(found, 8000);

        // the history is of another network with the same SSID: the scan gives up, the file stays as it is
        wifi("Home", "127.0.1.20");
        waitFor(11000); // longer than the scan's 10 s period
        assertFalse(listed(seen));
        assertEquals(seenLine + "\r\n", read(history("Home")));

        // Same SSID, and now the phone shares the speakers' subnet.
        wifi("Home", "127.0.0.20");
        DeviceItem item = awaitDevice(seen, 12000);
        assertEquals("127.0.0.6", item.getDevStatus().getIP());
        // A speaker that is put back is asked for its device info over UPnP.
        assertTrue(UpnpArea.of(seen).calls.contains("RenderingControl#GetControlDeviceInfo"));
        assertFalse(listed(elsewhere));
        // rewritten: the speaker put back, then those online now (found by the search)
        waitUntil("history rewritten", 2000, () -> read(history("Home")).contains("127.0.0.2@" + found.udn() + "@"));
        // The put-back speaker's line stays first.
        assertTrue(read(history("Home")).startsWith(seenLine + "\r\n"));
    }
}
