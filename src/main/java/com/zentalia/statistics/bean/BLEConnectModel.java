/*
 * Mutable holder for a level string, a module string and an untyped payload, each set and read
 * through plain accessors; payload is an Object, so a reader must cast it to use it.
 */
package com.zentalia.statistics.bean;

public class BLEConnectModel {
    private String level;
    private String module;
    private Object payload;

    public String getLevel() {
        return level;
    }

    public String getModule() {
        return module;
    }

    public Object getPayload() {
        return payload;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
