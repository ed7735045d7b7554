/*
 * Turns a device's current-queue XML into one CurrentQueueItem. convert2CurrentQueue renames every
 * numbered Track tag to TrackRoot, so one handler rule matches all tracks, then runs a SAX parse
 * with CurrentQueueXmlHandler. The handler keeps the last start tag in label and the text since it
 * in text. characters() fills buffers and list fields from that text. endElement() builds the
 * ListInfoItem after ListName and attaches it at ListInfo. It also turns each Metadata, plus the
 * URL read before it, into an AlbumInfo that is added when the track closes.
 */
package com.android.wiimu.model.cling_callback.playqueue.xml;

import com.android.wiimu.model.AlbumInfo;
import com.android.wiimu.model.cling_callback.playqueue.AlbumInfoXmlParse;
import com.android.wiimu.model.cling_callback.playqueue.CurrentQueueItem;
import com.android.wiimu.model.cling_callback.playqueue.ListInfoItem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlCurrentQueue {

	static class CurrentQueueXmlHandler extends DefaultHandler {

		final String TrackRoot = "TrackRoot";
		final String TrackRootStart = "<" + TrackRoot + ">";
		final String TrackRootEnd = "</" + TrackRoot + ">";

		/**
		 * Result of the parse; it stays null when the XML has no PlayList element, and a later
		 * PlayList replaces an earlier one.
		 */
		CurrentQueueItem curQueueItem = null;
		ListInfoItem listInfoItem = null;
		AlbumInfo albumInfo = null;
		StringBuffer metadataBuf = null;
		StringBuffer playURLBuf = null;
		StringBuffer listnameBuf = null;

		/**
		 * Name of the most recent start tag; endElement() never clears it, so whitespace after an
		 * end tag is handled under the last opened tag and rebuilds the same buffer from the same
		 * accumulated text.
		 */
		String label = null;
		/** The text since the last start tag: the parser may split an element's text, e.g. at an entity. */
		StringBuilder text = new StringBuilder();

		@Override
		public void characters(char[] ch, int start, int length) {
			if (label != null) {

				// Each call re-reads all the text since the start tag, so the last call for an
				// element leaves its full trimmed value in the field.
				String value = text.append(ch, start, length).toString().trim();

				// A PlayList text event starts a fresh item and name buffer again (the start tag
				// made them, for XML without text after it).
				if (label.equals("PlayList")) {
					curQueueItem = new CurrentQueueItem();
					listnameBuf = new StringBuffer();
				}

				else if (label.equals("ListName")) {
					// value is all the text since the start tag, as the parser may deliver one
					// element's text in several characters() calls.
					listnameBuf = new StringBuffer(value);

				} else if (label.equals("ListInfo")) {

				} else if (label.equals("SourceName")) {
					// listInfoItem is created only when ListName closes, so SourceName and the
					// fields below land in it only when ListName comes first.
					listInfoItem.Source = value;

				} else if (label.equals("SearchUrl")) {
					listInfoItem.SearchUrl = value;

				} else if (label.equals("TrackNumber")) {
					// An empty or non-numeric value, e.g. abc, falls back to 0 instead of failing
					// the parse; Quality, UpdateTime and LastPlayIndex do the same.
					try {
						listInfoItem.TrackNumber = Integer.parseInt(value);
					} catch (Exception e) {
						listInfoItem.TrackNumber = 0;
					}

				}

				else if (label.equals("Quality")) {
					try {
						listInfoItem.Quality = Integer.parseInt(value);
					} catch (Exception e) {
						listInfoItem.Quality = 0;
					}

				}

				else if (label.equals("UpdateTime")) {
					try {
						listInfoItem.UpdateTime = Long.parseLong(value);
					} catch (Exception e) {
						listInfoItem.UpdateTime = 0;
					}

				}

				else if (label.equals("LastPlayIndex")) {
					try {
						listInfoItem.LastPlayIndex = Integer.parseInt(value);
					} catch (Exception e) {
						listInfoItem.LastPlayIndex = 0;
					}

				}

				else if (label.equals("Tracks")) {
					// Runs on the text, such as whitespace, right after the Tracks start tag,
					// giving the item a fresh list before the first TrackRoot.
					curQueueItem.albumInfoList = new ArrayList<AlbumInfo>();
				} else if (label.equals(TrackRoot)) {
					// Empties the URL and metadata buffers on the text right after a TrackRoot
					// start tag, before that track's URL and Metadata are read.
					playURLBuf = new StringBuffer();
					metadataBuf = new StringBuffer();
				} else if (label.equals("URL")) {
					playURLBuf = new StringBuffer(value);
				} else if (label.equals("Metadata")) {
					metadataBuf = new StringBuffer(value);
				}
			}
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			super.endElement(uri, localName, name);

			if (label != null) {

				// name is the closing tag, so ListInfo and TrackRoot close after their children.
				if (name.equals("ListName")) {
					// The ListInfoItem is made here, not at the ListInfo start tag, and takes the
					// list name collected in listnameBuf.
					listInfoItem = new ListInfoItem();
					listInfoItem.Name = listnameBuf.toString();
				}

				else if (name.equals("ListInfo")) {
					curQueueItem.listInfoItem = listInfoItem;

				} else if (name.equals("Metadata")) {

					try {
						// Metadata text is decoded with XmlUtilPlayQueue.Decode and parsed into an
						// AlbumInfo; the play URL comes from playURLBuf, so URL must come before
						// Metadata within a track.
						albumInfo = AlbumInfoXmlParse.convert2AlbumInfo(
								XmlUtilPlayQueue.Decode(metadataBuf.toString()));
						albumInfo.playUri = playURLBuf.toString();

					} catch (Exception e) {
						// A failed conversion is only printed; albumInfo keeps its earlier value.
						e.printStackTrace();

					}
				} else if (name.equals(TrackRoot)) {
					// Adds the AlbumInfo built when this track's Metadata closed; albumInfo is not
					// cleared between tracks.
					if (albumInfo != null)
						curQueueItem.albumInfoList.add(albumInfo);
				}
			}
		}

		public CurrentQueueItem getCurrentQueueItem() {

			return curQueueItem;
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, name, attributes);
			label = name;
			text.setLength(0);
			if (name.equals("PlayList")) {
				curQueueItem = new CurrentQueueItem();
				listnameBuf = new StringBuffer();
			}
		}

	}

	/**
	 * Returns null when parsing throws; otherwise it returns the handler's item, which is null if
	 * no PlayList element appeared.
	 */
	public static CurrentQueueItem convert2CurrentQueue(String xml) {
		CurrentQueueItem curQueueItem = null;

		// Example: <Track12> becomes <TrackRoot>, while <Tracks> is left alone because the pattern
		// needs at least one digit.
		xml = xml.replaceAll("<Track[0-9]+>", "<TrackRoot>");
		xml = xml.replaceAll("</Track[0-9]+>", "</TrackRoot>");

		try {
			InputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the queue XML comes from the device; never resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();

			CurrentQueueXmlHandler saxHandler = new CurrentQueueXmlHandler();
			parser.parse(inputStream, saxHandler);
			inputStream.close();

			curQueueItem = saxHandler.getCurrentQueueItem();

		} catch (Exception e) {

			e.printStackTrace();
		}
		return curQueueItem;
	}

}
