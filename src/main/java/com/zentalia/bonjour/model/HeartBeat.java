/*
 * Small mutable record of a label and a millisecond timestamp; a new instance starts as "heart"
 * with the current wall-clock time, and the chained setters overwrite either.
 */
package com.zentalia.bonjour.model;

public class HeartBeat {
    private String heart = "";
    private long time = 0;

    public HeartBeat() {
        heart = "heart";
        time = System.currentTimeMillis();
    }

    public HeartBeat setHeart(String heart) {
        this.heart = heart;
        return this;
    }

    public HeartBeat setTime(long time) {
        this.time = time;
        return this;
    }

    public String getHeart() {
        return heart;
    }

    public long getTime() {
        return time;
    }
}
