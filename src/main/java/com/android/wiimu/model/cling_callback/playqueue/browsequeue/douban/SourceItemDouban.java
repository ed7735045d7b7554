/*
 * Holds one queue source entry of this kind as plain strings, on top of the fields inherited from
 * SourceItemBase, and exposes fixed collect-state and collect-action strings through static
 * getters. isLoginOK derives the login state from MarkSearch, and toString joins the inherited and
 * own fields into one line for logging.
 */
package com.android.wiimu.model.cling_callback.playqueue.browsequeue.douban;

import com.android.wiimu.model.cling_callback.playqueue.browsequeue.SourceItemBase;

public class SourceItemDouban extends SourceItemBase{
	/**
	 * Fixed collect-state and collect-action strings, which callers outside the class can reach
	 * only through the static getters below.
	 */
	private static String DoubanCollectTypeTrue = "true";
	private static String DoubanCollectTypeFalse = "false";
	private static String DoubanCollectTypeDisabled = "disabled";
	private static String DoubanCollectActionTrue = "collect";
	private static String DoubanCollectActionFalse = "uncollect";
	
	
	public String Login_username = "";
	public String Login_password = "";
	/**
	 * Flags and counters are kept as strings, mostly defaulting to "0", so any caller that needs
	 * numbers must parse them itself.
	 */
	public String AutoGenerate = "0";
	public String StationLimit = "0";
	public String MarkSearch = "0";
	public String StationID = "0";
	public String Description = "";
	public String Group_name = "";
	public String Collected = "";
/**
 * 当前播放列表总的条目数
 */
	public String MaxTrackNumber = "";
	/**
	 * 当前播放页码数
	 */
	public String CurrentPage = "0";
	/**
	 * 总共有多少页
	 */
	public String TotalPages = "0";
	public String Tracks = "0";
	public String Icon = "";
	public String UserID = "0";
	public String LikeNum = "0";
	public String BannedNum = "0";
	public String PlayedNum = "0";
	public String ProStatus = "";
	public String ProExprieDate = "";
	
	public static String getCollectTypeTrue(){
		return DoubanCollectTypeTrue;
	}
	
	public static String getCollectTypeFalse(){
		return DoubanCollectTypeFalse;
	}
	
	public static String getCollectTypeDisabled(){
		return DoubanCollectTypeDisabled;
	}
	
	public static String getCollectActionTrue(){
		return DoubanCollectActionTrue;
	}
	
	public static String getCollectActionFalse(){
		return DoubanCollectActionFalse;
	}
	
	/**
	 * Returns true only when MarkSearch, trimmed, equals "1" exactly. Null, empty, "0" or any
	 * other text give false; for example " 1 " gives true, while "01" gives false.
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
		return "SourceItemDouban [Name=" + Name + ", Source=" + Source
				+ ", SearchUrl=" + SearchUrl + ", Quality=" + Quality
				+ ", UpdateTime=" + UpdateTime + ", LastPlayIndex="
				+ LastPlayIndex + ", TrackNumber=" + TrackNumber
				+ ", Login_username=" + Login_username + ", Login_password="
				+ Login_password + ", StationID=" + StationID
				+ ", StationLimit=" + StationLimit + ", AutoGenerate="
				+ AutoGenerate + ", MarkSearch=" + MarkSearch + ", icon="
				+ Icon + ", userID=" + UserID + ", likeNum=" + LikeNum
				+ ", bannedNum=" + BannedNum + ", playedNum=" + PlayedNum
				+ ", proStatus=" + ProStatus + ", proExprieDate="
				+ ProExprieDate + ", tracks=" + Tracks + ", Description="
				+ Description + ", Group_name=" + Group_name + ", Collected="
				+ Collected + ", TotalPages=" + TotalPages 
				+ ", CurrentPage=" + CurrentPage + ", MaxTrackNumber=" 	+ MaxTrackNumber +"]";
	}
	
	
}
