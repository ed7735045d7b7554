package com.android.wiimu.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static jp.co.solritec.quattro.AppHarness.app;
import static jp.co.solritec.quattro.AppHarness.awaitDevice;
import static jp.co.solritec.quattro.AppHarness.speaker;
import static jp.co.solritec.quattro.AppHarness.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.service.ClientDlnaServiceProviderPool;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.co.solritec.quattro.AlexaDeviceManager;
import jp.co.solritec.quattro.AppHarness;
import jp.co.solritec.quattro.WAApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;
import standin.speaker.UpnpArea;

/**
 * Speaker discovery from the app's start: found, grouped, gone, Wi-Fi reconnect, and the retried
 * GetControlDeviceInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * The speaker uuid, also used as the key for AlexaDeviceManager lookups.
     */
    private static final String PIANO = "0123456789abcdef0123456789abcdef";

    @Before
    public void startUpnp() {
        AppHarness.startUpnp();
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    private static int logged(String text) {
        // Counts log messages that begin with text. Tests compare the count to an exact number, so
        // a duplicate "device added" or "device removed" line fails them.
        return (int) ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith(text)).count();
    }

    @Test
    public void searchFindsSpeakerAsMasterWithItsStatus() {
        StandInSpeaker s = speaker("127.0.0.2", PIANO, "Piano");
        DeviceItem item = awaitDevice(s, 8000);
        // The item can appear before the app's DlnaServiceProvider for it is started, so the
        // provider is waited for separately.
        waitUntil("provider started", 3000, () -> ClientDlnaServiceProviderPool.me().getDlanHelper(s.udn()) != null);

        // A speaker with no master of its own is listed as "master" and heads the master list
        // checked below.
        assertEquals("master", item.getPendSlave());
        assertEquals(PIANO, item.getDevStatus().getUuid());
        assertEquals("127.0.0.2", item.getDevStatus().getIP());
        assertEquals("Piano", item.getDevStatus().getDeviceName());
        assertTrue(UpnpArea.of(s).calls.contains("RenderingControl#GetControlDeviceInfo"));
        assertSame(item, WiimuUpnpDeviceManager.me().getMasterUpnpDeviceItems().get(0));
        // ClientUpnpBrowseRegistryListener logs this line, then hands the item to the app's LPServiceAdd
        assertEquals(1, logged("device added:Piano"));
        // The found speaker's uuid and IP also reach the app's AlexaDeviceManager.
        assertTrue(AlexaDeviceManager.getInstance().isPianoConnectedToWiFi(PIANO));
        assertEquals("127.0.0.2", AlexaDeviceManager.getInstance().ipWithUUIDIfExists(PIANO));
    }

    @Test
    public void groupedSlaveIsListedUnderItsOwnUuid() {
        StandInSpeaker slave = Speakers.create("127.0.0.3", "fedcba9876543210fedcba9876543210", "Kitchen");
        StandInSpeaker master = Speakers.create("127.0.0.2", PIANO, "Piano");
        master.slaves.add(slave);
        // The link is set both ways before the master starts, so its first status already lists
        // the slave.
        slave.master = master;
        AppHarness.start(master);
        try {
            awaitDevice(master, 8000);
            // The slave is listed through its master's status and is not discovered by its own
            // search reply, so it can appear later than the master.
            waitUntil("slave listed", 3000,
                    () -> WiimuUpnpDeviceManager.me().getDeviceItemByuuid(slave.udn()) != null);
            DeviceItem item = WiimuUpnpDeviceManager.me().getDeviceItemByuuid(slave.udn());
            assertEquals("slave", item.getPendSlave());
            assertEquals("127.0.0.3", item.getDevStatus().getIP());
            assertEquals(master.udn(), item.getDevStatus().getRouter());
            // An empty uuid finds nothing, rather than matching an item with no uuid.
            assertNull(WiimuUpnpDeviceManager.me().getDeviceItemByuuid(""));
            // An item whose router is null is added, so that getSlaveDeviceItems is shown to skip
            // it. The result must then hold exactly the real slave.
            DeviceItem noRouter = new DeviceItem();
            noRouter.setUpnp_uuid("uuid:no-router");
            noRouter.getDevStatus().setRouter(null);
            WiimuUpnpDeviceManager.me().addDeviceItem(noRouter);
            assertEquals(List.of(item), WiimuUpnpDeviceManager.me().getSlaveDeviceItems(master.udn()));
        } finally {
            // The slave is stopped in finally, so it does not outlive a failed assertion.
            slave.stop();
        }
    }

    @Test
    public void speakerGoneByByebyeExpiryOrRequestIsRemoved() {
        AppHarness.foreground(false); // in the foreground, the keep-alive would hold a silent speaker past max-age
        StandInSpeaker a = speaker("127.0.0.2", PIANO, "Piano");
        StandInSpeaker b = Speakers.create("127.0.0.3", "11111111111111111111111111111111", "Hall");
        // A 3 s max-age lets expiry remove the speaker well inside the 8 s wait below.
        UpnpArea.of(b).maxAge = 3;
        AppHarness.start(b);
        StandInSpeaker c = speaker("127.0.0.4", "22222222222222222222222222222222", "Den");
        awaitDevice(a, 8000);
        awaitDevice(b, 8000);
        awaitDevice(c, 8000);

        a.stop();
        // Stopping a speaker sends byebye, which removes it within a few seconds.
        waitUntil("byebye removes", 3000, () -> WiimuUpnpDeviceManager.me().getDeviceItemByuuid(a.udn()) == null);
        assertEquals(1, logged("device removed:Piano"));

        // A silent speaker stops announcing itself, so only its max-age can remove it.
        UpnpArea.of(b).silent = true;
        waitUntil("max-age expiry removes", 8000, () -> WiimuUpnpDeviceManager.me().getDeviceItemByuuid(b.udn()) == null);
        assertEquals(1, logged("device removed:Hall"));

        // A direct removal through the browse listener takes effect before it returns, so the
        // checks follow with no wait. It also removes the speaker's DlnaServiceProvider.
        ZentaliaManager.getInstance().getWiimuUpnpBrowseListener().deviceRemove(c.udn());
        assertNull(WiimuUpnpDeviceManager.me().getDeviceItemByuuid(c.udn()));
        assertNull(ClientDlnaServiceProviderPool.me().getDlanHelper(c.udn()));
        assertEquals(1, logged("device removed:Den"));
    }

    @Test
    public void wifiReconnectAndResearchPurgeThenFindAgain() {
        StandInSpeaker s = speaker("127.0.0.2", PIANO, "Piano");
        DeviceItem first = awaitDevice(s, 8000);

        AppHarness.wifiConnected();
        // A Wi-Fi reconnect purges known devices; the speaker is then found again as a new
        // DeviceItem.
        waitUntil("purged on reconnect", 3000, () -> logged("device removed:Piano") == 1);
        DeviceItem second = awaitDevice(s, 8000);
        assertTrue(first != second);

        ZentaliaManager.getInstance().researchUpnpDevices();
        // The removal count is cumulative across the test, so the second purge brings it to 2.
        waitUntil("purged by researchUpnpDevices", 3000, () -> logged("device removed:Piano") == 2);
        awaitDevice(s, 8000);
    }

    @Test
    public void connectivityChangeOnAPhoneWithoutWifiIsIgnored() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no Wi-Fi network info, the connectivity broadcast must be handled without an
        // exception while the looper runs.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHarness.idle();
    }

    @Test
    public void stoppedSearchLetsGoOfTheUnboundService() {
        shadowOf(app()).setUnbindServiceCallsOnServiceDisconnected(false); // as Android: unbinding calls nothing back
        // The registry is taken before stopUpnpSearch, because the template's service is gone
        // afterwards.
        Registry registry = ZentaliaManager.upnpservice.getRegistry();
        ZentaliaManager.getInstance().getWiimuUpnpTemplate().stopUpnpSearch();
        AtomicBoolean added = new AtomicBoolean();
        registry.addListener(new DefaultRegistryListener() {
            @Override
            public void remoteDeviceAdded(Registry r, RemoteDevice device) {
                added.set(true); // listeners run in order: the app's, if still there, has run
            }
        });
        StandInSpeaker s = speaker("127.0.0.2", PIANO, "Piano");
        waitUntil("the service's registry adds it", 8000, added::get);
        // No renderer is recorded, showing that the app's registry listener went with the unbound
        // service.
        assertNull(DlnaPlayerData.me().getMediaRenderByuuid(s.udn()));
        assertNull(ZentaliaManager.getInstance().getWiimuUpnpTemplate().getUpnpService());
    }

    @Test
    public void destroyEndsThePeriodicSearchAndInitStartsItAgain() {
        StandInSpeaker s = speaker("127.0.0.2", PIANO, "Piano");
        awaitDevice(s, 8000);
        ZentaliaManager.getInstance().destroy();
        ZentaliaManager.getInstance().researchUpnpDevices(); // forgotten: only a search finds it again
        // researchUpnpDevices purges the known devices even after destroy.
        waitUntil("purged", 3000, () -> WiimuUpnpDeviceManager.me().getDeviceItemByuuid(s.udn()) == null);
        long end = System.currentTimeMillis() + 5000;
        // Waits about 5 s of real time; the speaker must stay unlisted over this span.
        waitUntil("over a search period", 6000, () -> System.currentTimeMillis() >= end);
        assertNull(WiimuUpnpDeviceManager.me().getDeviceItemByuuid(s.udn()));

        // init restarts the search, and the speaker is found again.
        ZentaliaManager.getInstance().init(app(), (WAApplication) app());
        awaitDevice(s, 8000);
    }

    @Test
    public void failingControlDeviceInfoIsRetriedThenDeviceDropped() {
        StandInSpeaker s = speaker("127.0.0.2", PIANO, "Piano");
        AtomicInteger asked = new AtomicInteger();
        // Every GetControlDeviceInfo request fails with UPnP fault 501, and each request is
        // counted.
        UpnpArea.of(s).actions.put("RenderingControl#GetControlDeviceInfo", in -> {
            asked.incrementAndGet();
            throw new UpnpArea.Fault(501, "Action Failed");
        });
        AtomicInteger askedWhenDropped = new AtomicInteger();
        Registry registry = ZentaliaManager.upnpservice.getRegistry();
        registry.addListener(new DefaultRegistryListener() {
            @Override
            public void remoteDeviceRemoved(Registry r, RemoteDevice device) {
                // compareAndSet keeps the count from the first removal of this speaker only; later
                // events or other devices leave it unchanged.
                if (device.getIdentity().getUdn().toString().equals(s.udn())) askedWhenDropped.compareAndSet(0, asked.get());
            }
        });

        waitUntil("dropped after the last try", 25000, () -> askedWhenDropped.get() > 0);
        // Seven requests in all are made before the device is dropped, and none come after the
        // drop.
        assertEquals(7, askedWhenDropped.get());
        assertNull(WiimuUpnpDeviceManager.me().getDeviceItemByuuid(s.udn()));
    }
}
