package com.android.wiimu.upnp;

import static com.android.wiimu.upnp.Actions.didl;
import static com.android.wiimu.upnp.Actions.ok;
import static jp.co.solritec.quattro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemMeidaInfo;
import com.android.wiimu.service.ClientDlnaServiceProviderPool;
import com.android.wiimu.upnp.impl.WiimuUpnpActionCaller;

import java.util.Collections;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.model.meta.Device;

import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;
import standin.speaker.UpnpArea;

/**
 * The per-speaker monitor the app starts for a found speaker (DlnaServiceProvider with the app's
 * ClientDlnaServiceProvider): GENA events and the 5 s GetInfoEx poll keep the item's media info and status with
 * the speaker, and lost or refused subscriptions are retried as the code says.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerMonitorTest {

    private StandInSpeaker s;
    private UpnpArea a;
    private DeviceItem item;
    private DeviceItemMeidaInfo info;

    @Before
    public void start() {
        AppHarness.startUpnp();
        s = Speakers.create("127.0.0.2", "0123456789abcdef0123456789abcdef", "Piano");
        // This keeps a later poll from overwriting the channel that events set.
        s.status.put("upnp_version", "1001"); // polls set the channel only once: later changes come by event
        s.status.put("VersionUpdate", "1");
        a = UpnpArea.of(s);
        AppHarness.start(s);
        item = AppHarness.awaitDevice(s, 8000);
        // Later checks read this same object, so the monitor must update it in place.
        info = item.getDeviceInfoExtItem();
        waitUntil("app's provider", 3000, () -> ClientDlnaServiceProviderPool.me().getDlanHelper(s.udn()) != null);
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    private int count(String action) {
        return Collections.frequency(a.calls, action);
    }

    @Test
    public void eventsAndPollingKeepTheItemWithTheSpeaker() {
        // This makes the speaker's status include the new firmware version.
        s.status.put("NewVer", "4.3.0"); // the speaker learnt of new firmware: VerUpdateFlag 1 asks for its status
        StandInSpeaker slave = Speakers.create("127.0.0.3", "fedcba9876543210fedcba9876543210", "Kitchen");
        s.slaves.add(slave);
        slave.master = s;
        try {
            waitUntil("GetInfoEx polled again", 7000, () -> count("AVTransport#GetInfoEx") >= 3);
            waitUntil("slave in the polled info", 2000, () -> info.getSlaveList().contains("Kitchen"));
        } finally {
            slave.stop();
        }
        waitUntil("status refreshed by getStatusEx", 2000, () -> "4.3.0".equals(item.getDevStatus().getNewVer()));
        assertTrue(s.received.contains("getStatusEx"));
        // With the new firmware version in the status, the polled info reports VerUpdateFlag 1.
        assertEquals(1, info.getVerUpdateFlag());
        // Polling does not repeat GetMediaInfo; it is asked once.
        assertEquals(1, count("AVTransport#GetMediaInfo"));

        // the speaker's own changes (its buttons, another app) arrive as LastChange events
        a.uri = "http://127.0.0.1/a.mp3";
        a.metadata = didl("Song A", "Ann", "0:03:00");
        a.transportState = "PLAYING";
        a.channel = 1;
        a.loopMode = 2;
        a.changed();
        waitUntil("AVTransport event", 3000, () -> "PLAYING".equals(info.getPlayStatus())
                && "http://127.0.0.1/a.mp3".equals(info.getTrackURI()) && info.getTotalTime() == 180);
        waitUntil("RenderingControl event", 3000, () -> info.getChannel() == 1);
        waitUntil("PlayQueue event", 3000, () -> info.getPlayMode() == 2);

        Device d = Actions.renderer(s);
        ok(cb -> WiimuUpnpActionCaller.getRenderingControlHelper().setVolume(55, d, cb));
        waitUntil("volume event", 3000, () -> info.getCurrentVolume() == 55);
        // The timestamp reported in info is taken from the speaker's volume change.
        assertEquals(String.valueOf(a.volumeStamp), info.getTimeStamp());
    }

    @Test
    public void stoppedProviderPollsAgainWhenExecutedAgain() {
        DlnaServiceProvider p = DlnaServiceProviderPool.me().getDlanHelper(s.udn());
        p.stop();
        int before = count("AVTransport#GetInfoEx");
        // Executing the same stopped provider again must start a new poll timer.
        p.execute(p.wiimuUpnpServiceProvider);
        waitUntil("polled by the new timer", 7000, () -> count("AVTransport#GetInfoEx") >= before + 3);
    }

    @Test
    public void lostAndRefusedSubscriptionsAreRetriedAsWritten() throws Exception {
        a.channel = 2;
        a.changed();
        waitUntil("subscribed", 3000, () -> info.getChannel() == 2);

        // the speaker forgets its subscribers and refuses RenderingControl: the next poll (SubNum 0) subscribes all
        // again, RenderingControl is tried 5 times in all, and SubNum 2 ends it
        int avt = Collections.frequency(a.subscribes, "AVTransport");
        int rc = Collections.frequency(a.subscribes, "RenderingControl");
        int pq = Collections.frequency(a.subscribes, "PlayQueue");
        a.refuseSubscriptions.add("RenderingControl");
        a.dropSubscriptions();
        waitUntil("RenderingControl retried", 7000, () -> Collections.frequency(a.subscribes, "RenderingControl") == rc + 5);
        // The pause gives any further retry time to show, so the counts below prove that retrying
        // stopped.
        Thread.sleep(500);
        assertEquals(rc + 5, Collections.frequency(a.subscribes, "RenderingControl"));
        // AVTransport and PlayQueue were accepted, so each was subscribed only once more.
        assertEquals(avt + 1, Collections.frequency(a.subscribes, "AVTransport"));
        assertEquals(pq + 1, Collections.frequency(a.subscribes, "PlayQueue"));

        // a refused PlayQueue subscription is not retried; RenderingControl events come again
        a.refuseSubscriptions.clear();
        a.refuseSubscriptions.add("PlayQueue");
        a.dropSubscriptions();
        // RenderingControl is accepted now and is subscribed exactly once more.
        waitUntil("subscribed again", 7000, () -> Collections.frequency(a.subscribes, "RenderingControl") == rc + 6);
        Thread.sleep(500);
        // PlayQueue was refused this time, yet it was tried only once.
        assertEquals(pq + 2, Collections.frequency(a.subscribes, "PlayQueue"));
        assertEquals(avt + 2, Collections.frequency(a.subscribes, "AVTransport"));
        a.channel = 0;
        a.changed();
        waitUntil("RenderingControl event", 3000, () -> info.getChannel() == 0);
    }
}
