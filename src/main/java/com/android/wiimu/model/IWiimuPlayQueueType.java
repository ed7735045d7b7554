package com.android.wiimu.model;

/**
 * Source types of play-queue entries (AlbumInfo.sourceType).
 */
public interface IWiimuPlayQueueType {
    /** Tracks the phone's own media server shares. */
    String ExtLocalQueue = "ExtLocalQueue";
}
