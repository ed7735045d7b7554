/*
 * Common header for event records: a format version, uuid, origin, action and time, set once in
 * the constructor and after that only readable, since the class has no setters.
 */
package com.zentalia.statistics.bean;

public class BaseEventBean {

    private int formatVersion;
    private String uuid;
    private String origin;
    private String action;
    private String currentTime;


    /**
     * currentTime is stored exactly as given, as a String, so no time format is checked or
     * enforced here.
     */
    public BaseEventBean(int formatVersion,String uuid,String origin,String action, String currentTime){
        this.formatVersion = formatVersion;
        this.uuid = uuid;
        this.origin = origin;
        this.action = action;
        this.currentTime = currentTime;
    }

    public String getAction() {
        return action;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public String getOrigin() {
        return origin;
    }

    public String getUuid() {
        return uuid;
    }

}
