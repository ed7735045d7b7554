/*
 * Serializable snapshot of a device's playback state. It holds the source, medium, URI, play
 * status, volume, loop mode, track metadata, times, channel, slave list and battery level. Volume
 * can be set directly, or through a synchronized overload that checks a numeric stamp. That
 * overload refuses a change whose stamp is older than the stored one, and it first resets the
 * stored stamp to "0" when the two stamps are more than 60000 apart.
 */
package com.android.wiimu.model;

import java.io.Serializable;

public class DeviceItemMeidaInfo implements Serializable{
	private String trackSource = "";  
	private String timeStamp = "0";
	private int verUpdateFlag = 0;
	
	private String playMedium = "UNKNOWN";
	private String trackURI = "";
	
	private String playStatus = "STOPPED";
	private int currentVolume = 1;
	
	private int playMode = WiimuQueueLoopMode.wiimu_queue_list.toInt();
	private String trackMetaData = "";
	private long totalTime;
	private long tickTime;
	/**
	 * Starts at WiimuBoxChannel stereo, whose code is 0.
	 */
	private int channel = WiimuBoxChannel.wiimu_channel_stereo.toInt();
	
	private String slaveList  = "";
	
	private int batteryFlag = 0;
	private int batteryPercent = 0;
	
	
	public DeviceItemMeidaInfo() {
	}
	
	public int getBatteryPercent() {
		return batteryPercent;
	}
	
	public int getChannel() {
		return channel;
	}
	
	public int getCurrentVolume() {
		return currentVolume;
	}
	
	public String getPlayMedium() {
		return playMedium;
	}
	
	public int getPlayMode() {
		return playMode;
	}
	
	public String getPlayStatus() {
		return playStatus;
	}
	
	public String getSlaveList() {
		return slaveList;
	}
	
	public long getTickTime() {
		return tickTime;
	}

	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	
	public long getTotalTime() {
		return totalTime;
	}
	
	public String getTrackMetaData() {
		return trackMetaData;
	}
	
	public String getTrackSource() {
		return trackSource;
	}
	
	public String getTrackURI() {
		return trackURI;
	}
	
	public int getVerUpdateFlag() {
		return verUpdateFlag;
	}
	
	
	/**
	 * The percent is capped at 100, so 120 stores 100. Values below 0 are stored unchanged. The
	 * flag is kept in batteryFlag, which has no getter here.
	 */
	public void setBatteryPercent(int flag, int percent) {
		batteryFlag = flag;
		batteryPercent = percent >= 100 ? 100 : percent;
	}


	public void setChannel(int channel) {
		this.channel = channel;
	}



	/**
	 * Both stamps go through Integer.parseInt, so a null or non-numeric stamp throws
	 * NumberFormatException. With stored 5000 and incoming 70000, the gap of 65000 resets the
	 * stored stamp to 0, and the new volume is taken if it differs. With stored 5000 and incoming
	 * 3000, the change is refused as older. Stamp 0 is accepted whenever the volume differs. The
	 * stored stamp advances only when the volume actually changes.
	 */
	public synchronized void setCurrentVolume(int currentVolume, String newStamp){
		int stamp = Integer.parseInt(newStamp);
		int currentStamp = Integer.parseInt(getTimeStamp());
		if(Math.abs(currentStamp - stamp) > 60000) {
			setTimeStamp("0");
			currentStamp = Integer.parseInt(getTimeStamp());
		}
		if(this.currentVolume != currentVolume && (stamp >= currentStamp || stamp == 0)) {
			setTimeStamp(newStamp);
			this.currentVolume = currentVolume;
		}
	}
	
	/**
	 * Neither synchronized nor stamp-checked. It overwrites the volume even when the stamped
	 * overload would have refused it, and leaves timeStamp unchanged.
	 */
	public void setCurrentVolume(int currentVolume) {
		if  (this.currentVolume != currentVolume) {
			this.currentVolume = currentVolume;
		}
	}
	
	public void setPlayMedium(String playMedium) {
		this.playMedium = playMedium;
	}



	public void setPlayMode(int playMode) {
		this.playMode = playMode;
	}

	

	public void setPlayStatus(String playStatus) {
		this.playStatus = playStatus;
	}


	public void setSlaveList(String slaveList) {
		this.slaveList = slaveList;
	}


	public void setTickTime(long tickTime) {
		this.tickTime = tickTime;
	}


	public void setTimeStamp(String stamp) {
		this.timeStamp = stamp;
	}



	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;		
	}
	public void setTrackMetaData(String trackMetaData) {
		this.trackMetaData = trackMetaData;
		
	}

	


	public void setTrackSource(String trackSource) {
		this.trackSource = trackSource;
		
	}
	
	public void setTrackURI(String trackURI) {
		this.trackURI = trackURI;
		
	}
    
	
	public void setVerUpdateFlag(int flag) {
		this.verUpdateFlag = flag;
	}


	
	
}
