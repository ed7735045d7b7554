/*
 * Turns a device's total-queue XML into a PlayQueueItem holding the total count, the current
 * list's name and a ListInfoItem per list. convert2TotalQueue renames numbered List tags to
 * ListRoot and runs a SAX parse with TotalQueueXmlHandler. startElement() creates the result at
 * PlayQueue and a new ListInfoItem at each ListRoot. characters() fills fields by the current tag,
 * and endElement() files each finished list into infoMap under its Name.
 */
package com.android.wiimu.model.cling_callback.playqueue.xml;

import com.android.wiimu.model.cling_callback.playqueue.ListInfoItem;
import com.android.wiimu.model.cling_callback.playqueue.PlayQueueItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlTotalQueue {

	public static class TotalQueueXmlHandler extends DefaultHandler {

		final String ListRoot = "ListRoot";
		final String ListRootStart = "<" + ListRoot + ">";
		final String ListRootEnd = "</" + ListRoot + ">";
		String label = null;
		PlayQueueItem playQueuItem = null;
		/**
		 * Holds -1 before any CurrentPlayList, 0 inside it until its first Name closes, then 1;
		 * only at 0 does a Name go to CurrentPlayListName.
		 */
		int parsedNameCount = -1;
		ListInfoItem listInfoItem = null;
		/** The text of the element being read: the parser may split it, e.g. at an entity. */
		StringBuilder text = new StringBuilder();

		@Override
		public void characters(char[] ch, int start, int length) {
			if (null != label) {
				// text is reset at each start tag, so repeated calls for one element build its
				// whole value, and the last call sets the field.
				String value = text.append(ch, start, length).toString().trim();

				if (label.equals("TotalQueue")) {
					// There is no fallback here: a non-numeric value throws, which ends the parse
					// and makes convert2TotalQueue return null; the numeric fields below behave
					// the same.
					playQueuItem.TotalQueue = Integer.parseInt(value);
				}

				else if (label.equals("Name")) {

					// the first Name after CurrentPlayList is the current list's name
					if (0 == parsedNameCount) {
						playQueuItem.CurrentPlayListName = value;
					} else {
						// Names outside CurrentPlayList are dropped until the first ListRoot has
						// created an item.
						if (null != listInfoItem) {
							listInfoItem.Name = value;
						}
					}
				} else if (label.equals("ListInfo")) {

				} else if (label.equals("Source")) {
					listInfoItem.Source = value;

				} else if (label.equals("SearchUrl")) {
					listInfoItem.SearchUrl = value;

				} else if (label.equals("TrackNumber")) {

					listInfoItem.TrackNumber = Integer.parseInt(value);

				}

				else if (label.equals("Quality")) {

					listInfoItem.Quality = Integer.parseInt(value);

				}

				else if (label.equals("UpdateTime")) {

					listInfoItem.UpdateTime = Long.parseLong(value);

				}

				else if (label.equals("LastPlayIndex")) {

					listInfoItem.LastPlayIndex = Integer.parseInt(value);

				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			this.label = qName;

			if (qName.equals(ListRoot)) {
				// Keys the finished list by the Name read inside this ListRoot.
				playQueuItem.infoMap.put(listInfoItem.Name, listInfoItem);
			} else if (qName.equals("Name") && 0 == parsedNameCount) {
				parsedNameCount++;
			}
			// Clearing label makes whitespace between an end tag and the next start tag fall
			// outside every branch of characters().
			this.label = null;
		}

		public PlayQueueItem getPlayQueuItem() {
			return playQueuItem;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes) {
			this.label = name;
			text.setLength(0);
			if (name.equals("PlayQueue")) {
				playQueuItem = new PlayQueueItem();
			} else if (name.equals("CurrentPlayList")) {
				parsedNameCount = 0;
			} else if (name.equals(ListRoot)) {
				listInfoItem = new ListInfoItem();
			}
		}
	}

	/**
	 * Synchronized on the class, so concurrent calls run one at a time; returns null when parsing
	 * throws.
	 */
	public static synchronized PlayQueueItem convert2TotalQueue(String xml) {
		PlayQueueItem totalQueue = null;

		// Example: <List3> becomes <ListRoot>, while tags such as <ListInfo> are left alone
		// because the pattern needs digits.
		xml = xml.replaceAll("<List[0-9]+>", "<ListRoot>");
		xml = xml.replaceAll("</List[0-9]+>", "</ListRoot>");
		try {
			InputStream inputStream = new ByteArrayInputStream(xml.getBytes("utf-8"));
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the queue XML comes from the device; never resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();

			TotalQueueXmlHandler saxHandler = new TotalQueueXmlHandler();
			parser.parse(inputStream, saxHandler);
			inputStream.close();
			totalQueue = saxHandler.getPlayQueuItem();

		} catch (Exception e) {

			e.printStackTrace();
		}
		return totalQueue;
	}

}
