package com.zentalia.bonjour;

import static jp.co.solritec.quattro.AppHarness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.config.ZentaliaConfiguration;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;
import com.zentalia.bonjour.config.ZentaliaConfig;
import com.zentalia.bonjour.db.ZentaliaDatebase;
import com.zentalia.bonjour.manage.ServiceManager;
import com.zentalia.bonjour.manage.UartManager;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.bonjour.presenter.LPServiceCallback;
import com.zentalia.bonjour.presenter.LPServiceManager;
import com.zentalia.bonjour.presenter.UartPresenter;
import com.zentalia.bonjour.wifi.WifiReceiver;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDN;

import standin.speaker.BonjourArea;
import standin.speaker.StandInSpeaker;

/**
 * DNS-SD discovery of speakers: the browse started by the app's configuration, its bridge into the UPnP
 * device lists, background/foreground, the cache and the UART link. Stand-in speakers register "_zentalia._tcp" on
 * loopback; JmDNS needs about 4 s to announce a new speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class BonjourTest {

    /**
     * Written from discovery callbacks while await's condition reads it, so a copy-on-write list
     * is used.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private LPServiceManager manager;

    @After
    public void reset() {
        // Set only by tests that use callerManager; the SDK-path tests leave it null.
        if (manager != null) manager.stop();
        ZentaliaManager.getInstance().destroy();
        // An empty builder restores the default configuration, so the next test's startSdk does
        // not inherit Bonjour or UPnP settings.
        ZentaliaManager.getInstance().setZentaliaConfiguration(new ZentaliaConfiguration.Builder().build());
        // These flags are static fields and keep their values across tests in the same JVM.
        ZentaliaConfig.bServiceAddByConnectSetup = false;
        ZentaliaConfig.bResolveFromCache = false;
        ServiceManager.clear();
        AppHarness.reset();
    }

    /** Polls cond, letting the main looper's clock run (LPServiceManager posts removals 500 ms ahead). */
    private static void await(String what, long timeoutMs, BooleanSupplier cond) {
        AppHarness.waitUntil(what, timeoutMs, 100, cond);
    }

    private static DeviceItem listed(StandInSpeaker s) {
        // Returns null until an item with the speaker's UDN is in the device list, so conditions
        // compare the result with null.
        return WiimuUpnpDeviceManager.me().getDeviceItemByuuid(s.udn());
    }

    /** Starts the SDK as a caller does, after configure(). */
    private static void startSdk() {
        // The callback stays empty because these tests observe the device lists, not the SDK
        // callback.
        ZentaliaManager.getInstance().init(app(), new com.android.wiimu.service.LPServiceCallback() {
            @Override
            public void LPServiceAdd(DeviceItem item) {
            }

            @Override
            public void LPServiceRemove(DeviceItem item) {
            }
        });
    }

    private static void configure(boolean upnp) {
        ZentaliaManager.getInstance().setZentaliaConfiguration(
                new ZentaliaConfiguration.Builder().setUpnpService(upnp).setBonjourService(true).build());
    }

    /** Counts the M-SEARCHes sent to the SSDP group (on loopback) while it is open. */
    private static AtomicInteger countSearches() throws Exception {
        AtomicInteger searches = new AtomicInteger();
        InetAddress group = InetAddress.getByName("239.255.255.250");
        MulticastSocket socket = new MulticastSocket(1900);
        // Joins the SSDP multicast group on the loopback interface, where the app's searches go in
        // these tests.
        socket.joinGroup(new InetSocketAddress(group, 1900), NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress()));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            // The try-with-resources closes the socket when receive throws, which ends the loop.
            try (MulticastSocket s = socket) {
                while (true) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    s.receive(p);
                    // Counts only datagrams starting with M-SEARCH, so speakers' NOTIFY
                    // announcements on the same group are not counted.
                    if (new String(buf, 0, p.getLength()).startsWith("M-SEARCH")) searches.incrementAndGet();
                }
            } catch (Exception ended) {
                // test over
            }
        });
        // As a daemon, the thread, blocked in receive, does not keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        return searches;
    }

    private LPServiceManager callerManager() {
        return new LPServiceManager(app(), new LPServiceCallback() {
            @Override
            public void LPServiceAdd(ZentaLiaService s) {
                events.add("add " + s.getServiceName() + " " + s.getIp() + ":" + s.getPort() + " " + s.getUuid());
            }

            @Override
            public void LPServiceRemove(ZentaLiaService s) {
                events.add("remove " + s.getServiceName());
            }

            @Override
            public void LPServiceReady(ZentaLiaService s) {
                events.add("ready " + s.getServiceName());
            }

            @Override
            public void LPServiceUpdate(ZentaLiaService s) {
            }
        });
    }

    /** What Android 9+ broadcasts on a Wi-Fi change: the NetworkInfo, no WifiInfo. */
    private static void wifi(NetworkInfo.State state) {
        // DetailedState.valueOf(state.name()) works for CONNECTED and DISCONNECTED, which both
        // enums declare.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        // Runs the receivers the broadcast reached, such as the app's WifiReceiver, before the
        // caller continues.
        AppHarness.idle();
    }

    @Test
    public void speakerFoundAndLostThroughDnsSdWithUpnpSearchOff() throws Exception {
        // Counting starts before the SDK exists, so any search the app sends is counted.
        AtomicInteger searches = countSearches();
        configure(false);
        // its SSDP alive goes out before the app's UPnP service exists; with the search off only DNS-SD finds it
        StandInSpeaker s = AppHarness.speaker("127.0.0.2", "0123456789abcdef0123456789abcdef", "Piano");
        Thread.sleep(200);
        startSdk();
        // UPnP starts after the SDK is initialised, following startSdk's contract.
        AppHarness.startUpnp();

        await("listed through DNS-SD", 10000, () -> listed(s) != null);
        UDN udn = UDN.valueOf(s.udn());
        RemoteDevice device = ZentaliaManager.upnpservice.getRegistry().getRemoteDevice(udn);
        // the bridge's search response: LOCATION on the service's SRV port, uuid from the TXT record
        assertEquals(BonjourArea.PORT, device.getIdentity().getDescriptorURL().getPort());
        assertEquals("127.0.0.2", listed(s).getDevStatus().getIP());

        // Withdrawing the service sends its DNS-SD goodbye; the removal must reach both the device
        // list and the Cling registry.
        BonjourArea.withdraw(s);
        await("removed on service lost", 8000, () -> listed(s) == null);
        assertNull(ZentaliaManager.upnpservice.getRegistry().getRemoteDevice(udn));
        assertEquals("no UPnP search with setUpnpService(false)", 0, searches.get());
    }

    @Test
    public void foregroundKeepsSpeakersFoundAgainAndRemovesTheGoneOnes() throws Exception {
        configure(false);
        StandInSpeaker stays = AppHarness.speaker("127.0.0.3", "33333333333333333333333333333333", "Hall");
        StandInSpeaker goes = AppHarness.speaker("127.0.0.4", "44444444444444444444444444444444", "Den");
        Thread.sleep(200);
        startSdk();
        AppHarness.startUpnp();
        // setup() takes the activity to resumed, so the app has a foreground activity while both
        // speakers are found.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("both listed", 10000, () -> listed(stays) != null && listed(goes) != null);

        // Pausing and stopping the only activity puts the app in the background, where browsing
        // stops.
        activity.pause().stop();
        BonjourArea.withdraw(goes);
        // its goodbyes reach the daemon's cache while the browse is stopped: no serviceLost is delivered
        Thread.sleep(4500);
        // The gone speaker is still listed because the stopped browse never reported it lost.
        assertNotNull(listed(goes));

        // Restarting the activity brings the app back to the foreground; the two listed speakers
        // are then checked against what is found again.
        activity.start();
        await("the gone one removed by the 5 s compare", 8000, () -> listed(goes) == null);
        assertNotNull(listed(stays));
        activity.stop().destroy();
    }

    @Test
    public void cachedSpeakerIsAddedWithItsCachedAddress() throws Exception {
        StandInSpeaker s = AppHarness.speaker("127.0.0.5", "55555555555555555555555555555555", "Study");
        // With resolveFromCache on, a resolved service is saved to the database and reused on the
        // next discovery.
        ZentaliaConfig cache = new ZentaliaConfig.Builder().setResolveFromCache(true).build();
        manager = callerManager();
        manager.setLPServiceConfig(cache);
        manager.start("_zentalia._tcp");
        String added = "add Study 127.0.0.5:" + BonjourArea.PORT + " " + s.udn();
        await("resolved and saved", 10000, () -> events.contains(added));
        // Events and logs are cleared so the second run is judged only by what it produces itself.
        manager.stop();
        events.clear();
        ShadowLog.clear();

        // found again: the cached row is used instead of resolving
        manager = callerManager();
        manager.setLPServiceConfig(cache);
        manager.start("_zentalia._tcp");
        await("added from the cache", 5000, () -> !events.isEmpty());
        // Exactly one add, with the same address and UDN as the resolved one, and no second add
        // from a fresh resolve.
        assertEquals(List.of(added), events);
        // This log line is the only sign here that the cached row was used instead of a resolve.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("service from database: ")));
    }

    @Test
    public void connectModeAddsOnTheUartLinkEchoesItAndProbesOnForeground() throws Exception {
        StandInSpeaker s = AppHarness.speaker("127.0.0.6", "66666666666666666666666666666666", "Loft");
        manager = callerManager();
        // In connection mode a service is reported as added only after its UART link to the
        // speaker is up.
        manager.setLPServiceConfig(new ZentaliaConfig.Builder().setServiceByConnection(true).build());
        manager.start("_zentalia._tcp");
        await("added once the link is up", 10000, () -> events.contains("add Loft 127.0.0.6:" + BonjourArea.PORT + " " + s.udn()));
        await("heartbeat echoed", 3000, () -> BonjourArea.echoes(s).contains("heartbeat 1"));

        // Going to the background and back makes the manager probe each link; the closed link port
        // makes the probe fail.
        manager.runningBackGround();
        // the speaker still announces its service, but its link port no longer takes connections
        BonjourArea.closeLink(s);
        manager.runningForeGround();
        await("probe fails, removed", 3000, () -> events.contains("remove Loft"));
        // The removal also empties ServiceManager, not just the callback's view.
        assertTrue(ServiceManager.getAll().isEmpty());
    }

    @Test
    public void connectModeRemovesASpeakerWhoseLinkGoesQuietAfterTheHeartbeatTimeout() throws Exception {
        StandInSpeaker s = AppHarness.speaker("127.0.0.7", "77777777777777777777777777777777", "Attic");
        manager = callerManager();
        manager.setLPServiceConfig(new ZentaliaConfig.Builder().setServiceByConnection(true).build());
        manager.start("_zentalia._tcp");
        await("added once the link is up", 10000, () -> events.contains("add Attic 127.0.0.7:" + BonjourArea.PORT + " " + s.udn()));
        await("heartbeat echoed", 3000, () -> BonjourArea.echoes(s).contains("heartbeat 1"));

        // the speaker hangs: link open but silent, its mDNS no longer answers, no goodbye
        BonjourArea.quiet(s);
        // Taken when the speaker goes quiet, to show the removal waited at least the 15 s
        // heartbeat timeout.
        long quietAt = System.currentTimeMillis();
        // after > 15 s without data the link is closed and the address record reconfirmed; unanswered, it is flushed
        await("removed after the heartbeat timeout", 25000, () -> events.contains("remove Attic"));
        assertTrue(System.currentTimeMillis() - quietAt >= 15000);
        assertTrue(ServiceManager.getAll().isEmpty());
    }

    @Test
    public void cacheRowOfAKnownNameTakesANewUuid() {
        ZentaliaDatebase db = new ZentaliaDatebase(app());
        // One builder is reused for both rows, so both share the name "Porch" and differ only in
        // uuid, ip and port.
        ZentaLiaService.Builder b = new ZentaLiaService.Builder(0, 1, "Porch", "_zentalia._tcp.", "local.").time(new Date());
        db.save(b.uuid("old").ip("127.0.0.8").port(1).build());
        db.save(b.uuid("new").ip("127.0.0.9").port(2).build());
        // The lookup uses the builder's current state; the assertion shows the second save
        // replaced the first row.
        ZentaLiaService row = db.get(b.build());
        assertEquals("new 127.0.0.9:2", row.getUuid() + " " + row.getIp() + ":" + row.getPort());
    }

    @Test
    public void connectModeReportsReadyOnForegroundAndStopInTheBackgroundCleansUp() throws Exception {
        StandInSpeaker s = AppHarness.speaker("127.0.0.8", "88888888888888888888888888888888", "Porch");
        manager = callerManager();
        manager.setLPServiceConfig(new ZentaliaConfig.Builder().setServiceByConnection(true).build());
        manager.start("_zentalia._tcp");
        await("added once the link is up", 10000, () -> events.contains("add Porch 127.0.0.8:" + BonjourArea.PORT + " " + s.udn()));

        manager.runningBackGround();
        // This time the link is still open, so the foreground probe succeeds and reports ready
        // instead of remove.
        manager.runningForeGround();
        await("probe succeeds, ready", 3000, () -> events.contains("ready Porch"));

        // stopped while browsing is halted in the background
        manager.runningBackGround();
        // Stopping while browsing is halted must still empty ServiceManager and unregister the
        // WifiReceiver.
        manager.stop();
        assertTrue(ServiceManager.getAll().isEmpty());
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().noneMatch(r -> r.broadcastReceiver instanceof WifiReceiver));
    }

    @Test
    public void uartLinkTakesACommandWhileWaitingAndEndsWhenTheSpeakerCloses() throws Exception {
        StandInSpeaker s = AppHarness.speaker("127.0.0.9", "99999999999999999999999999999999", "Nook");
        manager = callerManager();
        manager.setLPServiceConfig(new ZentaliaConfig.Builder().setServiceByConnection(true).build());
        manager.start("_zentalia._tcp");
        await("added once the link is up", 10000, () -> events.contains("add Nook 127.0.0.9:" + BonjourArea.PORT + " " + s.udn()));
        // UartManager keys the link by the service name, here "Nook".
        UartPresenter link = UartManager.get("Nook");

        // no heartbeats: the link's select waits its full 2 s; the second command comes while it waits
        BonjourArea.quiet(s);
        link.sendCommand("first");
        // Gives the link loop time to enter its 2 s wait before the second command.
        Thread.sleep(300);
        long start = System.currentTimeMillis();
        link.sendCommand("second");
        // Under 500 ms means sendCommand did not block behind the link's select.
        assertTrue(System.currentTimeMillis() - start < 500);

        // the speaker closes the link: the app's side is closed too and its loop ends
        BonjourArea.closeLink(s);
        // Passes when no live thread has UartPresenter.initClient on its stack, that is, when the
        // link loop has returned.
        await("link loop ended", 3000, () -> Thread.getAllStackTraces().values().stream().noneMatch(st -> Arrays.stream(st)
                .anyMatch(f -> f.getClassName().endsWith("UartPresenter") && f.getMethodName().equals("initClient"))));
    }

    @Test
    public void browsingStartsAgainWhenWifiComesBack() throws Exception {
        manager = callerManager();
        // No config is set, so the manager runs with its defaults.
        manager.start("_zentalia._tcp");
        wifi(NetworkInfo.State.DISCONNECTED);
        // The speaker registers while Wi-Fi is reported down, so only a browse restarted after
        // CONNECTED can find it.
        StandInSpeaker s = AppHarness.speaker("127.0.0.10", "10101010101010101010101010101010", "Bay");
        wifi(NetworkInfo.State.CONNECTED);
        await("found after Wi-Fi came back", 10000, () -> events.contains("add Bay 127.0.0.10:" + BonjourArea.PORT + " " + s.udn()));
    }
}
