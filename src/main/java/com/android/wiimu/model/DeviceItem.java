/*
 * Serializable record for one device. It holds the device's UPnP uuid, firmware URL, pending slave
 * and mask states and a version string. It also owns a DeviceItemStatus and a DeviceItemMeidaInfo,
 * both created with the item and replaceable through setters. IPendingSlave and IPendingMask
 * supply the string values for the two pending fields, which start as "unkown" and "mask".
 */
package com.android.wiimu.model;

import java.io.Serializable;

public class DeviceItem implements Serializable{
	
	private String upnp_uuid = "";
	private String firmware_url = "";
	private String pendSlave = IPendingSlave.Unkown;
	private String pendMask = IPendingMask.Mask;
	private String version = "0.0";
	
	/**
	 * Both nested objects are non-null right after construction. The setters store whatever they
	 * are given, including null, so callers of the getters rely on what was last set.
	 */
	private DeviceItemStatus devStatus = new  DeviceItemStatus();
	private DeviceItemMeidaInfo deviceInfoExtItem = new DeviceItemMeidaInfo();

	
	public DeviceItem() {}
	
	public DeviceItemStatus getDevStatus() {
		return devStatus;
	}
	
	public DeviceItemMeidaInfo getDeviceInfoExtItem() {
		return deviceInfoExtItem;
	}
	
	public String getFirmware_url() {
		return firmware_url;
	}
	
	public String getPendMask() {
		return pendMask;
	}
	
	public String getPendSlave() {
		return pendSlave;
	}
	
	public String getUpnp_uuid() {
		return upnp_uuid;
	}
	
	public String getVersion() {
		return version;
	}


	public void setDevStatus(DeviceItemStatus devStatus) {
		this.devStatus = devStatus;
	}
	
	public void setDeviceInfoExtItem(DeviceItemMeidaInfo deviceInfoExtItem) {
		this.deviceInfoExtItem = deviceInfoExtItem;
	}
	
	public void setFirmware_url(String firmware_url) {
		this.firmware_url = firmware_url;
	}
	
	public void setPendMask(String pendMask) {
		this.pendMask = pendMask;
	}
	
	public void setPendSlave(String pendSlave) {
		this.pendSlave = pendSlave;
	}
	
	public void setUpnp_uuid(String upnp_uuid) {
		this.upnp_uuid = upnp_uuid;
	}
	
	public void setVersion(String version) {
		
	}
	
	public interface IPendingSlave{
		String Master   = "master";
		String Slave    = "slave";
		String Unkown   = "unkown";
		String ENDRELEASE = "end release";
	}
	
	public interface IPendingMask{
		String Mask   = "mask";
		String Unmask = "unmask";
	}
	
	
}
