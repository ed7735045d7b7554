/*
 * Calls FirmwareDownManager.getFirmwareUpdateStatus on a listed speaker whose FirmwareArea state
 * picks the protocol, a failure and the reboot time. A Recorder collects every IOnFirmwareUpdater
 * callback, and the tests check its order and the range of each progress value. Each test waits
 * for the device, starts the upgrade, then runs the looper until a named event appears. Replies
 * are swapped through s.commands to inject bad or timed answers, and s.received shows which
 * commands the code sent.
 */
package com.android.wiimu.firmwarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.upnp.devmanager.WiimuUpnpDeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.speaker.FirmwareArea;
import standin.speaker.Speakers;
import standin.speaker.StandInSpeaker;

/**
 * Firmware upgrade of a listed speaker, as the piano app calls it: the new protocol to the reboot, the
 * legacy protocol, and failures. The main looper's clock is advanced while waiting, so the 350 ms reboot steps and
 * the 130 s reboot countdown run without waiting for them (the code's own 3 s + 1 s + 3 s sleeps do take real time).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {

    /**
     * The uuid handed to Speakers.create for every test's speaker.
     */
    private static final String PIANO = "0123456789abcdef0123456789abcdef";

    /** Every callback as "name" or "name:value"; onRebooting also notes whether the speaker was listed then. */
    static class Recorder implements IOnFirmwareUpdater {
        /**
         * Callbacks add to this list while runUntil streams over it; a copy-on-write list lets
         * that iteration go on without ConcurrentModificationException.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final String udn;
        /**
         * Written in a callback and read by the test thread; once set it stays true for the rest
         * of the run.
         */
        volatile boolean rebootingWhileGone;

        Recorder(String udn) {
            this.udn = udn;
        }

        public void onStart() { events.add("onStart"); }
        public void onDownload(int p) { events.add("onDownload:" + p); }
        public void onWrite(int p) { events.add("onWrite:" + p); }
        public void onComplete(int p) { events.add("onComplete:" + p); }
        public void onRebooting(int p) {
            events.add("onRebooting:" + p);
            // Set when the speaker is missing from the device manager at the moment reboot
            // progress arrives.
            if (WiimuUpnpDeviceManager.me().getDeviceItemByuuid(udn) == null) rebootingWhileGone = true;
        }
        public void onRebootSuccess() { events.add("onRebootSuccess"); }
        public void onRebootFailed(Exception e) { events.add("onRebootFailed:" + e.getMessage()); }
        public void onDownloadFailed(Exception e) { events.add("onDownloadFailed:" + e.getMessage()); }
        public void onWriteFailed(Exception e) { events.add("onWriteFailed:" + e.getMessage()); }
        public void onFailure(int code, Exception e) { events.add("onFailure:" + code + " " + e.getMessage()); }
        public void onStartFailed() { events.add("onStartFailed"); }
        public void onTimeout() { events.add("onTimeout"); }
        public void onAbortFailed() { events.add("onAbortFailed"); }

        /**
         * Parses the number after "name:", e.g. "onDownload:12" gives 12; the colon keeps
         * "onDownloadFailed:..." out of values("onDownload").
         */
        List<Integer> values(String name) {
            List<Integer> v = new ArrayList<>();
            for (String e : events) {
                if (e.startsWith(name + ":")) v.add(Integer.parseInt(e.substring(name.length() + 1)));
            }
            return v;
        }

        int index(String event) {
            // Gives -1 when absent, so checks like index(...) > 0 also need the event not to be
            // the first one.
            return events.indexOf(event);
        }
    }

    @Before
    public void startUpnp() {
        AppHarness.startUpnp();
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    /** Runs the main looper, advancing its clock by stepMs each round, until the recorder holds an event so named. */
    private static void runUntil(Recorder r, String prefix, long stepMs, long timeoutMs) {
        // The prefix doubles as the wait's label; "onComplete" also matches "onComplete:66".
        AppHarness.waitUntil(prefix, timeoutMs, stepMs, () -> r.events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    private static StandInSpeaker speaker(boolean legacy) {
        StandInSpeaker s = Speakers.create("127.0.0.2", PIANO, "Piano");
        // Chooses the legacy status-code protocol over the new one.
        FirmwareArea.state(s).legacy = legacy;
        return AppHarness.start(s);
    }

    private static void assertRising(List<Integer> v, int from, int to) {
        // An empty list fails, so each progress phase must report at least once.
        assertFalse(v.isEmpty());
        for (int i = 0; i < v.size(); i++) {
            // Each value lies in [from, to] and none is below the one before, e.g. [1, 1, 5, 33]
            // passes and [5, 3] fails; the message shows the whole list.
            assertTrue(v.toString(), v.get(i) >= from && v.get(i) <= to && (i == 0 || v.get(i) >= v.get(i - 1)));
        }
    }

    @Test
    public void newProtocolDownloadsWritesRebootsAndFindsTheSpeakerAgain() {
        StandInSpeaker s = speaker(false);
        // away from 3.3 s after the start for 9 s: still gone when the code's second 3 s sleep ends (~11 s)
        FirmwareArea.state(s).rebootMs = 9000;
        DeviceItem item = AppHarness.awaitDevice(s, 8000);
        Recorder r = new Recorder(s.udn());

        FirmwareDownManager.getInstance().getFirmwareUpdateStatus(item, r);
        // 300 ms steps for up to 40 s, enough for the reboot steps and the away time above.
        runUntil(r, "onRebootSuccess", 300, 40000);

        assertEquals("onStart", r.events.get(0));
        List<Integer> down = r.values("onDownload");
        assertRising(down, 1, 33);
        List<Integer> write = r.values("onWrite");
        assertRising(write, 34, 66);
        // The last download report comes before the first write report.
        assertTrue(r.index("onDownload:" + down.get(down.size() - 1)) < r.index("onWrite:" + write.get(0)));
        // The write phase ends at exactly 66.
        assertTrue(r.index("onComplete:66") > 0);
        List<Integer> reboot = r.values("onRebooting");
        // Reboot progress starts at or above 66, where writing ended, and must reach 100.
        assertRising(reboot, 66, 100);
        assertEquals(100, (int) reboot.get(reboot.size() - 1));
        assertTrue("rebooting progress while the speaker was away", r.rebootingWhileGone);
        assertEquals("onRebootSuccess", r.events.get(r.events.size() - 1));
        assertTrue(s.received.contains("getMvRemoteUpdateStart") && s.received.contains("getMvRomDownloadStatus"));
        // The new protocol never sends the legacy status command.
        assertFalse(s.received.contains("getMvRemoteUpdateStatus"));
        // The device listed again after the reboot carries the new firmware string.
        assertEquals("4.2.9000", WiimuUpnpDeviceManager.me().getDeviceItemByuuid(s.udn()).getDevStatus().getFirmware());
    }

    @Test
    public void legacySpeakerUpgradesByStatusCodesAndBurnPercentAndNeverBackFailsTheReboot() {
        StandInSpeaker s = speaker(true);
        // With -1 the speaker stays away, as the reboot-failure wait below relies on.
        FirmwareArea.state(s).rebootMs = -1;
        DeviceItem item = AppHarness.awaitDevice(s, 8000);
        Recorder r = new Recorder(s.udn());

        // one reply that is no JSON while the burn percent is polled: the poll goes on
        Function<String, String> percent = s.commands.get("getMvRomBurnPrecent");
        AtomicBoolean answered = new AtomicBoolean();
        // getAndSet returns false only on the first call, so exactly one "busy" reply is sent.
        s.commands.put("getMvRomBurnPrecent", c -> answered.getAndSet(true) ? percent.apply(c) : "busy");

        FirmwareDownManager.getInstance().getFirmwareUpdateStatus(item, r);
        runUntil(r, "onComplete", 100, 20000);
        // the 130 s countdown of the looper clock, without the speaker coming back
        runUntil(r, "onRebootFailed", 5000, 10000);

        assertTrue(s.received.containsAll(
                List.of("getMvRomDownloadStatus", "getMvRemoteUpdateStatus", "getMvRomBurnPrecent")));
        List<Integer> down = r.values("onDownload");
        assertRising(down, 1, 33);
        // Download progress must end at exactly 33, the top of its band.
        assertEquals(33, (int) down.get(down.size() - 1));
        assertRising(r.values("onWrite"), 34, 66);
        List<Integer> reboot = r.values("onRebooting");
        // The top is 99: progress never reaches 100 when the reboot fails.
        assertRising(reboot, 66, 99);
        assertEquals("onRebootFailed:onReboot failed.", r.events.get(r.events.size() - 1));
        assertFalse(r.events.contains("onRebootSuccess"));
    }

    @Test
    @Config(instrumentedPackages = "com.android.wiimu.firmwarex") // its 120 s rule on the looper clock
    public void newProtocolNeitherTimesOutAfterTwoMinutesNorMissesTheChunkCounterReset() {
        StandInSpeaker s = speaker(false);
        DeviceItem item = AppHarness.awaitDevice(s, 8000);
        // over 2 min of download, a report with no chunk count, the last chunk done, then the counter reset
        AtomicBoolean downloading = new AtomicBoolean(true);
        AtomicInteger after = new AtomicInteger();
        // Replies once downloading stops: no chunk count, then the last chunk done, then the
        // counter reset; the index is capped at 2, so every later poll repeats the reset.
        String[] then = {"1,\"count\":0,\"dcount\":0", "3,\"count\":1,\"dcount\":1", "0,\"count\":0,\"dcount\":0"};
        AtomicLong first = new AtomicLong();
        s.commands.put("getMvRomDownloadStatus", c -> {
            // Only the first poll's time is kept.
            first.compareAndSet(0, SystemClock.uptimeMillis());
            // While downloading, each report shows a chunk not yet done, so completion cannot come
            // from these.
            return "{\"status\":" + (downloading.get() ? "1,\"count\":1,\"dcount\":0"
                    : then[Math.min(after.getAndIncrement(), 2)]) + ",\"csize\":100,\"progress\":50,\"tsize\":100}";
        });
        Recorder r = new Recorder(s.udn());

        FirmwareDownManager.getInstance().getFirmwareUpdateStatus(item, r);
        // Runs until 130 s of looper time have passed since the first poll, past the 120 s rule.
        AppHarness.waitUntil("130 s of download", 20000, 20000,
                () -> first.get() > 0 && SystemClock.uptimeMillis() - first.get() > 130000);
        downloading.set(false);
        runUntil(r, "onComplete", 100, 15000);
        assertFalse(r.events.contains("onTimeout"));
        // Three polls after the switch, for replies 0, 1 and 2, show that completion came at the
        // reset report and not before.
        assertEquals("complete at the first reset report", 3, after.get());
        AppHarness.waitUntil("reboot result", 10000, 5000,
                () -> r.events.stream().anyMatch(e -> e.matches("onReboot(Success|Failed).*")));
    }

    @Test
    public void failuresReachTheirCallbacks() {
        StandInSpeaker s = speaker(false);
        FirmwareArea.State st = FirmwareArea.state(s);
        st.fail = "download";
        DeviceItem item = AppHarness.awaitDevice(s, 8000);

        Recorder newProtocol = new Recorder(s.udn());
        FirmwareDownManager.getInstance().getFirmwareUpdateStatus(item, newProtocol);
        runUntil(newProtocol, "onFailure", 100, 8000);
        // The new protocol reports a download failure as onFailure with code -5.
        assertEquals("onFailure:-5 onUpdate failed.", newProtocol.events.get(newProtocol.events.size() - 1));

        // The same state and device item serve the legacy run.
        st.legacy = true;
        Recorder legacy = new Recorder(s.udn());
        FirmwareDownManager.getInstance().getFirmwareUpdateStatus(item, legacy);
        runUntil(legacy, "onDownloadFailed", 100, 8000);
        assertEquals("onDownloadFailed:downlaod failed.(on31)", legacy.events.get(legacy.events.size() - 1));
        // A legacy download failure reaches only onDownloadFailed, with no write or general
        // failure.
        assertFalse(legacy.events.stream().anyMatch(e -> e.startsWith("onWrite") || e.startsWith("onFailure")));

        // a failed write (burn percent -100) reaches the app once: the poll stops there
        st.fail = "write";
        Recorder write = new Recorder(s.udn());
        FirmwareDownManager.getInstance().getFirmwareUpdateStatus(item, write);
        runUntil(write, "onFailure", 100, 8000);
        long end = System.currentTimeMillis() + 2000;
        // Two seconds of wall-clock time give any further polls the chance to report a second
        // failure.
        AppHarness.waitUntil("further polls", 3000, 100, () -> System.currentTimeMillis() > end);
        assertEquals(1, write.events.stream().filter(e -> e.startsWith("onFailure")).count());
        assertTrue(write.events.contains("onFailure:-5 update failed."));

        s.stop();
        Recorder gone = new Recorder(s.udn());
        FirmwareDownManager.getInstance().getFirmwareUpdateStatus(item, gone);
        runUntil(gone, "onStartFailed", 100, 5000);
        // With the speaker stopped, only the start and its failure are reported.
        assertEquals(List.of("onStart", "onStartFailed"), gone.events);
    }
}
