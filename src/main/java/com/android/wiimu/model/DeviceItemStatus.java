/*
 * Serializable container for one device's status values: network, identity, firmware, feature and
 * port fields. Each field has a plain getter and setter, and hasNewVersion is the only method that
 * computes anything. Fields start from declared defaults: strings from "", several numeric strings
 * from "0", some ints from -1 or -100, and the two port values as boxed Integers set to 0.
 */
package com.android.wiimu.model;

import java.io.Serializable;

public class DeviceItemStatus implements Serializable {
	
	/**
	 * uuid and upnp_uuid are independent fields. upnp_uuid is also separate from DeviceItem's own
	 * upnp_uuid, so setting one never updates the other.
	 */
	private String uuid = "";
	private String IP = "";
	private String upnp_uuid = "";

	private String groupName = "";
	private String project = "";
	private String eth2 = "";

	private String hideSSID = "";
	private String psk = "";
	
	private int netstat  = 0;
	private String language = "";
	private String mac = "";
	private String build = "";
	private String hardware = "";
	private String firmware = "";
	private String SSID = "";
	private String deviceName = "";
	private String mcu_ver = "";
	private String mcu_ver_new = "";
	private String release = "";
	/**
	 * versionUpdate is the string flag read by hasNewVersion. newVer starts as "0.0.0" and is
	 * never compared with firmware or build here.
	 */
	private String versionUpdate = "0";
	private String newVer = "0.0.0";
	private String router = "";
	/**
	 * These start at -1 rather than 0. A getter that returns 0 therefore means a setter stored 0,
	 * not that the field was never set.
	 */
	private int internet = -1;
	private int device_status  = -1;
	private int mqtt_support = 0;
	private String security = "";
	/**
	 * These string-typed numbers default to "0" rather than "". A caller that parses them as
	 * integers gets 0 before any setter runs, while "" would fail to parse.
	 */
	private String upnp_version = "0";
	private String WifiChannel = "0";
	private String securemode = "0";
	/**
	 * Kept apart from the int streamAll. Neither setter touches the other field, so the two can
	 * disagree.
	 */
	private String streamAllStr = "";
	private String rssi = "";
	private int preset_key = 0;
	private String time = "";
	private String usb = "";
	
	private String alexa_ver = "";
	private String iheartradio_new = "";
	private String tvs_ver = "";
	private String dueros_ver = "";

	private String auth ="";
	private String encry ="";
	private String region ="";
	private String date ="";
	private int tz = 0;
	private int tz2 = 0;
	/**
	 * Boxed so the setters accept null. The getter then returns null, and unboxing that result
	 * into an int throws NullPointerException.
	 */
	private Integer uart_pass_port = 0;
	private Integer communication_port = 0;
	private boolean iscommunication = false;
	/**
	 * An int, distinct from the String language. Each has its own setter, and neither updates the
	 * other.
	 */
	private int languages = 0;
	/**
	 * These five start at -100, so a getter returning -100 means no setter has stored a value,
	 * unless a setter stored -100 itself.
	 */
	private int streams = -100;
	private int streamAll = -100;
	private int external = 0;
	private int plm_support = -100;
	private int capability = -100;
	private int cap1 = -100;
	private int AlexaStatus = 0;
	private int IotStatus = 0;
	
	
	/**
	 * Leaves every field at its declared default, so a new instance reports "" strings, "0"-style
	 * versions and the -1 and -100 markers.
	 */
	public DeviceItemStatus() {
		
	}
	

	public int getAlexaStatus() {
		return AlexaStatus;
	}
	
	public String getAlexa_ver() {
		return alexa_ver;
	}
	
	public String getAuth() {
		return auth;
	}
	
	public String getBuild() {
		return build;
	}
	
	public int getCap1() {
		return cap1;
	}
	
	public int getCapability() {
		return capability;
	}
	public Integer getCommunication_port() {
		return communication_port;
	}
	
	public String getDate() {
		return date;
	}
	
	public String getDeviceName() {
		return deviceName;
	}
	public int getDevice_status() {
		return device_status;
	}
	
	public String getDueros_ver() {
		return dueros_ver;
	}

	public String getEncry() {
		return encry;
	}
	public String getEth2() {
		return eth2;
	}

	public int getExternal() {
		return external;
	}
	
	public String getFirmware() {
		return firmware;
	}
	
	public String getGroupName() {
		return groupName;
	}
	public String getHardware() {
		return hardware;
	}
	public String getHideSSID() {
		return hideSSID;
	}
	
	
	public String getIP() {
		return IP;
	}

	public String getIheartradio_new() {
		return iheartradio_new;
	}
	public int getInternet() {
		return internet;
	}
	
	public int getIotStatus() {
		return IotStatus;
	}
	public String getLanguage() {
		return language;
	}
	
	public int getLanguages() {
		return languages;
	}
	
	public String getMac() {
		return mac;
	}
	
	public String getMcu_ver() {
		return mcu_ver;
	}
	
	public String getMcu_ver_new() {
		return mcu_ver_new;
	}
	public int getMqtt_support() {
		return mqtt_support;
	}
	
	public int getNetstat() {
		return netstat;
	}
	
	public String getNewVer() {
		return newVer;
	}
	
	public int getPlm_support() {
		return plm_support;
	}
	public int getPreset_key() {
		return preset_key;
	}
	
	public String getProject() {
		return project;
	}
	
	public String getPsk() {
		return psk;
	}
	
	
	public String getRegion() {
		return region;
	}
	
	public String getRelease() {
		return release;
	}
	
	public String getRouter() {
		return router;
	}
	
	public String getRssi() {
		return rssi;
	}
	
	public String getSSID() {
		return SSID;
	}
	
