/*
 * Describes the device and app: OS type, model and version, app name, version and id, uuid, SDK
 * version and format version. All values come in through one constructor and are read through
 * getters; the class has no setters.
 */
package com.zentalia.statistics.bean;

public class InitDeviceBean {
    private String appName;
    private String appVersion;
    private int formatVersion;
    private String osModel;
    private String osType;
    private String osVersion;
    private String sdkVersion;
    private String uuid;
    /**
     * The constructor never assigns deviceList, so getDeviceList returns null unless something
     * else fills the field.
     */
    private String[] deviceList;
    private String appId;


    /**
     * Argument order differs from field order, so swapping two adjacent String arguments still
     * compiles but stores values in the wrong fields.
     */
    public InitDeviceBean(String osType, String appVersion, String appName, String osVersion, String osModel, String uuid, int formatVersion, String sdkVersion, String appId) {
        this.osType = osType;
        this.appVersion = appVersion;
        this.appName = appName;
        this.osVersion = osVersion;
        this.osModel = osModel;
        this.uuid = uuid;
        this.formatVersion = formatVersion;
        this.sdkVersion = sdkVersion;

        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String[] getDeviceList() {
        return deviceList;
    }

    public int getFormatVersion() {
        return formatVersion;
    }

    public String getOsModel() {
        return osModel;
    }

    public String getOsType() {
        return osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getUuid() {
        return uuid;
    }

}
