/*
 * Holds one scan result: an IP address paired with a uuid, plus an optional statUUID and mac that
 * can also be set after construction. toString joins ip, uuid and statUUID with "@", so a record
 * built with the two-argument constructor, where statUUID is null, renders as "ip@uuid@".
 */
package com.android.wiimu.onlineprotect.entity;

public class IPScanEntity {
    private String ip;
    private String uuid;
    private String mac;

    public String getStatUUID() {
        return statUUID;
    }

    public void setStatUUID(String statUUID) {
        this.statUUID = statUUID;
    }

    /**
     * Declared after its accessors, but it is an ordinary field: null unless the three- or
     * four-argument constructor or setStatUUID supplies it.
     */
    private String statUUID;

    public IPScanEntity(String ip, String uuid) {
        this.ip = ip;
        this.uuid = uuid;
    }

    public IPScanEntity(String ip, String uuid, String statUUID) {
        this.ip = ip;
        this.uuid = uuid;
        this.statUUID = statUUID;
    }

    public IPScanEntity(String ip, String uuid, String statUUID, String mac) {
        this.ip = ip;
        this.uuid = uuid;
        this.statUUID = statUUID;
        this.mac = mac;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // The null check keeps "null" out of the text. mac is never part of this string.
        return ip + "@" + uuid + "@" + (statUUID == null ? "" : statUUID);
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
