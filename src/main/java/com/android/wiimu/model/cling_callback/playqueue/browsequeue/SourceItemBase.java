package com.android.wiimu.model.cling_callback.playqueue.browsequeue;

/**
 * The list info every music source entry carries, kept as strings.
 */
public class SourceItemBase {
    public String Name = "";
    public String Source = "";
    public String SearchUrl = "";
    /**
     * Numbers are kept as text and default to "0", so an unset one still parses as zero.
     */
    public String Quality = "0";
    public String UpdateTime = "0";
    public String LastPlayIndex = "0";
    public String TrackNumber = "0";
}
