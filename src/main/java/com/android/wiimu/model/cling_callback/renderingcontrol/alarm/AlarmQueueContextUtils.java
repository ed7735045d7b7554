/*
 * Reads a device's alarm-list XML into AlarmInfo objects. parse() cuts the text at every numbered
 * Item tag, wraps each remaining piece in one Item root and hands it to convert2AlarmInfo.
 * convert2AlarmInfo runs a SAX parse with AlarmContextHandlerImpl and returns its AlarmInfo, or
 * null if parsing throws. The handler collects text into one buffer. At each end tag it maps the
 * trimmed text onto the matching AlarmInfo field, then empties the buffer.
 */
package com.android.wiimu.model.cling_callback.renderingcontrol.alarm;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class AlarmQueueContextUtils {


	/**
	 * Returns null on any parse or conversion error, e.g. a non-numeric Volume, and parse() then
	 * skips that alarm.
	 */
	public static AlarmInfo convert2AlarmInfo(String xml)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the alarm XML comes from the device; never resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			
			AlarmContextHandlerImpl handler = new AlarmContextHandlerImpl();
			parser.parse(new InputSource(new StringReader(xml)), handler);
		
			return handler.getAlarmInfo();
		}catch(Exception e)
		{
			return null;
		}
	}
	
	
	/**
	 * Returns the alarms that parsed, in document order; a failure part-way returns those added so
	 * far, and null input gives an empty list.
	 */
	public static List<AlarmInfo> parse(String xml)
	{
		List<AlarmInfo> list = new ArrayList<AlarmInfo>();
		
		try
		{
		    // Opening and closing ItemN tags become the same marker, so for <L><Item1>x</Item1>
		    // <Item2>y</Item2></L> the split gives <L>, x, a space, y and </L>.
		    xml = xml.replaceAll("<(/?)Item\\d+>", "<SPLITE_ITEM>");

			String[] array = xml.split("<SPLITE_ITEM>");
			
			// With the items inside an enclosing element, as in the example above, the first and
			// last pieces are the text before the first and after the last Item tag, which belong
			// to no alarm.
			array[0] = null;
			array[array.length-1] = null;
			
			for (String piece:array)
			{
				// Pieces of 10 characters or fewer, such as the space between a closing and the
				// next opening Item tag, are skipped.
				if (null == piece || piece.length()<=10)
				{
					continue;
				}
				

				// An item holds several elements (Name, Time, ...): one root makes it a document.
				AlarmInfo alarmInfo = convert2AlarmInfo("<Item>" + piece + "</Item>");
				// Alarms whose Name equals the fixed name checked here are left out of the list.
				if (null == alarmInfo || alarmInfo.getName().equals("定时关闭_queue_clock"))
				{
					continue;
				}


				list.add(alarmInfo);
			}
			

		}
		catch(Exception e)
		{
	
		}
		
		return list;
	}
	
	
	private final static class AlarmContextHandlerImpl extends DefaultHandler
	{

		/**
		 * Holds the text since the last end tag; it is created in startDocument() and emptied
		 * after every end tag.
		 */
		private StringBuffer buf;
		private AlarmInfo alarmInfo = new AlarmInfo();
		
		
		public AlarmContextHandlerImpl() {

		}

		public void characters(char[] ch, int start, int length) {
			buf.append(ch, start, length);
		}

		public void endDocument() {

		}

		public void endElement(String uri, String localName, String qName) {

			
			// A leaf's text here can include whitespace from before its start tag, since the
			// buffer is cleared only at end tags, hence the trim.
			if(qName.equals("Time"))
			{
				alarmInfo.setUTCTime(buf .toString().trim());
			}
			else if(qName.equals("Trigger"))
			{
				// Only the exact text Once gives Once; any other value, including empty, gives
				// EveryDay.
				if(buf .toString().trim().equals("Once"))
				{
					alarmInfo.setTrigger(AlarmInfo.AlarmTrigger.Once);
				}
				else
				{
					alarmInfo.setTrigger(AlarmInfo.AlarmTrigger.EveryDay);
				}
				
			} else if (qName.equals("Enable")) {
				// Only the text 1 enables the alarm; any other value disables it.
				if (buf.toString().trim().equals("1")) {
					alarmInfo.setEnable(AlarmInfo.AlarmEnable.Enable);
				} else {
					alarmInfo.setEnable(AlarmInfo.AlarmEnable.Disable);
				}
			} else if (qName.equals("DaysSpecial")) {

				String value = buf.toString().trim();
				alarmInfo.setDaysSpecial(value);


			} else if (qName.equals("Context")) {
 
				String value = buf.toString().trim();
				alarmInfo.setContext(value);


			} else if (qName.equals("Volume")) {

				String value = buf.toString().trim();
				// Parsed as a double and truncated, e.g. 35.7 becomes 35; a non-numeric value
				// throws, and convert2AlarmInfo returns null.
				double volume = Double.parseDouble(value);				
				alarmInfo.setVolume((int) volume);

			} else if (qName.equals("Method")) {

				String value = buf.toString().trim();

				// An unrecognised method leaves the alarm's method as it was.
				if (value.equals("PlayUrl")) {
					alarmInfo.setMethod(AlarmInfo.AlarmMethod.PlayUrl);
				} else if (value.equals("RunScript")) {
					alarmInfo.setMethod(AlarmInfo.AlarmMethod.RunScript);
				} else if (value.equals("PlayQueue")) {
					alarmInfo.setMethod(AlarmInfo.AlarmMethod.PlayQueue);
				} else if (value.equals("Stop")) {
					alarmInfo.setMethod(AlarmInfo.AlarmMethod.Stop);
				}

			} else if (qName.equals("Name")) {
				
				String value = buf.toString().trim();
				alarmInfo.setName(value);

			}

			// Cleared after every end tag, including parents such as Item, whose buffer then holds
			// only the whitespace after their last child.
			buf.delete(0, buf.length());
		}

		public AlarmInfo getAlarmInfo() {
			return alarmInfo;
		}

		public void startDocument() {
			buf = new StringBuffer();
		}

	

	}
	
	
	
	
	
	
}
