package org.lanvalia.mediaserver;

import static jp.co.solritec.quattro.AppHarness.app;
import static jp.co.solritec.quattro.AppHarness.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.model.AlbumInfo;
import com.android.wiimu.model.IWiimuPlayQueueType;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.solritec.quattro.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lanvalia.mediaserver.audio.AudioScanTask;
import org.lanvalia.mediaserver.audio.AudioScanner;
import org.lanvalia.mediaserver.audio.IAudioScanListener;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.NotificationSubtype;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.common.util.MimeType;

import standin.media.MediaStoreStandIn;

/**
 * The phone's music as a DLNA media server: indexed from the MediaStore, published, found by search
 * and browsed, files served; the storage scan; album art of a DIDL item.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    private final File sd = Environment.getExternalStorageDirectory();

    @Before
    public void start() {
        AppHarness.startUpnp();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    private static File file(File dir, String name, String content) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    private static long row(Uri table, File f, String title, String mime, long albumId) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("title", title);
        v.put("mime_type", mime);
        v.put("_size", f.length());
        v.put("duration", 185000);
        v.put("artist", "Artist " + title);
        v.put("album", "Album");
        v.put("album_id", albumId);
        return Long.parseLong(app().getContentResolver().insert(table, v).getLastPathSegment());
    }

    /** Browse through the app's control point: the outputs, or "error <code>" on a UPnP fault. */
    private static List<String> browse(Service cds, String id, String flag, long start, long count) throws Exception {
        ActionInvocation inv = new ActionInvocation(cds.getAction("Browse"));
        inv.setInput("ObjectID", id);
        inv.setInput("BrowseFlag", flag);
        inv.setInput("Filter", "*");
        inv.setInput("StartingIndex", start);
        inv.setInput("RequestedCount", count);
        inv.setInput("SortCriteria", "");
        ZentaliaManager.upnpservice.getControlPoint().execute(new ActionCallback(inv) {
            @Override
            public void success(ActionInvocation invocation) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
            }
        }).get(5, TimeUnit.SECONDS);
        if (inv.getFailure() != null) {
            return Collections.singletonList("error " + inv.getFailure().getErrorCode());
        }
        List<String> out = new ArrayList<>();
        for (String name : new String[]{"Result", "NumberReturned", "TotalMatches"}) {
            out.add(inv.getOutput(name).toString());
        }
        return out;
    }

    private static byte[] fetch(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        assertEquals(range == null ? 200 : 206, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void indexedMusicIsPublishedFoundBrowsedAndServed() throws Exception {
        File music = new File(sd, "Music");
        File a = file(music, "a.mp3", "first track bytes");
        File b = file(new File(music, "Live"), "b.flac", "second track");
        File notAudio = file(music, "c.txt", "text");
        File photo = file(new File(sd, "DCIM"), "p.jpg", "jpeg bytes");
        File art = file(new File(sd, "Art"), "cover.jpg", "cover art");
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues album = new ContentValues();
        album.put("album_art", art.getAbsolutePath());
        long albumId = Long.parseLong(app().getContentResolver()
                .insert(Uri.parse("content://media/external/audio/albums"), album).getLastPathSegment());
        long idA = row(audio, a, "Song A", "audio/mpeg", albumId);
        long idB = row(audio, b, "Song B", "audio/flac", 0);
        row(audio, notAudio, "Notes", "text/plain", 0);
        // an image row without a file path and one without a MIME type ahead of the photo
        ContentValues noPath = new ContentValues();
        noPath.put("title", "No path");
        noPath.put("mime_type", "image/png");
        app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, noPath);
        row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "No type", null, 0);
        long idP = row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "Photo", "image/jpeg", 0);

        MediaServer.setLocalIp("127.0.0.1");
        MediaServer.searchAudios();
        MediaServer.searchImage();
        List<AlbumInfo> tracks = ContentItemData.me().getItems();
        assertEquals(2, ContentItemData.me().getAudioSize());
        AlbumInfo first = tracks.get(0);
        assertEquals("Song A", first.title);
        assertEquals("http://127.0.0.1:" + MediaServer.port + "/audio-item-" + idA, first.playUri);
        assertEquals(music.getAbsolutePath(), first.firDir);
        assertEquals(IWiimuPlayQueueType.ExtLocalQueue, first.sourceType);
        assertTrue(new File(ImageSaveTask.getFileRootDir(), "audio-item-" + idA + "_cover.jpg.jpeg").isFile());

        MediaServer server = new MediaServer(InetAddress.getByName("127.0.0.1"));
        ZentaliaManager.upnpservice.getRegistry().addDevice(server.getDevice());
        ZentaliaManager.getInstance().getWiimuUpnpTemplate()
                .executeUpnpSearchX(Collections.singletonList(NotificationSubtype.DMSALL.getHeaderString()));
        waitUntil("media server described", 5000, () ->
                ZentaliaManager.upnpservice.getRegistry().getRemoteDevice(server.getDevice().getIdentity().getUdn()) != null);
        RemoteDevice found = ZentaliaManager.upnpservice.getRegistry().getRemoteDevice(server.getDevice().getIdentity().getUdn());
        assertEquals("urn:schemas-upnp-org:device:MediaServer:1", found.getType().toString());
        assertTrue(found.getDetails().getFriendlyName().startsWith("Wiimu android server-"));
        Service cds = found.findService(new UDAServiceId("ContentDirectory"));

        List<String> root = browse(cds, "0", "BrowseDirectChildren", 0, 0);
        assertTrue(root.get(0).contains("<container id=\"2\" parentID=\"0\" restricted=\"1\" childCount=\"2\">"));
        assertTrue(root.get(0).contains("<dc:title>Images</dc:title>"));
        assertEquals("2", root.get(2));
        List<String> page = browse(cds, "2", "BrowseDirectChildren", 1, 1);
        assertEquals("1", page.get(1));
        assertEquals("2", page.get(2));
        assertTrue(page.get(0).contains("<dc:title>Song B</dc:title>"));
        assertTrue(page.get(0).contains("<upnp:artist role=\"Performer\">Artist Song B</upnp:artist>"));
        assertTrue(page.get(0).contains("protocolInfo=\"http-get:*:audio/flac:*\""));
        assertTrue(page.get(0).contains(">http://127.0.0.1:" + MediaServer.port + "/audio-item-" + idB + "</res>"));
        assertFalse(page.get(0).contains("Notes"));
        String photoUrl = "http://127.0.0.1:" + MediaServer.port + "/image-item-" + idP;
        assertTrue(browse(cds, "3", "BrowseDirectChildren", 0, 0).get(0).contains(">" + photoUrl + "</res>"));
        assertEquals(Collections.singletonList("error 701"), browse(cds, "audio-item-999", "BrowseMetadata", 0, 0));

        assertArrayEquals(Files.readAllBytes(a.toPath()), fetch(first.playUri, null));
        assertEquals("track", new String(fetch(first.playUri.replace("-" + idA, "-" + (idA + 1)), "bytes=7-"), "UTF-8"));
    }

    @Test
    public void scanFindsAudioToDepthAndSyncsMediaStore() throws Exception {
        File known = file(new File(sd, "Music"), "known.mp3", "x");
        File added = file(new File(sd, "Music"), "new.ogg", "x");
        file(new File(sd, ".hidden"), "secret.mp3", "x");
        file(new File(sd, "Music"), "cover.jpg", "x");
        // one level deeper than the depth limit of 6 path segments lets the scan list
        File deep = sd;
        List<File> expected = new ArrayList<>(List.of(known, added));
        while (deep.getAbsolutePath().split("/").length <= 6) {
            deep = new File(deep, "d");
            File f = file(deep, "t.wav", "x");
            if (deep.getAbsolutePath().split("/").length <= 6) expected.add(f);
        }
        Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        row(audio, known, "Known", "audio/mpeg", 0);
        row(audio, new File(sd, "Music/gone.mp3"), "Gone", "audio/mpeg", 0);

        List<File> reported = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        AudioScanner.scanAudios(app(), null, new IAudioScanListener() {
            public void onScanStart() {
            }

            public void onScanning(File f) {
            }

            public void onScanCompleted(List<File> found) {
                reported.addAll(found);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(new java.util.HashSet<>(expected), new java.util.HashSet<>(reported));
        List<String> rows = new ArrayList<>();
        try (android.database.Cursor c = app().getContentResolver().query(audio, new String[]{"_data", "mime_type"}, null, null, "_data")) {
            while (c.moveToNext()) rows.add(c.getString(0).substring(sd.getAbsolutePath().length()) + " " + c.getString(1));
        }
        List<String> want = new ArrayList<>();
        for (File f : expected) {
            want.add(f.getAbsolutePath().substring(sd.getAbsolutePath().length()) + " "
                    + (f.equals(known) ? "audio/mpeg" : "audio/" + f.getName().substring(f.getName().indexOf('.') + 1)));
        }
        Collections.sort(want);
        assertEquals(want, rows);
    }

    @Test
    public void scanRunsAgainAfterItsListenerThrew() throws Exception {
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        for (CountDownLatch done : List.of(first, second)) {
            AudioScanner.scanAudios(app(), null, new IAudioScanListener() {
                public void onScanStart() {
                }

                public void onScanning(File f) {
                }

                public void onScanCompleted(List<File> found) {
                    done.countDown();
                    if (done == first) throw new IllegalStateException("listener fails");
                }
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
            waitUntil("scan over", 5000, () -> !AudioScanTask.g_bRunning);
        }
    }

    @Test
    public void albumArtUriOfItemGoesToAlbumInfo() {
        MusicTrack track = new MusicTrack("t1", "0", "Title", "Creator", "Album", null,
                new Res(new MimeType("audio", "mpeg"), 1L, "http://127.0.0.1/t1"));
        assertEquals("", AlbumInfo.convertFromItem(track).albumArtURI);
        track.addProperty(new DIDLObject.Property<>(URI.create("http://127.0.0.1/art.jpg"), "albumArtURI"));
        AlbumInfo info = AlbumInfo.convertFromItem(track);
        assertEquals("http://127.0.0.1/art.jpg", info.albumArtURI);
        assertEquals("http://127.0.0.1/t1", info.playUri);
    }
}
