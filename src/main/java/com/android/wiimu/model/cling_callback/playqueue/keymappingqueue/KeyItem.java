/*
 * One key-mapping slot together with its serialization into XML child elements;
 * KeyMappingQueueConstants wraps each result in a numbered Key element and parses that form back
 * into KeyItem objects.
 */
package com.android.wiimu.model.cling_callback.playqueue.keymappingqueue;

import com.android.wiimu.model.cling_callback.playqueue.xml.XmlUtilPlayQueue;

public class KeyItem {
	public String Name = "";
	public String Url = "";
	public String PicUrl = "";
	public String Metadata = "";
	public String Source = "";
	//mapping的item本身不一定是radio，如果有url，则说明是radio。
	public boolean isRadioKey = false;
	/**
	 * A name made only of whitespace counts as no name.
	 */
	public boolean hasName(){
		return Name != null && Name.trim().length() != 0;
	}
	/**
	 * Returns "" for an unnamed item, so the caller writes an empty Key element for it. Each value
	 * is decoded before it is encoded, so text that is already encoded is not encoded twice. A
	 * null field becomes an empty element, and Url and Metadata are written only for radio keys.
	 */
	public String getKeyItemXml() {
		String result = "";
		if(hasName()){
			result += "<Name>"+XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(Name != null ? Name : ""))+"</Name>";
			result += "<PicUrl>"+XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(PicUrl != null ? PicUrl : ""))+"</PicUrl>";
			result += "<Source>"+XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(Source != null ? Source : ""))+"</Source>";
			if(isRadioKey){
				result += "<Url>"+XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(Url != null ? Url : ""))+"</Url>";
				result += "<Metadata>"+XmlUtilPlayQueue.Encode(XmlUtilPlayQueue.Decode(Metadata != null ? Metadata : ""))+"</Metadata>";
			}
		}
		return result;
	}
}
