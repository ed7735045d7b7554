/*
 * Converts the key-mapping queue between a List<KeyItem> and XML text. The builders write a
 * KeyList header holding ListName and MaxNumber, then one element per item, numbered Key1, Key2
 * and so on; the NoHint variant also adds ActionFlag 1, and clearing sends the header with no
 * keys. For reading, convertFromQueueContext rewrites the numbered Key tags to a plain Key so the
 * SAX handler can match a single name. It then passes the text to parse, which fills KeyItem
 * objects from element text through DefaultHandlerKeyItem.
 */
package com.android.wiimu.model.cling_callback.playqueue.keymappingqueue;

import com.android.wiimu.model.cling_callback.playqueue.xml.XmlUtilPlayQueue;
import com.zentalia.log.ZentaliaLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KeyMappingQueueConstants {
	public static final String ListName = "KeyMappingQueue";
	/**
	 * Written out only as MaxNumber; the builders do not cap the number of items they serialize.
	 */
	public static final int MaxMappingSize = 20;
	private KeyMappingQueueConstants() {
		
	}
	
	/**
	 * The method is synchronized on the class, so only one conversion runs at a time, and a null
	 * xmlContext throws NullPointerException. The regex accepts one or two digits (Key1 to Key99).
	 * A tag such as <Key100> is left as it is, and because no KeyItem is open while its children
	 * are read, they are dropped.
	 */
	public static synchronized List<KeyItem> convertFromQueueContext(String xmlContext) throws IOException, ParserConfigurationException, SAXException{
		xmlContext = xmlContext.replaceAll("<Key\\d{1,2}>", "<Key>");
		xmlContext = xmlContext.replaceAll("</Key\\d{1,2}>", "</Key>");
		ZentaliaLog.i("UPNP-SEARCH", "keymapping xmlContext: "+xmlContext);
		return parse(xmlContext);
	}
	
	public static String getClearMappingQueueContext(){
		// Passing null produces the header with no Key elements.
		return getSetKeyMappingQueueContext(null);
	}
	public static String getSetKeyMappingQueueContext(List<KeyItem> newKeyItems){
		String result = "";
		result += "<?xml version=\"1.0\"?>";
		result += "<KeyList> ";
		result += "<ListName>"+XmlUtilPlayQueue.Encode(ListName)+"</ListName>";
		result += "<MaxNumber>"+MaxMappingSize+"</MaxNumber> ";
		if(newKeyItems != null){
			for(int i = 0; i < newKeyItems.size(); i++){
				// Numbering is positional from 1, so the item at index 0 becomes <Key1>. An item
				// with no name still takes its number, as an empty element.
				result += "<Key"+(i+1)+">";
				KeyItem item = newKeyItems.get(i);
				result += item.getKeyItemXml();
				result += "</Key"+(i+1)+">";
			}
		}
		result += "</KeyList>";
		return result;
	}
	
	/**
	 * Identical to getSetKeyMappingQueueContext except for the ActionFlag element, which is placed
	 * before MaxNumber.
	 */
	public static String getSetKeyMappingQueueContextNoHint(List<KeyItem> newKeyItems){
		String result = "";
		result += "<?xml version=\"1.0\"?>";
		result += "<KeyList> ";
		result += "<ListName>"+XmlUtilPlayQueue.Encode(ListName)+"</ListName>";
		result += "<ActionFlag>1</ActionFlag>";
		result += "<MaxNumber>"+MaxMappingSize+"</MaxNumber> ";
		if(newKeyItems != null){
			for(int i = 0; i < newKeyItems.size(); i++){
				result += "<Key"+(i+1)+">";
				KeyItem item = newKeyItems.get(i);
				result += item.getKeyItemXml();
				result += "</Key"+(i+1)+">";
			}
		}
		result += "</KeyList>";
		return result;
	}
	
	private static List<KeyItem> parse(String xml) throws IOException, ParserConfigurationException, SAXException{
		SAXParserFactory factory = null;
		SAXParser parser = null;
		DefaultHandlerKeyItem handler = null;
		factory = SAXParserFactory.newInstance();
		// Turns off external entity resolution where the factory supports it; if the factory
		// rejects a feature, the exception is swallowed and parsing goes ahead with the defaults.
		try{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}catch(Exception e){
			// parser does not support these features; keep its defaults
		}
		parser = factory.newSAXParser();
		handler = new DefaultHandlerKeyItem();
		parser.parse(new ByteArrayInputStream(xml.getBytes()), handler);
		return handler.getKeyItems();
	}
	
	/**
	 * Holds the Key currently open, the name of the element started most recently, and one text
	 * buffer for each child field.
	 */
	static class DefaultHandlerKeyItem extends DefaultHandler{
		List<KeyItem> keyItems = new ArrayList<KeyItem>();
		KeyItem keyItem;
		String qName = null;
		StringBuffer sbName = new StringBuffer();
		StringBuffer sbUrl = new StringBuffer();
		StringBuffer sbPicUrl = new StringBuffer();
		StringBuffer sbMeta = new StringBuffer();
		StringBuffer sbSource = new StringBuffer();
		public List<KeyItem> getKeyItems(){
			return keyItems;
		}
		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}
		
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// qName is not cleared when an element ends, so text that follows an end tag, such as
			// whitespace between siblings, is appended to a buffer that has already been copied;
			// it is discarded when that buffer is reset at the next start tag of the same name.
			this.qName = qName;
			if(qName == null){
				return;
			}
			// Resetting each buffer at its start tag keeps one key's text from leaking into the
			// next.
			if(qName.equals("Key")){
				keyItem = new KeyItem();
			}else if(qName.equals("Name")){
				sbName = new StringBuffer();
			}else if(qName.equals("Url")){
				sbUrl = new StringBuffer();
			}else if(qName.equals("Metadata")){
				sbMeta = new StringBuffer();
			}else if(qName.equals("PicUrl")){
				sbPicUrl = new StringBuffer();
			}else if(qName.equals("Source")){
				sbSource = new StringBuffer();
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// Elements that arrive while no Key is open, such as ListName, MaxNumber and KeyList,
			// are ignored.
			if(qName == null || keyItem == null){
				return;
			}
			if(qName.equals("Key")){
				// A key counts as a radio key only if it has a non-empty Url; a Key with no Url
				// element keeps the default "" and stays non-radio.
				if(keyItem.Url != null && keyItem.Url.length() > 0){
					keyItem.isRadioKey = true;
				}
				keyItems.add(keyItem);
				keyItem = null;
			}else if(qName.equals("Name")){
				// Only Name and Url are passed through Decode; Metadata, PicUrl and Source are
				// stored exactly as read.
				keyItem.Name = XmlUtilPlayQueue.Decode(sbName.toString());
			}else if(qName.equals("Url")){
				keyItem.Url = XmlUtilPlayQueue.Decode(sbUrl.toString());
			}else if(qName.equals("Metadata")){
				keyItem.Metadata = sbMeta.toString();
			}else if(qName.equals("PicUrl")){
				keyItem.PicUrl = sbPicUrl.toString();
			}else if(qName.equals("Source")){
				keyItem.Source = sbSource.toString();
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			if(qName == null){
				return;
			}
			// SAX may deliver one element's text over several calls, so each call appends to the
			// buffer rather than replacing it.
			String value = new String(ch, start, length);
			if(qName.equals("Key")){
				// text directly inside <Key> is ignored
			}else if(qName.equals("Name")){
				sbName.append(value);
			}else if(qName.equals("Url")){
				sbUrl.append(value);
			}else if(qName.equals("Metadata")){
				sbMeta.append(value);
			}else if(qName.equals("PicUrl")){
				sbPicUrl.append(value);
			}else if(qName.equals("Source")){
				sbSource.append(value);
			}
		}
	}
}
