package com.android.wiimu.model.cling_callback.playqueue;

import com.android.wiimu.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One queue as BrowseQueue returns it (read by XmlCurrentQueue): its list info and its tracks in order.
 */
public class CurrentQueueItem {
    /**
     * Stays null until list info is set.
     */
    public ListInfoItem listInfoItem = null;
    /**
     * Never null; tracks are kept in queue order.
     */
    public List<AlbumInfo> albumInfoList = new ArrayList<AlbumInfo>();
}
