/*
 * Part of the stand-in speaker (see StandInSpeaker): its firmware upgrade over the HTTP API. getMvRemoteUpdateStart
 * starts an upgrade that runs on its own clock: the image (SIZE bytes, one chunk) is downloaded over DOWNLOAD_MS and
 * written over WRITE_MS, then the speaker reboots: byebye and no answers to searches for State.rebootMs, then back
 * under the same uuid with NEW_VERSION. Reports from that state:
 * getMvRomDownloadStatus (JSON, the new protocol) or, for a legacy speaker (which answers "unknown command" to it),
 * getMvRemoteUpdateStatus (text codes) and getMvRomBurnPrecent ({"progress":n}, -100 on a failed write).
 */
package standin.speaker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class FirmwareArea {

    private static final String NEW_VERSION = "4.2.9000";
    private static final long SIZE = 8 * 1024 * 1024;
    private static final long DOWNLOAD_MS = 1500;
    private static final long WRITE_MS = 1500;
    /** From the end of the write to the reboot. */
    private static final long REBOOT_DELAY_MS = 300;

    /** This area's state of one speaker. */
    public static final class State {
        /** A legacy speaker: the new protocol's status command is unknown to it. */
        public volatile boolean legacy;
        /** "download" or "write": the upgrade fails halfway through that phase. */
        public volatile String fail;
        /** Time away from the network while rebooting; negative: it never comes back. */
        public volatile long rebootMs = 2000;
        /** When the running upgrade started (System.currentTimeMillis), 0 when none runs. */
        volatile long started;
        volatile ScheduledFuture<?> reboot;
        /** The failure (2 or 5) the running upgrade ended in, and when (ms after the start). */
        volatile int failed;
        volatile long failedAt;
    }

    private static final Map<StandInSpeaker, State> STATES = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(
            r -> StandInSpeaker.daemon(r, "firmware"));

    private FirmwareArea() {
    }

    public static State state(StandInSpeaker s) {
        return STATES.computeIfAbsent(s, k -> new State());
    }

    static void install(StandInSpeaker s) {
        State st = state(s);
        s.commands.put("getMvRemoteUpdateStart", c -> start(s, st));
        s.commands.put("getMvRomDownloadStatus", c -> st.legacy ? "unknown command" : newStatus(st));
        s.commands.put("getMvRemoteUpdateStatus", c -> legacyStatus(st));
        s.commands.put("getMvRomBurnPrecent", c -> "{\"progress\":" + burnPercent(st) + "}");
        s.onStop(() -> {
            if (st.reboot != null) st.reboot.cancel(false);
        });
    }

    private static synchronized String start(StandInSpeaker s, State st) {
        if (st.started != 0 && st.failed == 0) return "OK"; // running
        st.started = System.currentTimeMillis();
        st.failed = 0;
        if (st.fail == null) {
            st.reboot = CLOCK.schedule(() -> away(s, st.rebootMs, () -> {
                s.status.put("firmware", NEW_VERSION);
                st.started = 0;
            }), DOWNLOAD_MS + WRITE_MS + REBOOT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
        return "OK";
    }

    /**
     * The speaker leaves the network (byebye, then silent to searches) for ms, then runs back and comes back (alive);
     * a negative ms: it stays away. Its HTTP API keeps answering from its state meanwhile (the upgrade's status:
     * complete), so the app's last status poll still reads the end of the upgrade.
     */
    static void away(StandInSpeaker s, long ms, Runnable back) {
        UpnpArea.of(s).setOnline(false);
        if (ms < 0) return;
        CLOCK.schedule(() -> {
            back.run();
            UpnpArea.of(s).setOnline(true);
        }, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Where the running upgrade is: 0 none, 1 downloading, 2 download failed, 3 writing, 5 write failed, 6 done.
     * out: the downloaded percent and the written bytes.
     */
    private static synchronized int phase(State st, long[] out) {
        if (st.started == 0) return 0;
        long t = st.failed != 0 ? st.failedAt : System.currentTimeMillis() - st.started;
        boolean writing = t >= DOWNLOAD_MS;
        out[0] = writing ? 100 : t * 100 / DOWNLOAD_MS;
        out[1] = writing ? Math.min(t - DOWNLOAD_MS, WRITE_MS) * SIZE / WRITE_MS : 0;
        if (st.failed != 0) return st.failed;
        if ("download".equals(st.fail) && !writing && out[0] >= 50
                || "write".equals(st.fail) && writing && out[1] * 2 >= SIZE) {
            st.failed = writing ? 5 : 2;
            st.failedAt = t;
            return st.failed;
        }
        if (t >= DOWNLOAD_MS + WRITE_MS) return 6;
        return writing ? 3 : 1;
    }

    private static String newStatus(State st) {
        long[] p = new long[2];
        int phase = phase(st, p);
        boolean written = phase == 3 || phase == 5 || phase == 6;
        return "{\"status\":" + phase + ",\"count\":" + (phase == 0 || phase == 6 ? 0 : 1) + ",\"dcount\":"
                + (written && phase != 6 ? 1 : 0) + ",\"csize\":" + SIZE + ",\"progress\":" + p[0] + ",\"dsize\":"
                + (written ? SIZE : 0) + ",\"tsize\":" + SIZE + ",\"wsize\":" + p[1] + "}";
    }

    private static String legacyStatus(State st) {
        long[] p = new long[2];
        switch (phase(st, p)) {
            case 1: return "25";
            case 2: return "31";
            case 3: case 5: case 6: return "32";
            default: return "10";
        }
    }

    private static long burnPercent(State st) {
        long[] p = new long[2];
        int phase = phase(st, p);
        if (phase == 5) return -100;
        if (phase == 6) return 100;
        if (phase != 3) return 0;
        return p[1] * 100 / SIZE;
    }
}
