package com.android.wiimu.softlink.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.softlink.modle.ApScanItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.speaker.SoftApArea;
import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;

/**
 * Wi-Fi setup through the speaker's own access point, as the piano app calls SoftlinkPresenter; the
 * phone's Wi-Fi is played by Robolectric's WifiManager shadow. The soft-AP package is instrumented so that its
 * System.currentTimeMillis() is the looper clock: the 30 s and 2 min timeouts then run by advancing that clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.wiimu.softlink")
public class SoftlinkSetupTest {

    /**
     * A CopyOnWriteArrayList, so callbacks appended from whichever thread runs them can be read by
     * the polling in await. Tests read heard in order, as heard.get(0) or by comparing the whole
     * list.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback leaves either a fixed string naming itself or the DeviceItem it was given, so
     * a test can tell which outcome came with one look at heard.
     */
    private final SoftlinkPresenter.IWiFiListener wifi = new SoftlinkPresenter.IWiFiListener() {
        public void wifiError() { heard.add("wifiError"); }
        public void timeout() { heard.add("timeout"); }
        public void wifiCorrect(DeviceItem item) { heard.add(item); }
    };
    private final SoftlinkPresenter.IConnectListener connect = new SoftlinkPresenter.IConnectListener() {
        public void connectFailure() { heard.add("connectFailure"); }
        public void connectSuccess(DeviceItem item) { heard.add(item); }
        public void connectTimeout() { heard.add("connectTimeout"); }
    };

    @Before
    public void startUpnp() {
        AppHarness.startUpnp();
        // The prefix list is set again before every test, because
        // anotherNetworkIsAnErrorAndNoSpeakerTimesOut clears it with setSSID(null).
        SoftlinkPresenter.setSSID(new String[]{"Piano_"});
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    /** The phone joined to a network: its SSID, BSSID and the DHCP server's address. */
    private static void phoneOn(String ssid, String bssid, int dhcpServerLastOctet) {
        WifiManager wm = (WifiManager) AppHarness.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wm).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 127 | dhcpServerLastOctet << 24; // 127.0.0.n, first octet in the low byte
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** A speaker in setup mode (on no router) whose own access point is Piano_1A2B, seeing two networks. */
    private static StandInSpeaker setupSpeaker() {
        // The IP matches the DHCP server octet that onSpeakersAccessPoint passes, so the presenter
        // can find this speaker at the phone's gateway.
        StandInSpeaker s = Speakers.create("127.0.0.2", "0123456789abcdef0123456789abcdef", "Piano");
        s.status.put("ssid", "Piano_1A2B");
        // netstat "0" keeps the speaker off any router. connectAp's success in
        // findsTheSpeakerListsItsNetworksAndJoinsOne is then seen as this value changing to 2.
        s.status.put("netstat", "0");
        SoftApArea.state(s).aps.add(new SoftApArea.Ap("Home", 6, "secret99", -40));
        SoftApArea.state(s).aps.add(new SoftApArea.Ap("Cafe", 11, "", -70));
        // Both networks are in the area before the speaker starts, so the first AP list already
        // holds them.
        return AppHarness.start(s);
    }

    private void await(String what, long timeoutMs, long clockStepMs) {
        AppHarness.waitUntil(what, timeoutMs, clockStepMs, () -> !heard.isEmpty());
    }

    private DeviceItem onSpeakersAccessPoint(StandInSpeaker s) {
        // The speaker must already be found over UPnP before isZentaLia runs. Otherwise the check
        // would not find it and would only end in a timeout.
        AppHarness.awaitDevice(s, 8000);
        phoneOn("\"Piano_1A2B\"", "02:11:22:33:44:55", 2);
        SoftlinkPresenter.isZentaLia(AppHarness.app(), wifi);
        await("wifiCorrect", 5000, 0);
        // Removing the item empties heard, so the caller's next await waits for a fresh callback
        // rather than returning at once.
        DeviceItem item = (DeviceItem) heard.remove(0);
        // The presenter keeps the found item as static state; later connectAp calls in the tests
        // rely on it.
        assertSame(item, SoftlinkPresenter.getDeviceItem());
        assertEquals("127.0.0.2", item.getDevStatus().getIP());
        return item;
    }

    @Test
    public void findsTheSpeakerListsItsNetworksAndJoinsOne() {
        StandInSpeaker s = setupSpeaker();
        DeviceItem item = onSpeakersAccessPoint(s);

        List<List<ApScanItem>> lists = new CopyOnWriteArrayList<>();
        SoftlinkPresenter.IAplistListener apList = new SoftlinkPresenter.IAplistListener() {
            public void onFailed(Exception e) { heard.add(e); }
            public void onSuccess(List<ApScanItem> list) { lists.add(list); heard.add(list); }
        };
        SoftlinkPresenter.getApList(apList);
        await("ap list", 3000, 0);
        ApScanItem home = lists.get(0).get(0);
        assertEquals(2, lists.get(0).size());
        // The speaker-side entries carry no auth or encryption fields. The password-protected Home
        // is reported as WPA2PSK/AES, and the open Cafe as NONE.
        assertEquals("Home|6|WPA2PSK|AES", home.SSID + "|" + home.Channel + "|" + home.Auth + "|" + home.Encry);
        assertEquals("Cafe|NONE", lists.get(0).get(1).SSID + "|" + lists.get(0).get(1).Encry);
        // a reply cut off inside the last item: the items before it
        Function<String, String> full = s.commands.get("wlanGetApListEx");
        // Cuts the reply just before the second network's name, so the reply ends partway through
        // its item.
        s.commands.put("wlanGetApListEx", c -> full.apply(c).substring(0, full.apply(c).indexOf("Cafe")));
        heard.clear();
        SoftlinkPresenter.getApList(apList);
        await("cut ap list", 3000, 0);
        assertEquals(1, lists.get(1).size());
        assertEquals("Home", lists.get(1).get(0).SSID);

        heard.clear();
        // home comes from the parsed AP list, so its channel, auth and encryption fields go into
        // the connect command unchanged.
        SoftlinkPresenter.connectAp("secret99", home, connect);
        await("connectSuccess", 10000, 0);
        assertTrue(s.received.contains(
                "wlanConnectApEx:ssid=Home:ch=6:auth=WPA2PSK:encry=AES:pwd=7365637265743939:chext=1"));
        DeviceItem back = (DeviceItem) heard.get(0);
        assertEquals(item.getUpnp_uuid(), back.getUpnp_uuid());
        // netstat 2 on the returned item shows the speaker now reports itself on the router.
        assertEquals(2, back.getDevStatus().getNetstat());
    }

    @Test
    public void anotherNetworkIsAnErrorAndNoSpeakerTimesOut() {
        phoneOn("\"HomeNet\"", "00:22:6c:00:00:01", 1);
        // The SSID "HomeNet" has no "Piano_" prefix, so the error is reported at once. No await is
        // needed.
        SoftlinkPresenter.isZentaLia(AppHarness.app(), wifi);
        assertEquals(List.of("wifiError"), heard);
        assertNull(SoftlinkPresenter.getDeviceItem());

        // without an SSID list the BSSID prefix decides: not the speaker maker's
        SoftlinkPresenter.setSSID(null);
        heard.clear();
        phoneOn("\"Piano_1A2B\"", "02:11:22:33:44:55", 2);
        SoftlinkPresenter.isZentaLia(AppHarness.app(), wifi);
        // Even with the speaker's SSID, a non-maker BSSID is rejected once the prefix list is
        // gone.
        assertEquals(List.of("wifiError"), heard);

        // the maker's BSSID, but no such speaker is found within 30 s
        heard.clear();
        phoneOn("\"Piano_1A2B\"", "0:22:6c:00:00:01", 2);
        SoftlinkPresenter.isZentaLia(AppHarness.app(), wifi);
        // The 2000 ms clock step moves the looper clock forward while waiting, so the presenter's
        // 30 s search limit passes within the 8 s real limit.
        await("timeout", 8000, 2000);
        assertEquals("timeout", heard.get(0));
        assertNull(SoftlinkPresenter.getDeviceItem());
    }

    @Test
    public void wrongPasswordTimesOutAndUnreachableSpeakerFails() {
        StandInSpeaker s = setupSpeaker();
        onSpeakersAccessPoint(s);
        ApScanItem home = new ApScanItem();
        home.SSID = "Home";
        home.Channel = "6";
        home.Auth = "WPA2PSK";
        home.Encry = "AES";

        SoftlinkPresenter.connectAp("secret00", home, connect);
        // the speaker stays off the router; the 2 min of the code's wait on the looper clock
        await("connectTimeout", 10000, 10000);
        assertEquals("connectTimeout", heard.get(0));
        assertEquals("0", s.status.get("netstat"));

        // With the speaker stopped, the connect request cannot reach it. The presenter then
        // reports connectFailure rather than waiting out the timeout.
        s.stop();
        heard.clear();
        SoftlinkPresenter.connectAp("secret99", home, connect);
        await("connectFailure", 5000, 0);
        assertEquals(List.of("connectFailure"), heard);
    }
}
