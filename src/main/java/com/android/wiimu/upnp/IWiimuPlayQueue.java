/*
 * Each action names the target device and hands its result or failure to the callback. Many take a
 * queueContext string, whose text values XmlUtilPlayQueue escapes.
 */
package com.android.wiimu.upnp;

import com.android.wiimu.model.WiimuQueueLoopMode;
import com.android.wiimu.upnp.impl.WiimuActionFailureException;

import org.teleal.cling.model.meta.Device;

/**
 * The PlayQueue actions the SDK offers on a speaker; results reach the IWiimuActionCallback.
 */
public interface IWiimuPlayQueue {

    /**
     * Three ways to append: with a track count (this one may also throw
     * WiimuActionFailureException), with the context alone, or with a start and an end index.
     */
    void appendTracksInQueue(String queueContext, int numberOfTracks, Device device, IWiimuActionCallback callback) throws WiimuActionFailureException;

    void appendTracksInQueue(String queueContext, Device device, IWiimuActionCallback callback);

    void appendTracksInQueueEx(String queueContext, int startIndex, int endIndex, Device device, IWiimuActionCallback callback);

    void backupQueue(String queueContext, Device device, IWiimuActionCallback callback);

    /**
     * With listName "TotalQueue" the reply describes all queues (read by XmlTotalQueue into a
     * PlayQueueItem); with a queue's name it gives that queue's tracks (read by XmlCurrentQueue
     * into a CurrentQueueItem).
     */
    void browseQueue(String listName, Device client, IWiimuActionCallback callback);

    void browseQueueUSBDisk(Device client, IWiimuActionCallback callback);

    void createQueue(String queueContext, Device device, IWiimuActionCallback callback);

    void deleteQueue(String queue, Device client, IWiimuActionCallback callback);

    void getKeyMapping(Device client, IWiimuActionCallback callback);

    void getQueueIndex(Device client, String queueContext, IWiimuActionCallback callback);

    /**
     * The loop mode also arrives unasked in PlayQueue events, where ClientDlnaServiceProvider
     * stores LoopMode as the play mode.
     */
    void getQueueLoopMode(Device client, IWiimuActionCallback callback);

    void searchQueueOnline(String queueName, String condition, int count, Device deviceClient, IWiimuActionCallback callback);

    void getQueueOnline(String queueName, String category, String type, int index, String playlist, Device client, IWiimuActionCallback callback);

    /**
     * The account calls below are keyed by userId; favorites and login also take a type and a
     * token.
     */
    void getUserFavorites(Device client, String userId, String type, String token, IWiimuActionCallback callback);

    void getUserInfo(Device client, String userId, IWiimuActionCallback callback);

    void getUserLogin(Device client, String userId, String password, String type, String token, IWiimuActionCallback callback);

    void getUserLogout(Device client, String userId, IWiimuActionCallback callback);

    void playQueueWithIndex(String queueContext, int songIndex, Device device, IWiimuActionCallback callback);

    void removeTracksInQueue(String queueContext, int startIndex, int endIndex, Device device, IWiimuActionCallback callback);

    void replaceQueue(String queueContext, Device client, IWiimuActionCallback callback);

    void setKeyMapping(String queueContext, Device player, IWiimuActionCallback callback);

    void setQueueLoopMode(WiimuQueueLoopMode loopMode, Device player, IWiimuActionCallback callback);

    /**
     * Declares WiimuActionFailureException, so callers handle a thrown failure as well as
     * callback.failure.
     */
    void setQueuePolicy(String queue, Device player, IWiimuActionCallback callback) throws WiimuActionFailureException;

    void setQueueRecord(String queueContext, String dataService, String datafile, Device deviceClient, IWiimuActionCallback callback);

    void setSongsRecord(String queueContext, String dataService, String datafile, Device deviceClient, IWiimuActionCallback callback);

    void setSpotifyPreset(int index, Device player, IWiimuActionCallback callback);

    /**
     * Unlike the account calls above, registration takes a user name and an email rather than a
     * userId.
     */
    void userRegister(String userName, String password, String email, Device player, IWiimuActionCallback callback);
}
