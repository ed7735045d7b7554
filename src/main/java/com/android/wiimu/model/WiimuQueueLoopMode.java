/*
 * Gives each play-queue loop or shuffle mode a fixed integer code from 0 to 4, which toInt
 * returns.
 */
package com.android.wiimu.model;

public enum  WiimuQueueLoopMode {
    wiimu_queue_listrepeat(0),
    wiimu_queue_singlerepeat(1),
    wiimu_queue_shufflerepeat(2),
    wiimu_queue_shuffle(3),
    wiimu_queue_list(4);

    int loopmode;
    private WiimuQueueLoopMode(int loopmode) {
       this.loopmode = loopmode;
    }

    public int toInt() {
        return this.loopmode;
    }
}
