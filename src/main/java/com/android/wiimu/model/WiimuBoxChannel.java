/*
 * Maps the stereo, left and right output channels to int codes 0, 1 and 2, which toInt returns.
 */
package com.android.wiimu.model;

public enum WiimuBoxChannel{
	
	wiimu_channel_stereo(0),
	wiimu_channel_left(1),
	wiimu_channel_right(2);
	
	int channel;
	
	WiimuBoxChannel(int channelVal)
	{
		this.channel = channelVal;
	}
	public int toInt()
	{
		return this.channel;
	}
}
