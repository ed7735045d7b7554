/*
 * Plain mutable holder of one alarm's fields; every field has a getter and a setter, and no value
 * is checked.
 */
package com.android.wiimu.model.cling_callback.renderingcontrol.alarm;

/**
 * One alarm of a speaker's alarm queue (RenderingControl GetAlarmQueue), as AlarmQueueContextUtils reads it.
 */
public class AlarmInfo {

    public enum AlarmTrigger {
        Once, EveryDay
    }

    public enum AlarmEnable {
        Enable, Disable
    }

    public enum AlarmMethod {
        PlayUrl, RunScript, PlayQueue, Stop
    }

    /**
     * Strings start empty rather than null, so a fresh instance returns no null string unless a
     * setter stored one.
     */
    private String name = "";
    private String utcTime = "";
    /**
     * A new alarm is a disabled one-time alarm until the setters say otherwise.
     */
    private AlarmTrigger trigger = AlarmTrigger.Once;
    private AlarmEnable enable = AlarmEnable.Disable;
    private String daysSpecial = "";
    private String context = "";
    /**
     * Zero until set; no range is enforced here.
     */
    private int volume;
    /**
     * The only field without a default: getMethod returns null until setMethod is called.
     */
    private AlarmMethod method;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUTCTime() {
        return utcTime;
    }

    public void setUTCTime(String utcTime) {
        this.utcTime = utcTime;
    }

    public AlarmTrigger getTrigger() {
        return trigger;
    }

    public void setTrigger(AlarmTrigger trigger) {
        this.trigger = trigger;
    }

    public AlarmEnable getEnable() {
        return enable;
    }

    public void setEnable(AlarmEnable enable) {
        this.enable = enable;
    }

    public String getDaysSpecial() {
        return daysSpecial;
    }

    public void setDaysSpecial(String daysSpecial) {
        this.daysSpecial = daysSpecial;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public AlarmMethod getMethod() {
        return method;
    }

    /**
     * Accepts null, which puts the alarm back to having no method.
     */
    public void setMethod(AlarmMethod method) {
        this.method = method;
    }
}
