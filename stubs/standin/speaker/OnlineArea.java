/*
 * Part of the stand-in speaker (see StandInSpeaker): leaving the network without a byebye, as a speaker that is
 * switched off or out of range does. Its address then answers nothing: no ping (the keep-alive's isReachable), no
 * HTTP, no SSDP. On loopback the kernel answers pings for every 127.x address, so leaving adds an "unreachable"
 * route for the speaker's address in the local table of the private network namespace the tests run in (removed
 * again when the speaker stops). Refused outside such a namespace, so no host's routing is ever touched.
 * A speaker that only stops answering searches (still answers pings and HTTP): UpnpArea.silent.
 */
package standin.speaker;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OnlineArea {
    private static final Map<StandInSpeaker, Boolean> GONE = new ConcurrentHashMap<>();

    private OnlineArea() {
    }

    static void install(StandInSpeaker s) {
        s.onStop(() -> {
            if (GONE.remove(s) != null) route(s, "del");
        });
    }

    /** The speaker leaves the network: silent to searches, and its address unreachable until it stops. */
    public static void leave(StandInSpeaker s) {
        UpnpArea.of(s).silent = true;
        if (GONE.putIfAbsent(s, Boolean.TRUE) == null) route(s, "add");
    }

    private static void route(StandInSpeaker s, String op) {
        try {
            if (!StandInSpeaker.loopbackOnly()) throw new IllegalStateException("not in a private network namespace");
            Process p = new ProcessBuilder("ip", "route", op, "unreachable", s.ip + "/32", "table", "local")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes());
            if (p.waitFor() != 0) throw new IllegalStateException("ip route " + op + " " + s.ip + ": " + out);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ip route " + op + " " + s.ip, e);
        }
    }
}