	public String getSecuremode() {
		return securemode;
	}
	
	public String getSecurity() {
		return security;
	}
	
	public int getStreamAll() {
		return streamAll;
	}
	
	public String getStreamAllStr() {
		return streamAllStr;
	}
	
	public int getStreams() {
		return streams;
	}
	
	
	public String getTime() {
		return time;
	}
	
	public String getTvs_ver() {
		return tvs_ver;
	}
	
	public int getTz() {
		return tz;
	}
	
	public int getTz2() {
		return tz2;
	}
	
	public Integer getUart_pass_port() {
		return uart_pass_port;
	}
	
	public String getUpnp_uuid() {
		return upnp_uuid;
	}
	public String getUpnp_version() {
		return upnp_version;
	}
	
	public String getUsb() {
		return usb;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public String getVersionUpdate() {
		return versionUpdate;
	}
	
	public String getWifiChannel() {
		return WifiChannel;
	}
	
	/**
	 * True only for the exact string "1". The default "0" gives false, and a null stored through
	 * setVersionUpdate throws NullPointerException here.
	 */
	public boolean hasNewVersion()
	{
		return versionUpdate.equals("1");
	}
	
	/**
	 * Boolean getter in the "is" prefix form. The field defaults to false.
	 */
	public boolean isIscommunication() {
		return iscommunication;
	}
	
	public void setAlexaStatus(int status) {
		this.AlexaStatus = status;
	}
	
	public void setAlexa_ver(String alexa_ver) {
		this.alexa_ver = alexa_ver;
	}
	
	public void setAuth(String auth) {
		this.auth = auth;
	}
	
	public void setBuild(String build) {
		this.build = build;
	}
	
	public void setCap1(int cap1) {
		this.cap1 = cap1;
	}
	
	public void setCapability(int capability) {
		this.capability = capability;
	}
	
	public void setCommunication_port(Integer communication_port) {
		this.communication_port = communication_port;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public void setDevice_status(int device_status) {
		this.device_status = device_status;
	}
	
	public void setDueros_ver(String dueros_ver) {
		this.dueros_ver = dueros_ver;
	}

	public void setEncry(String encry) {
		this.encry = encry;
	}
	
	public void setEth2(String eth2) {
		this.eth2 = eth2;
	}
	
	public void setExternal(int external) {
		this.external = external;
	}
	
	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public void setHardware(String hardware) {
		this.hardware = hardware;
	}
	
	public void setHideSSID(String hideSSID) {
		this.hideSSID = hideSSID;
	}
	
	
	/**
	 * The parameter name differs in case from the field, so IP is assigned without this. setSSID
	 * and setWifiChannel follow the same pattern.
	 */
	public void setIP(String iP) {
		IP = iP;
	}
	
	public void setIheartradio_new(String iheartradio_new) {
		this.iheartradio_new = iheartradio_new;
	}

	public void setInternet(int internet) {
		this.internet = internet;
	}


	public void setIotStatus(int iotStatus) {
		IotStatus = iotStatus;
	}
	
	public void setIscommunication(boolean iscommunication) {
		this.iscommunication = iscommunication;
	}
	


	
	
	public void setLanguage(String language) {
		this.language = language;
	}
	public void setLanguages(int languages) {
		this.languages = languages;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setMcu_ver(String mcu_ver) {
		this.mcu_ver = mcu_ver;
	}
	public void setMcu_ver_new(String mcu_ver_new) {
		this.mcu_ver_new = mcu_ver_new;
	}
	
	public void setMqtt_support(int mqtt_support) {
		this.mqtt_support = mqtt_support;
	}
	
	public void setNetstat(int netstat) {
		this.netstat = netstat;
	}
	public void setNewVer(String newVer) {
		this.newVer = newVer;
	}
	public void setPlm_support(int plm_support) {
		this.plm_support = plm_support;
	}
	
	public void setPreset_key(int preset_key) {
		this.preset_key = preset_key;
	}
	
	public void setProject(String project) {
		this.project = project;
	}
	
	public void setPsk(String psk) {
		this.psk = psk;
	}
	
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	public void setRelease(String release) {
		this.release = release;
	}
	
	public void setRouter(String router) {
		this.router = router;
	}
	
	public void setRssi(String rssi) {
		this.rssi = rssi;
	}
	
	public void setSSID(String sSID) {
		SSID = sSID;
	}
	
	public void setSecuremode(String securemode) {
		this.securemode = securemode;
	}
	
	public void setSecurity(String security) {
		this.security = security;
	}
	/**
	 * Updates only the int streamAll. streamAllStr stays as it was.
	 */
	public void setStreamAll(int streamAll) {
		this.streamAll = streamAll;
	}
	public void setStreamAllStr(String streamAllStr) {
		this.streamAllStr = streamAllStr;
	}
	public void setStreams(int streams) {
		this.streams = streams;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	
	public void setTvs_ver(String tvs_ver) {
		this.tvs_ver = tvs_ver;
	}
	public void setTz(int tz) {
		this.tz = tz;
	}
	public void setTz2(int tz2) {
		this.tz2 = tz2;
	}
	
	public void setUart_pass_port(Integer uart_pass_port) {
		this.uart_pass_port = uart_pass_port;
	}
	
	public void setUpnp_uuid(String upnp_uuid) {
		this.upnp_uuid = upnp_uuid;
	}

	public void setUpnp_version(String upnp_version) {
		this.upnp_version = upnp_version;
	}
	
	public void setUsb(String usb) {
		this.usb = usb;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setVersionUpdate(String versionUpdate) {
		this.versionUpdate = versionUpdate;
	}
	public void setWifiChannel(String wifiChannel) {
		WifiChannel = wifiChannel;
	}


}
