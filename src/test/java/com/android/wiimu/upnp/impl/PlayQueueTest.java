package com.android.wiimu.upnp.impl;

import static com.android.wiimu.upnp.Actions.didl;
import static com.android.wiimu.upnp.Actions.fails;
import static com.android.wiimu.upnp.Actions.ok;
import static com.android.wiimu.upnp.Actions.queue;
import static jp.co.solritec.quattro.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.wiimu.model.AlbumInfo;
import com.android.wiimu.model.WiimuQueueLoopMode;
import com.android.wiimu.model.cling_callback.playqueue.CurrentQueueItem;
import com.android.wiimu.model.cling_callback.playqueue.ListInfoItem;
import com.android.wiimu.model.cling_callback.playqueue.PlayQueueItem;
import com.android.wiimu.model.cling_callback.playqueue.browsequeue.AlbumHandler;
import com.android.wiimu.model.cling_callback.playqueue.keymappingqueue.KeyItem;
import com.android.wiimu.model.cling_callback.playqueue.keymappingqueue.KeyMappingQueueConstants;
import com.android.wiimu.model.cling_callback.playqueue.xml.XmlCurrentQueue;
import com.android.wiimu.model.cling_callback.playqueue.xml.XmlTotalQueue;
import com.android.wiimu.upnp.Actions;
import com.android.wiimu.upnp.IWiimuPlayQueue;
import com.zentalia.alexa.request.presenter.IAlexaPresenter;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import jp.co.solritec.quattro.AppHarness;
import jp.co.solritec.quattro.WAApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.model.meta.Device;

import standin.speaker.AlexaArea;
import standin.speaker.StandInSpeaker;
import standin.speaker.UpnpArea;

