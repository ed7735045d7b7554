package com.android.wiimu.upnp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import jp.co.solritec.quattro.AppHarness;

import org.teleal.cling.model.meta.Device;

import standin.speaker.StandInSpeaker;

/**
 * Test support: makes an SDK call as a caller does and waits (a few seconds at most) for its callback.
 */
public final class Actions {

    private Actions() {
    }

    /** The renderer DlnaPlayerData holds for a found speaker, as callers pass it to the helpers. */
    public static Device renderer(StandInSpeaker s) {
        AppHarness.awaitDevice(s, 8000);
        // The device item can appear before DlnaPlayerData has stored the renderer, so it is
        // waited for separately.
        AppHarness.waitUntil("renderer of " + s.udn(), 3000, () -> DlnaPlayerData.me().getMediaRenderByuuid(s.udn()) != null);
        return DlnaPlayerData.me().getMediaRenderByuuid(s.udn());
    }

    /** A track's DIDL-Lite metadata. */
    public static String didl(String title, String artist, String duration) {
        // A duration of "0:03:00" is what the monitor test reads back as 180 seconds.
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"1\" parentID=\"0\" restricted=\"1\">"
                + "<dc:title>" + title + "</dc:title><upnp:artist>" + artist + "</upnp:artist><upnp:album>Live</upnp:album>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"" + duration + "\">x</res></item></DIDL-Lite>";
    }

    /** A queue context as the speaker keeps it: list name, source, and tracks of url/metadata pairs (escaped once). */
    public static String queue(String name, String source, String... urlMeta) {
        // urlMeta is taken as url/metadata pairs. An odd count throws at urlMeta[i + 1].
        StringBuilder sb = new StringBuilder("<PlayList><ListName>" + name + "</ListName><ListInfo><SourceName>" + source
                + "</SourceName><TrackNumber>" + urlMeta.length / 2 + "</TrackNumber></ListInfo><Tracks>");
        for (int i = 0; i < urlMeta.length; i += 2) {
            int n = i / 2 + 1;
            // "&" is escaped first. Done later, it would turn the entities made by the other
            // replacements into "&amp;lt;" and the like.
            sb.append("<Track").append(n).append("><URL>").append(urlMeta[i]).append("</URL><Metadata>")
                    .append(urlMeta[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
                    .append("</Metadata></Track").append(n).append('>');
        }
        return sb.append("</Tracks></PlayList>").toString();
    }

    /** The outputs (as plain strings) handed to success; fails on failure or when no callback comes. */
    public static Map<String, String> ok(Consumer<IWiimuActionCallback> call) {
        Object r = await(call);
        if (r instanceof Exception) {
            throw new AssertionError("failure: " + r, (Exception) r);
        }
        Map<String, String> out = new LinkedHashMap<>();
        ((Map<?, ?>) r).forEach((k, v) -> out.put(String.valueOf(k), String.valueOf(v)));
        return out;
    }

    /** The exception handed to failure; fails on success. */
    public static Exception fails(Consumer<IWiimuActionCallback> call) {
        Object r = await(call);
        if (!(r instanceof Exception)) {
            fail("expected failure, got " + r);
        }
        return (Exception) r;
    }

    private static Object await(Consumer<IWiimuActionCallback> call) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> result = new AtomicReference<>();
        // Either callback stores its result and releases the latch. The first one releases await,
        // and a later one would overwrite the result.
        call.accept(new IWiimuActionCallback() {
            @Override
            public void success(Map data) {
                result.set(data);
                done.countDown();
            }

            @Override
            public void failure(Exception e) {
                result.set(e);
                done.countDown();
            }
        });
        try {
            if (!done.await(5, TimeUnit.SECONDS)) {
                fail("no callback within 5 s");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // This catches success being called with a null map, which would otherwise look like a
        // successful call.
        assertNotNull(result.get());
        return result.get();
    }
}
