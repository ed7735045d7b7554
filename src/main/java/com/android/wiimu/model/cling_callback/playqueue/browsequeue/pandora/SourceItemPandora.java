/*
 * Holds a queue source entry of this kind, adding proxy, login, station and search-mark strings to
 * the SourceItemBase fields. isLoginOK derives the login state from MarkSearch, and toString lists
 * every field for logging.
 */
package com.android.wiimu.model.cling_callback.playqueue.browsequeue.pandora;

import com.android.wiimu.model.cling_callback.playqueue.browsequeue.SourceItemBase;

public class SourceItemPandora extends SourceItemBase{

	public String Http_proxy = "";
	public String Login_username = "";
	public String Login_password = "";
	public String StationID = "0";
	public String MarkSearch = "0";
	
	/**
	 * Uses the same rule as the other source type: only a trimmed MarkSearch of exactly "1" means
	 * logged in, and null gives false.
	 */
	public boolean isLoginOK(){
		boolean result = false;
		if(MarkSearch != null){
			if(MarkSearch.trim().equals("1")){
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public String toString() {
		return "SourceItemPandora [Name=" + Name + ", Source=" + Source
				+ ", SearchUrl=" + SearchUrl + ", Quality=" + Quality
				+ ", UpdateTime=" + UpdateTime + ", LastPlayIndex="
				+ LastPlayIndex + ", TrackNumber=" + TrackNumber
				+ ", Http_proxy=" + Http_proxy + ", Login_username="
				+ Login_username + ", Login_password=" + Login_password
				+ ", StationID=" + StationID + ", MarkSearch=" + MarkSearch
				+ "]";
	}
	
	
	
}
