package org.lanvalia.mediaserver;

import com.android.wiimu.model.AlbumInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared tracks as AlbumInfo by their item id, the track count, and the album covers found among the images
 * (title to URL).
 */
public class ContentItemData {
    /**
     * The one shared instance, reached through me().
     */
    private static final ContentItemData instance = new ContentItemData();

    /**
     * A concurrent map, used outside the lock that guards items and audioSize.
     */
    public final Map<String, String> searchCovers = new ConcurrentHashMap<String, String>();
    /**
     * Insertion order is kept. Adding an id again replaces its track but keeps its first place.
     */
    private final Map<String, AlbumInfo> items = new LinkedHashMap<String, AlbumInfo>();
    private int audioSize = 0;

    private ContentItemData() {
    }

    public static ContentItemData me() {
        return instance;
    }

    public synchronized void addItem(String id, AlbumInfo info) {
        items.put(id, info);
    }

    /** The tracks in the order they were added. */
    public synchronized List<AlbumInfo> getItems() {
        // A copy, so callers can iterate while tracks are being added.
        return new ArrayList<AlbumInfo>(items.values());
    }

    public synchronized void setAudioSize(int size) {
        audioSize = size;
    }

    public synchronized int getAudioSize() {
        return audioSize;
    }
}
