package com.android.wiimu.model.cling_callback.playqueue;

/**
 * The info of one queue (list) on the speaker.
 */
public class ListInfoItem {
    /**
     * Fields start as empty strings and zeros, so an unset one is never null.
     */
    public String Name = "";
    public String Source = "";
    public String SearchUrl = "";
    public int TrackNumber = 0;
    public int Quality = 0;
    public long UpdateTime = 0;
    public int LastPlayIndex = 0;
}
