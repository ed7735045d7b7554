package com.android.wiimu.upnp.impl;

import static com.android.wiimu.upnp.Actions.didl;
import static com.android.wiimu.upnp.Actions.fails;
import static com.android.wiimu.upnp.Actions.ok;
import static com.android.wiimu.upnp.Actions.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.wiimu.model.WiimuBoxChannel;
import com.android.wiimu.model.cling_callback.renderingcontrol.alarm.AlarmInfo;
import com.android.wiimu.model.cling_callback.renderingcontrol.alarm.AlarmQueueContextUtils;
import com.android.wiimu.model.pda.LWAAccountParam;
import com.android.wiimu.model.pda.WiimuIOTAccountParam;
import com.android.wiimu.model.pda.WiimuPDADeviceParam;
import com.android.wiimu.upnp.Actions;
import com.android.wiimu.upnp.IWiimuAVTransport;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.IWiimuRenderingControl;
import com.android.wiimu.utils.GsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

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
 * Transport, reads, cloud credentials, volume, multiroom and alarms, each called as the SDK's callers do
 * (WiimuUpnpActionCaller's helpers with the renderer from DlnaPlayerData), against a stand-in speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerControlTest {

    /**
     * The durations matter later: getInfoEx reports 0:03:00 as TrackDuration, and that 3:00 length
     * is what makes a 3600 s seek fail.
     */
    private static final String SONG_A = didl("Song A", "Ann", "0:03:00");
    private static final String SONG_B = didl("Song B", "Bob", "0:04:00");

    /**
     * s is the speaker, a is the view of its UPnP state that the assertions read, and d is the
     * renderer passed to every helper call; all three are replaced in start.
     */
    private StandInSpeaker s;
    private UpnpArea a;
    private Device d;
    private final IWiimuAVTransport avt = WiimuUpnpActionCaller.getAVTransportHelper();
    private final IWiimuRenderingControl rc = WiimuUpnpActionCaller.getRenderingControlHelper();

    @Before
    public void start() {
        // The UPnP stack is started before the speaker is created, and the renderer d is looked up
        // from that speaker only afterwards.
        AppHarness.startUpnp();
        s = AppHarness.speaker("127.0.0.2", "0123456789abcdef0123456789abcdef", "Piano");
        a = UpnpArea.of(s);
        d = Actions.renderer(s);
    }

    @After
    public void reset() {
        // Without this reset the next test's start would not begin from a fresh harness.
        AppHarness.reset();
    }

    @Test
    public void transportActionsChangeTheSpeaker() {
        ok(cb -> avt.setAVTransportURI("http://127.0.0.1/a.mp3", SONG_A, d, cb));
        assertEquals("http://127.0.0.1/a.mp3", a.uri);
        assertEquals(SONG_A, a.metadata);
        assertEquals("STOPPED", a.transportState);
        ok(cb -> avt.play(d, cb));
        assertEquals("PLAYING", a.transportState);
        // seek takes whole seconds and the speaker keeps milliseconds, so 75 becomes 75000.
        ok(cb -> avt.seek(75, d, cb)); // 0:01:15
        assertEquals(75000, a.positionMs);
        ok(cb -> avt.pause(d, cb));
        assertEquals("PAUSED_PLAYBACK", a.transportState);
        ok(cb -> avt.stop(d, cb));
        assertEquals("STOPPED", a.transportState);
        // stop also rewinds the position to zero.
        assertEquals(0, a.positionMs);

        // The queue holds two tracks; currentIndex 1 is the first one (a.mp3), since next moves it
        // to 2 and switches to b.mp3.
        a.queues.put("Morning", queue("Morning", "Phone", "http://127.0.0.1/a.mp3", SONG_A, "http://127.0.0.1/b.mp3", SONG_B));
        a.currentQueue = "Morning";
        a.currentIndex = 1;
        // next starts playback even though the transport was STOPPED just before.
        ok(cb -> avt.next(d, cb));
        assertEquals(2, a.currentIndex);
        assertEquals("http://127.0.0.1/b.mp3", a.uri);
        assertEquals("PLAYING", a.transportState);
        ok(cb -> avt.previous(d, cb));
        assertEquals(1, a.currentIndex);
        assertEquals("http://127.0.0.1/a.mp3", a.uri);
    }

    @Test
    public void readsReportTheSpeakerState() {
        ok(cb -> avt.setAVTransportURI("http://127.0.0.1/a.mp3", SONG_A, d, cb));
        ok(cb -> avt.play(d, cb));
        ok(cb -> avt.seek(61, d, cb));
        // loopMode is set directly on the speaker state rather than through an action; 1 comes
        // back as "1" from getInfoEx and as REPEAT_ONE from getTransportSettings.
        a.loopMode = 1;

        Map<String, String> ex = ok(cb -> avt.getInfoEx(d, cb));
        assertEquals("PLAYING", ex.get("CurrentTransportState"));
        assertEquals("http://127.0.0.1/a.mp3", ex.get("TrackURI"));
        assertEquals("0:03:00", ex.get("TrackDuration"));
        assertEquals("1", ex.get("LoopMode"));
        // Nothing set the volume in this test, so 30 is the speaker's starting value.
        assertEquals("30", ex.get("CurrentVolume"));
        Map<String, String> media = ok(cb -> avt.getMediaInfo(d, cb));
        assertEquals("http://127.0.0.1/a.mp3", media.get("CurrentURI"));
        assertEquals(SONG_A, media.get("CurrentURIMetaData"));
        assertEquals("PLAYING", ok(cb -> avt.getTransportInfo(d, cb)).get("CurrentTransportState"));
        Map<String, String> position = ok(cb -> avt.getPositionInfo(d, cb));
        // Only the prefix is checked because playback keeps running after the 61 s seek, so
        // RelTime may already read 0:01:02 or later.
        assertTrue(position.get("RelTime"), position.get("RelTime").startsWith("0:01:0"));
        assertEquals(SONG_A, position.get("TrackMetaData"));
        assertEquals("REPEAT_ONE", ok(cb -> avt.getTransportSettings(d, cb)).get("PlayMode"));
    }

    @Test
    public void cloudCredentialsReachTheSpeaker() throws Exception {
        // First form: an LWAAccountParam whose fields go to the speaker as they are.
        LWAAccountParam lwa = new LWAAccountParam();
        lwa.setClientUuid("client-1");
        lwa.setEndpoint("https://iot.example/1");
        lwa.setCertificatePem("PEM1");
        lwa.setPrivateKey("KEY1");
        lwa.setAuthorization("{}");
        ok(cb -> avt.setPDAClientCfg(d, lwa, cb));
        assertEquals("client-1", ok(cb -> avt.getPDADeviceInfo(d, cb)).get("ClientUUID"));
        assertEquals("KEY1", a.pda.get("PrivateKey"));

        // Second form: the same five values as plain strings, in the order client UUID, endpoint,
        // certificate, key, authorization.
        ok(cb -> avt.setPDAClientCfg(d, "client-2", "https://iot.example/2", "PEM2", "KEY2", "{\"a\":1}", cb));
        assertEquals("https://iot.example/2", ok(cb -> avt.getPDADeviceInfo(d, cb)).get("Endpoint"));
        assertEquals("PEM2", a.pda.get("CertificatePem"));

        WiimuIOTAccountParam account = new WiimuIOTAccountParam();
        account.setUserName("ann");
        account.setAccessToken("at");
        account.setRefreshToken("rt");
        // Third form: the credentials come from the registration response JSON, where deviceUid
        // becomes ClientUUID and privateKey becomes the stored key.
        account.setDeviceResigerResponse("{\"code\":\"0\",\"result\":{\"deviceUid\":\"dev-3\",\"clientRestEndpoint\":"
                + "\"https://iot.example/3\",\"certificatePem\":\"PEM3\",\"privateKey\":\"KEY3\"}}");
        ok(cb -> avt.setPDAClientCfg(d, account, cb));
        Map<String, String> info = ok(cb -> avt.getPDADeviceInfo(d, cb));
        assertEquals("dev-3", info.get("ClientUUID"));
        // Authorization is built from the account's name and tokens, with an empty password, and
        // is reported with its quotes escaped.
        assertEquals("{\\\"account\\\":\\\"ann\\\",\\\"password\\\":\\\"\\\",\\\"accessToken\\\":\\\"at\\\",\\\"refreshToken\\\":\\\"rt\\\"}",
                info.get("Authorization"));
        assertEquals("KEY3", a.pda.get("PrivateKey"));
        // the parsed registration response serializes with its result
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(
                GsonUtil.parseJsonToBean(account.getDeviceResigerResponse(), WiimuPDADeviceParam.class));
    }

    @Test
    public void volumeMuteAndChannel() {
        ok(cb -> rc.setVolume(42, d, cb));
        assertEquals(42, a.volume);
        assertEquals("42", ok(cb -> rc.getVolume(d, cb)).get("CurrentVolume"));
        ok(cb -> rc.setMute(true, d, cb));
        assertTrue(a.mute);
        // A true mute is read back as "1".
        assertEquals("1", ok(cb -> rc.getMute(d, cb)).get("CurrentMute"));
        ok(cb -> rc.setMute(false, d, cb));
        assertFalse(a.mute);
        // The right channel is stored and reported as 2.
        ok(cb -> rc.setChannel(WiimuBoxChannel.wiimu_channel_right, d, cb));
        assertEquals(2, a.channel);
        assertEquals("2", ok(cb -> rc.getChannel(d, cb)).get("CurrentChannel"));
    }

    @Test
    public void multiroomInfoAndSlaveMask() {
        // The slave is linked both ways, and the finally block stops it even when an assertion
        // fails.
        StandInSpeaker slave = Speakers.create("127.0.0.3", "fedcba9876543210fedcba9876543210", "Kitchen");
        s.slaves.add(slave);
        slave.master = s;
        try {
            Map<String, String> info = ok(cb -> rc.getControlDeviceInfo(d, cb));
            // With one slave attached, the master reports MultiType "1" and lists the slave by
            // name.
            assertEquals("1", info.get("MultiType"));
            assertTrue(info.get("SlaveList"), info.get("SlaveList").contains("Kitchen"));
            // Mask 0x2 is stored as 2 and read back as "2".
            ok(cb -> rc.multiPlaySlaveMask(d, 0x2, cb));
            assertEquals(2, a.slaveMask);
            assertEquals("2", ok(cb -> rc.getControlDeviceInfo(d, cb)).get("SlaveMask"));
        } finally {
            slave.stop();
        }
    }

    @Test
    public void alarmsSetReadAndDelete() {
        // Two items: Wake with a queue, days and a fractional volume, and a second item that only
        // stops playback.
        String context = "<AlarmList><Item1><Name>Wake</Name><Time>07:30:00</Time><Trigger>EveryDay</Trigger>"
                + "<Enable>1</Enable><DaysSpecial>1111100</DaysSpecial><Context>Morning</Context><Volume>30.7</Volume>"
                + "<Method>PlayQueue</Method></Item1><Item2><Name>定时关闭_queue_clock</Name><Time>23:00:00</Time>"
                + "<Trigger>Once</Trigger><Enable>1</Enable><Method>Stop</Method></Item2></AlarmList>";
        ok(cb -> rc.setAlarmQueue(context, d, cb));
        // The speaker keeps both items even though the read below returns only one.
        assertEquals(2, a.alarms.size());

        // The queue is read with an empty name here and with "Wake" after the delete; each reply's
        // AlarmContext is parsed back into AlarmInfo objects.
        List<AlarmInfo> alarms = AlarmQueueContextUtils.parse(ok(cb -> rc.getAlarmQueue("", d, cb)).get("AlarmContext"));
        assertEquals(1, alarms.size()); // the sleep timer is not an alarm
        AlarmInfo wake = alarms.get(0);
        assertEquals("Wake", wake.getName());
        assertEquals("07:30:00", wake.getUTCTime());
        assertEquals(AlarmInfo.AlarmTrigger.EveryDay, wake.getTrigger());
        assertEquals(AlarmInfo.AlarmEnable.Enable, wake.getEnable());
        assertEquals("1111100", wake.getDaysSpecial());
        assertEquals("Morning", wake.getContext());
        // Volume 30.7 in the XML comes back as 30.
        assertEquals(30, wake.getVolume());
        assertEquals(AlarmInfo.AlarmMethod.PlayQueue, wake.getMethod());

        ok(cb -> rc.deleteAlarmQueue("Wake", d, cb));
        assertTrue(AlarmQueueContextUtils.parse(ok(cb -> rc.getAlarmQueue("Wake", d, cb)).get("AlarmContext")).isEmpty());
        // Deleting the same name a second time is reported as a failure, not ignored.
        assertTrue(fails(cb -> rc.deleteAlarmQueue("Wake", d, cb)).getMessage().contains("No such alarm"));
    }

    @Test
    public void rejectedActionsFailAndMissingDeviceIsHandledAsWritten() throws Exception {
        Exception e = fails(cb -> avt.pause(d, cb)); // nothing plays: UPnP error 701
        assertTrue(e instanceof WiimuActionFailureException);
        assertTrue(e.getMessage(), e.getMessage().contains("701") && e.getMessage().contains("Transition not available"));
        ok(cb -> avt.setAVTransportURI("http://127.0.0.1/a.mp3", SONG_A, d, cb));
        // 3600 s is far past the 3:00 track, which gives UPnP error 711.
        assertTrue(fails(cb -> avt.seek(3600, d, cb)).getMessage().contains("711")); // past the track's end
        // 101 is out of range for the volume.
        assertTrue(fails(cb -> rc.setVolume(101, d, cb)) instanceof WiimuActionFailureException);

        // no renderer: most calls return without a callback; the account form of setPDAClientCfg says why
        IWiimuActionCallback never = new IWiimuActionCallback() {
            @Override
            public void success(Map data) {
                fail("no callback expected");
            }

            @Override
            public void failure(Exception ex) {
                fail("no callback expected");
            }
        };
        // The call count is snapshotted so the test can prove the null-renderer calls never
        // reached the speaker.
        int calls = a.calls.size();
        avt.play(null, never);
        rc.setVolume(10, null, never);
        assertEquals(calls, a.calls.size());
        // Only this form reports a null device, through failure() with a message.
        assertTrue(fails(cb -> avt.setPDAClientCfg(null, new WiimuIOTAccountParam(), cb)).getMessage()
                .contains("mediaRender is null"));
        try {
            // This action throws synchronously instead of using the callback.
            avt.getCurrentTranportActions(d, never);
            fail("not implemented");
        } catch (WiimuActionFailureException expected) {
            assertTrue(expected.getMessage().contains("is not implemented"));
        }
    }
}
