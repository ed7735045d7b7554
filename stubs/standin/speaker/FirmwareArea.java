/*
 * Part of the stand-in speaker (see StandInSpeaker): its firmware upgrade over the HTTP API. getMvRemoteUpdateStart
 * starts an upgrade that runs on its own clock: the image (State.size bytes in State.chunks chunks) is downloaded
 * and written chunk by chunk over downloadMs + writeMs, then the speaker reboots: byebye and no answers to searches
 * for rebootMs, then back under the same uuid with the new firmware version. Reports from that state:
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

    /** This area's state of one speaker; the timings are settable so tests stay short. */
    public static final class State {
        /** The version an upgrade installs; null: no newer firmware (nothing to download). */
        public volatile String newVersion = "4.2.9000";
        /** A legacy speaker: the new protocol's status command is unknown to it. */
        public volatile boolean legacy;
        /** "download" or "write": the upgrade fails halfway through that phase. */
        public volatile String fail;
        public volatile long size = 8 * 1024 * 1024;
        public volatile int chunks = 1;
        public volatile long downloadMs = 1500;
        public volatile long writeMs = 1500;
        /** From the end of the write to the reboot. */
        public volatile long rebootDelayMs = 300;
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
    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-firmware");
        t.setDaemon(true);
        return t;
    });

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
        if (st.newVersion == null || st.started != 0 && st.failed == 0) return "OK"; // nothing to do, or running
        st.started = System.currentTimeMillis();
        st.failed = 0;
        if (st.fail == null) {
            st.reboot = CLOCK.schedule(() -> away(s, st.rebootMs, () -> {
                s.status.put("firmware", st.newVersion);
                st.started = 0;
            }), st.downloadMs + st.writeMs + st.rebootDelayMs, TimeUnit.MILLISECONDS);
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
     * out: the current chunk's index and size, its downloaded percent and its written bytes.
     */
    private static synchronized int phase(State st, long[] out) {
        if (st.started == 0) return 0;
        int n = Math.max(1, st.chunks);
        long per = Math.max(2, (st.downloadMs + st.writeMs) / n);
        long down = Math.max(1, Math.min(per - 1, st.downloadMs / n));
        long t = st.failed != 0 ? st.failedAt : System.currentTimeMillis() - st.started;
        int i = (int) Math.min(n - 1, t / per);
        long inChunk = Math.min(per, t - i * per);
        long chunk = st.size / n;
        boolean writing = inChunk >= down;
        out[0] = i;
        out[1] = chunk;
        out[2] = writing ? 100 : inChunk * 100 / down;
        out[3] = writing ? (inChunk - down) * chunk / (per - down) : 0;
        if (st.failed != 0) return st.failed;
        long downloaded = i * chunk + chunk * out[2] / 100;
        long written = i * chunk + out[3];
        if ("download".equals(st.fail) && !writing && downloaded * 2 >= st.size
                || "write".equals(st.fail) && writing && written * 2 >= st.size) {
            st.failed = writing ? 5 : 2;
            st.failedAt = t;
            return st.failed;
        }
        if (t >= n * per) return 6;
        return writing ? 3 : 1;
    }

    private static String newStatus(State st) {
        long[] p = new long[4];
        int phase = phase(st, p);
        boolean writing = phase == 3 || phase == 5;
        int count = phase == 0 || phase == 6 ? 0 : Math.max(1, st.chunks);
        long dcount = writing ? p[0] + 1 : phase == 6 ? 0 : p[0];
        long dsize = phase == 6 ? st.size : p[0] * p[1] + (writing ? p[1] : 0);
        return "{\"status\":" + phase + ",\"count\":" + count + ",\"dcount\":" + dcount + ",\"csize\":" + p[1]
                + ",\"progress\":" + p[2] + ",\"dsize\":" + dsize + ",\"tsize\":" + st.size
                + ",\"wsize\":" + p[3] + "}";
    }

    private static String legacyStatus(State st) {
        if (st.newVersion == null) return "20";
        long[] p = new long[4];
        switch (phase(st, p)) {
            case 1: return "25";
            case 2: return "31";
            case 3: case 5: case 6: return "32";
            default: return "10";
        }
    }

    private static long burnPercent(State st) {
        long[] p = new long[4];
        int phase = phase(st, p);
        if (phase == 5) return -100;
        if (phase == 6) return 100;
        if (phase != 3) return 0;
        return (p[0] * p[1] + p[3]) * 100 / st.size;
    }
}
