package com.android.wiimu.model.cling_callback.playqueue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The speaker's queues (BrowseQueue "TotalQueue", read by XmlTotalQueue): how many, the one playing, and each
 * list's info by list name.
 */
public class PlayQueueItem {
    public int TotalQueue = 0;
    public String CurrentPlayListName = "";
    /**
     * Iterates in insertion order; putting a list name again replaces its earlier entry.
     */
    public Map<String, ListInfoItem> infoMap = new LinkedHashMap<String, ListInfoItem>();
}
