package com.android.wiimu.firmwarex;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One getMvRomDownloadStatus report: the upgrade state (FirmwareNewUpdater.MV_UP_STATUS_*), the
 * image split in count chunks of which dcount are downloaded, the current chunk's size and
 * download progress in percent, and the downloaded, total and written bytes.
 */
public class FirmwareStatus {
    public int status;
    public int count;
    public int dcount;
    public long csize;
    public int progress;
    public long dsize;
    public long tsize;
    public long wsize;

    /**
     * The report in a JSON reply, or null when the reply is not a JSON object with a status
     * (e.g. "unknown command").
     */
    public static FirmwareStatus convertFromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // Only status is required; a status that is not a number makes getInt throw, and that
            // also gives null.
            if (!o.has("status")) {
                return null;
            }
            FirmwareStatus s = new FirmwareStatus();
            s.status = o.getInt("status");
            // Fields other than status fall back to 0 when absent or not numeric, so a partial
            // report still converts.
            s.count = o.optInt("count");
            s.dcount = o.optInt("dcount");
            s.csize = o.optLong("csize");
            s.progress = o.optInt("progress");
            s.dsize = o.optLong("dsize");
            s.tsize = o.optLong("tsize");
            s.wsize = o.optLong("wsize");
            return s;
        } catch (JSONException e) {
            return null;
        }
    }
}