/**
 * The speaker's play queues, online music accounts (and the Alexa status read through them) and preset
 * keys, through WiimuUpnpActionCaller.getPlayQueueHelper() with the renderer from DlnaPlayerData, and the queue
 * parsers on what the speaker returns.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayQueueTest {

    /**
     * The URL is written already escaped, as it sits inside queue XML. queuesEditedPlayedAndRead
     * expects the parsed playUri to come back with a plain "&".
     */
    private static final String A = "http://127.0.0.1/a.mp3?x=1&amp;y=2";
    private static final String B = "http://127.0.0.1/b.mp3";
    private static final String C = "http://127.0.0.1/c.mp3";
    private static final String SONG_A = didl("Song A", "Ann", "0:03:00");
    private static final String SONG_B = didl("Song B", "Bob", "0:04:00");
    /**
     * The title holds an escaped "&". After Actions.queue escapes the metadata once more, the
     * parser must undo both layers to give "Rain & Thunder".
     */
    private static final String SONG_C = didl("Rain &amp; Thunder", "Cy", "0:02:30");
    /**
     * The escaped form is used inside queue XML. Actions that take the name as a plain argument
     * use "Rock & Roll" instead.
     */
    private static final String ROCK = "Rock &amp; Roll";

    private StandInSpeaker s;
    private UpnpArea a;
    private Device d;
    /**
     * A field initializer is enough here, because the helper does not depend on the per-test
     * speaker.
     */
    private final IWiimuPlayQueue pq = WiimuUpnpActionCaller.getPlayQueueHelper();

    @Before
    public void start() {
        AppHarness.startUpnp();
        s = AppHarness.speaker("127.0.0.2", "0123456789abcdef0123456789abcdef", "Piano");
        a = UpnpArea.of(s);
        // Waits until DlnaPlayerData holds the renderer, so every test can call actions on d at
        // once.
        d = Actions.renderer(s);
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    private CurrentQueueItem browse(String name) {
        // Browses a queue by name and parses the QueueContext output into the list info and its
        // tracks.
        return XmlCurrentQueue.convert2CurrentQueue(ok(cb -> pq.browseQueue(name, d, cb)).get("QueueContext"));
    }

    @Test
    public void queuesEditedPlayedAndRead() {
        ok(cb -> pq.createQueue(queue(ROCK, "USB", A, SONG_A, B, SONG_B), d, cb));
        ok(cb -> pq.appendTracksInQueue(queue(ROCK, "USB", C, SONG_C), d, cb));
        ok(cb -> pq.appendTracksInQueueEx(queue(ROCK, "USB", A, SONG_A, B, SONG_B, C, SONG_C), 2, 3, d, cb));
        // The test expects the queue to end up with three tracks, A, B and C in that order.
        ok(cb -> pq.removeTracksInQueue("Rock & Roll", 4, 5, d, cb));

        CurrentQueueItem rock = browse("Rock & Roll");
        assertEquals("Rock & Roll", rock.listInfoItem.Name);
        assertEquals("USB", rock.listInfoItem.Source);
        assertEquals(3, rock.listInfoItem.TrackNumber);
        assertEquals(3, rock.albumInfoList.size());
        AlbumInfo first = rock.albumInfoList.get(0);
        assertEquals("http://127.0.0.1/a.mp3?x=1&y=2", first.playUri);
        assertEquals("Song A", first.title);
        assertEquals("Ann", first.artist);
        // "0:03:00" is 3 × 60 × 1000 = 180000 ms.
        assertEquals(180000, first.duration);
        assertEquals("Rain & Thunder", rock.albumInfoList.get(2).title);

        ok(cb -> pq.playQueueWithIndex("Rock & Roll", 2, d, cb));
        // Index 2 starts B, the second track, so queue indices start at 1.
        assertEquals(B, a.uri);
        assertEquals("PLAYING", a.transportState);
        assertEquals("2", ok(cb -> pq.getQueueIndex(d, "Rock & Roll", cb)).get("CurrentIndex"));
        ok(cb -> pq.setQueueLoopMode(WiimuQueueLoopMode.wiimu_queue_shuffle, d, cb));
        // The shuffle mode reaches the speaker as loop mode 3.
        assertEquals(3, a.loopMode);
        assertEquals("3", ok(cb -> pq.getQueueLoopMode(d, cb)).get("LoopMode"));

        ok(cb -> pq.backupQueue(queue("Backup", "Phone", C, SONG_C), d, cb));
        ok(cb -> pq.replaceQueue(queue("Backup", "Phone", A, SONG_A, B, SONG_B), d, cb));
        PlayQueueItem total = XmlTotalQueue.convert2TotalQueue(ok(cb -> pq.browseQueue("TotalQueue", d, cb)).get("QueueContext"));
        // Two queues are held, "Rock & Roll" and "Backup". The current one is still the queue
        // played above.
        assertEquals(2, total.TotalQueue);
        assertEquals("Rock & Roll", total.CurrentPlayListName);
        ListInfoItem backup = total.infoMap.get("Backup");
        // replaceQueue overwrote Backup's single track with the two given.
        assertEquals(2, backup.TrackNumber);
        assertEquals("Phone", backup.Source);
        // LastPlayIndex keeps the index 2 that playQueueWithIndex used.
        assertEquals(2, total.infoMap.get("Rock & Roll").LastPlayIndex);

        ok(cb -> pq.setQueueRecord(queue("Backup", "Phone"), "Tidal", "list.json", d, cb));
        ok(cb -> pq.setSongsRecord(queue("Backup", "Phone"), "Tidal", "songs.json", d, cb));
        assertTrue(a.records.containsKey("SetQueueRecord:Tidal:list.json"));
        assertTrue(a.records.containsKey("SetSongsRecord:Tidal:songs.json"));
        ok(cb -> pq.deleteQueue("Backup", d, cb));
        assertFalse(a.queues.containsKey("Backup"));
        // A queue that is already deleted fails with the speaker's fault message, not with
        // success.
        assertTrue(fails(cb -> pq.deleteQueue("Backup", d, cb)).getMessage().contains("No such queue"));
        assertTrue(fails(cb -> pq.browseQueue("Nothing", d, cb)).getMessage().contains("No such queue"));
    }

    @Test
    public void parsersReadIndentedQueuesAndSourceEntries() {
        // the speaker's USB disk queue, indented with a line per element
        a.queues.put("USBDiskQueue", "<PlayList>\n  <ListName>USBDiskQueue</ListName>\n  <ListInfo>\n"
                + "    <SourceName>USB</SourceName>\n    <TrackNumber>2</TrackNumber>\n    <LastPlayIndex>1</LastPlayIndex>\n"
                + "  </ListInfo>\n  <Tracks>\n    <Track1>\n      <URL>" + B + "</URL>\n      <Metadata>"
                + SONG_C.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                + "</Metadata>\n    </Track1>\n    <Track2>\n      <URL>" + C + "</URL>\n      <Source>USB</Source>\n"
                + "    </Track2>\n  </Tracks>\n</PlayList>\n");
        // The USB disk queue is read under its fixed name "USBDiskQueue", so the indented XML put
        // above is what comes back.
        String usb = ok(cb -> pq.browseQueueUSBDisk(d, cb)).get("QueueContext");
        CurrentQueueItem item = XmlCurrentQueue.convert2CurrentQueue(usb);
        assertEquals("USB", item.listInfoItem.Source);
        assertEquals(2, item.listInfoItem.TrackNumber);
        assertEquals(1, item.listInfoItem.LastPlayIndex);
        // The whitespace around the indented elements does not reach the parsed URL.
        assertEquals(B, item.albumInfoList.get(0).playUri);
        assertEquals("Rain & Thunder", item.albumInfoList.get(0).title);

        // source entries (ListRoot): URL, Metadata and Source without the whitespace around them, the later
        // entry's fields over the earlier's
        AlbumInfo entry = new AlbumHandler(usb.replaceAll("<(/?)Track\\d+>", "<$1ListRoot>")).parse();
        assertEquals(C, entry.playUri);
        assertEquals("USB", entry.sourceType);
        assertEquals("Rain & Thunder", entry.title);
        // a queue without whitespace and with an empty list name
        assertEquals("", XmlCurrentQueue.convert2CurrentQueue(queue("", "USB", B, SONG_B)).listInfoItem.Name);

        // A TotalQueue that is not a number makes the parser return null.
        assertNull(XmlTotalQueue.convert2TotalQueue("<PlayQueue><TotalQueue>x</TotalQueue></PlayQueue>"));
    }

    @Test
    public void onlineMusicAccountsAndAlexaStatus() {
        ok(cb -> pq.userRegister("ann", "secret", "ann@example.com", d, cb));
        // A wrong password fails, and favorites need a login first. Both failures are checked by
        // their messages.
        assertTrue(fails(cb -> pq.getUserLogin(d, "ann", "wrong", "Tidal", "", cb)).getMessage().contains("Login refused"));
        assertTrue(fails(cb -> pq.getUserFavorites(d, "ann", "Tidal", "", cb)).getMessage().contains("Not logged in"));
        ok(cb -> pq.getUserLogin(d, "ann", "secret", "Tidal", "", cb));
        assertTrue(ok(cb -> pq.getUserInfo(d, "ann", cb)).get("Result").contains("\"Login\":\"1\""));
        a.users.get("ann").put("favorites", "<Favorites><Item1>Song A</Item1></Favorites>");
        assertTrue(ok(cb -> pq.getUserFavorites(d, "ann", "Tidal", "", cb)).get("Result").contains("Song A"));
        ok(cb -> pq.getUserLogout(d, "ann", cb));
        assertEquals("0", a.users.get("ann").get("login"));

        a.queues.put("Jazz", queue("Jazz", "Tidal", A, SONG_A, B, SONG_B));
        CurrentQueueItem found = XmlCurrentQueue.convert2CurrentQueue(
                ok(cb -> pq.searchQueueOnline("Search", "song b", 10, d, cb)).get("QueueContext"));
        assertEquals(1, found.albumInfoList.size());
        assertEquals("Song B", found.albumInfoList.get(0).title);
        // getQueueOnline with empty extra arguments returns the whole Jazz queue of two tracks.
        assertEquals(2, XmlCurrentQueue.convert2CurrentQueue(
                ok(cb -> pq.getQueueOnline("Jazz", "", "", 0, "", d, cb)).get("QueueContext")).albumInfoList.size());

        // the Alexa status the app reads: the speaker's ALEXA account
        AtomicReference<String> status = new AtomicReference<>();
        IAlexaPresenter presenter = new IAlexaPresenter() {
            @Override
            public void onSuccess(String response) {
                status.set(response);
            }

            @Override
            public void onFailure(Exception e) {
                status.set("failure " + e);
            }
        };
        // The Alexa status comes from the speaker's account named ALEXA, not from the "ann"
        // account used above.
        WAApplication.getInstance().getAlexaManager().getAlexaStatus(s.udn(), presenter);
        waitUntil("Alexa status", 3000, () -> status.get() != null);
        assertTrue(status.get(), status.get().contains("\"UserID\":\"ALEXA\",\"Login\":\"0\""));
        // Changing the ALEXA account's login on the speaker must show in the next status read.
        AlexaArea.state(s).put("login", "1");
        status.set(null);
        WAApplication.getInstance().getAlexaManager().getAlexaStatus(s.udn(), presenter);
        waitUntil("Alexa status", 3000, () -> status.get() != null);
        assertTrue(status.get(), status.get().contains("\"Login\":\"1\""));
    }

    @Test
    public void presetKeysSetReadAndCleared() throws Exception {
        KeyItem radio = new KeyItem();
        radio.Name = "Jazz & Blues";
        radio.Url = "http://radio.example/jazz?a=1&b=2";
        // The metadata holds quotes and tags. Comparing it with SONG_A below checks that the key
        // mapping round trip gives it back unchanged.
        radio.Metadata = SONG_A;
        radio.Source = "TuneIn";
        radio.isRadioKey = true;
        KeyItem list = new KeyItem();
        list.Name = "Morning";
        list.Source = "Queue";
        ok(cb -> pq.setKeyMapping(KeyMappingQueueConstants.getSetKeyMappingQueueContext(List.of(radio, list)), d, cb));

        List<KeyItem> keys = KeyMappingQueueConstants.convertFromQueueContext(ok(cb -> pq.getKeyMapping(d, cb)).get("QueueContext"));
        assertEquals(2, keys.size());
        assertEquals("Jazz & Blues", keys.get(0).Name);
        // The "&" in the URL survives being escaped into the key mapping and parsed back.
        assertEquals("http://radio.example/jazz?a=1&b=2", keys.get(0).Url);
        assertEquals(SONG_A, keys.get(0).Metadata);
        // Only the first key is a radio key; list leaves isRadioKey at its default false.
        assertTrue(keys.get(0).isRadioKey);
        assertEquals("Morning", keys.get(1).Name);
        assertFalse(keys.get(1).isRadioKey);

        ok(cb -> pq.setKeyMapping(KeyMappingQueueConstants.getSetKeyMappingQueueContextNoHint(List.of(list)), d, cb));
        // The NoHint context is recognizable on the speaker by ActionFlag 1.
        assertTrue(a.keyMapping.contains("<ActionFlag>1</ActionFlag>"));
        a.queues.put("Jazz", queue("Jazz", "Spotify", B, SONG_B));
        // Playing the Jazz queue makes Song B the current track, which setSpotifyPreset then
        // stores as a preset.
        ok(cb -> pq.playQueueWithIndex("Jazz", 1, d, cb));
        ok(cb -> pq.setSpotifyPreset(3, d, cb));
        keys = KeyMappingQueueConstants.convertFromQueueContext(ok(cb -> pq.getKeyMapping(d, cb)).get("QueueContext"));
        // The second parsed key now carries the playing track's title, URL and source.
        assertEquals("Song B", keys.get(1).Name);
        assertEquals(B, keys.get(1).Url);
        assertEquals("Spotify", keys.get(1).Source);

        ok(cb -> pq.setKeyMapping(KeyMappingQueueConstants.getClearMappingQueueContext(), d, cb));
        // After the clear context is set, parsing the speaker's key mapping yields an empty list.
        assertTrue(KeyMappingQueueConstants.convertFromQueueContext(ok(cb -> pq.getKeyMapping(d, cb)).get("QueueContext")).isEmpty());
    }
}
