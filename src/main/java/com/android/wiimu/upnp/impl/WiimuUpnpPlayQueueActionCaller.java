/*
 * Routes every PlayQueue action through one process-wide object, so callers keep a single
 * reference while the object that does the work can be swapped. The eagerly created singleton
 * holds a volatile helper, and each interface method reads that field and hands it the same
 * arguments in the same order. The methods return nothing and add no checks, defaults or
 * threading. A swap applies to calls made after it, while a call already running keeps the helper
 * it read. Exceptions the helper throws, the checked WiimuActionFailureException included, reach
 * the caller unchanged.
 */
package com.android.wiimu.upnp.impl;

import com.android.wiimu.model.WiimuQueueLoopMode;
import com.android.wiimu.upnp.IWiimuActionCallback;
import com.android.wiimu.upnp.IWiimuPlayQueue;

import org.teleal.cling.model.meta.Device;

/**
 * The PlayQueue helper WiimuUpnpActionCaller hands out: each call goes to WiimuPlayQueueImpl
 * unless setPlayQueueHelper put another helper in its place.
 */
public class WiimuUpnpPlayQueueActionCaller implements IWiimuPlayQueue {

    /**
     * Created when the class is initialised, so getInstance never returns null and needs no
     * locking; the private constructor keeps this the only instance.
     */
    private static final WiimuUpnpPlayQueueActionCaller instance = new WiimuUpnpPlayQueueActionCaller();

    /**
     * Volatile so that a helper set on one thread is seen by calls made on any other. It must not
     * be null: every forwarding method dereferences it without a check, so a null here makes each
     * later call throw NullPointerException.
     */
    private volatile IWiimuPlayQueue helper = new WiimuPlayQueueImpl();

    private WiimuUpnpPlayQueueActionCaller() {
    }

    public static WiimuUpnpPlayQueueActionCaller getInstance() {
        return instance;
    }

    /**
     * Because the instance is shared, the new helper takes over for every caller at once, not only
     * the one that set it.
     */
    public void setPlayQueueHelper(IWiimuPlayQueue helper) {
        this.helper = helper;
    }

    /**
     * The counted overload; unlike the overload without a count, it declares
     * WiimuActionFailureException, which the helper can throw straight through to the caller.
     */
    @Override
    public void appendTracksInQueue(String queueContext, int numberOfTracks, Device device, IWiimuActionCallback callback) throws WiimuActionFailureException {
        helper.appendTracksInQueue(queueContext, numberOfTracks, device, callback);
    }

    @Override
    public void appendTracksInQueue(String queueContext, Device device, IWiimuActionCallback callback) {
        helper.appendTracksInQueue(queueContext, device, callback);
    }

    @Override
    public void appendTracksInQueueEx(String queueContext, int startIndex, int endIndex, Device device, IWiimuActionCallback callback) {
        // startIndex and endIndex go on as given, with no range or order check here, so any
        // validation of the span is up to the helper.
        helper.appendTracksInQueueEx(queueContext, startIndex, endIndex, device, callback);
    }

    @Override
    public void backupQueue(String queueContext, Device device, IWiimuActionCallback callback) {
        helper.backupQueue(queueContext, device, callback);
    }

    @Override
    public void browseQueue(String listName, Device client, IWiimuActionCallback callback) {
        helper.browseQueue(listName, client, callback);
    }

    @Override
    public void browseQueueUSBDisk(Device client, IWiimuActionCallback callback) {
        helper.browseQueueUSBDisk(client, callback);
    }

    @Override
    public void createQueue(String queueContext, Device device, IWiimuActionCallback callback) {
        helper.createQueue(queueContext, device, callback);
    }

    @Override
    public void deleteQueue(String queue, Device client, IWiimuActionCallback callback) {
        helper.deleteQueue(queue, client, callback);
    }

    @Override
    public void getKeyMapping(Device client, IWiimuActionCallback callback) {
        helper.getKeyMapping(client, callback);
    }

    @Override
    public void getQueueIndex(Device client, String queueContext, IWiimuActionCallback callback) {
        helper.getQueueIndex(client, queueContext, callback);
    }

    @Override
    public void getQueueLoopMode(Device client, IWiimuActionCallback callback) {
        helper.getQueueLoopMode(client, callback);
    }

    @Override
    public void searchQueueOnline(String queueName, String condition, int count, Device deviceClient, IWiimuActionCallback callback) {
        helper.searchQueueOnline(queueName, condition, count, deviceClient, callback);
    }

    @Override
    public void getQueueOnline(String queueName, String category, String type, int index, String playlist, Device client, IWiimuActionCallback callback) {
        helper.getQueueOnline(queueName, category, type, index, playlist, client, callback);
    }

    @Override
    public void getUserFavorites(Device client, String userId, String type, String token, IWiimuActionCallback callback) {
        helper.getUserFavorites(client, userId, type, token, callback);
    }

    @Override
    public void getUserInfo(Device client, String userId, IWiimuActionCallback callback) {
        helper.getUserInfo(client, userId, callback);
    }

    /**
     * The password and token pass through untouched; this layer neither stores nor transforms
     * them.
     */
    @Override
    public void getUserLogin(Device client, String userId, String password, String type, String token, IWiimuActionCallback callback) {
        helper.getUserLogin(client, userId, password, type, token, callback);
    }

    @Override
    public void getUserLogout(Device client, String userId, IWiimuActionCallback callback) {
        helper.getUserLogout(client, userId, callback);
    }

    @Override
    public void playQueueWithIndex(String queueContext, int songIndex, Device device, IWiimuActionCallback callback) {
        helper.playQueueWithIndex(queueContext, songIndex, device, callback);
    }

    /**
     * As with appendTracksInQueueEx, the index span is passed on unchecked; an empty or reversed
     * span is the helper's to handle.
     */
    @Override
    public void removeTracksInQueue(String queueContext, int startIndex, int endIndex, Device device, IWiimuActionCallback callback) {
        helper.removeTracksInQueue(queueContext, startIndex, endIndex, device, callback);
    }

    @Override
    public void replaceQueue(String queueContext, Device client, IWiimuActionCallback callback) {
        helper.replaceQueue(queueContext, client, callback);
    }

    @Override
    public void setKeyMapping(String queueContext, Device player, IWiimuActionCallback callback) {
        helper.setKeyMapping(queueContext, player, callback);
    }

    @Override
    public void setQueueLoopMode(WiimuQueueLoopMode loopMode, Device player, IWiimuActionCallback callback) {
        helper.setQueueLoopMode(loopMode, player, callback);
    }

    /**
     * Declares WiimuActionFailureException, so callers must handle it even though this method only
     * forwards.
     */
    @Override
    public void setQueuePolicy(String queue, Device player, IWiimuActionCallback callback) throws WiimuActionFailureException {
        helper.setQueuePolicy(queue, player, callback);
    }

    @Override
    public void setQueueRecord(String queueContext, String dataService, String datafile, Device deviceClient, IWiimuActionCallback callback) {
        helper.setQueueRecord(queueContext, dataService, datafile, deviceClient, callback);
    }

    @Override
    public void setSongsRecord(String queueContext, String dataService, String datafile, Device deviceClient, IWiimuActionCallback callback) {
        helper.setSongsRecord(queueContext, dataService, datafile, deviceClient, callback);
    }

    @Override
    public void setSpotifyPreset(int index, Device player, IWiimuActionCallback callback) {
        helper.setSpotifyPreset(index, player, callback);
    }

    @Override
    public void userRegister(String userName, String password, String email, Device player, IWiimuActionCallback callback) {
        helper.userRegister(userName, password, email, player, callback);
    }
}
