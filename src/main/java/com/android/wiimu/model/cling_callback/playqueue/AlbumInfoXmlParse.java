/*
 * Parses the metadata string in one SAX pass with an anonymous handler that fills a single
 * AlbumInfo as elements close. Element text is gathered in a buffer that every start and end tag
 * clears, so an end tag sees only the text since the tag before it. Elements are matched by local
 * name with any prefix dropped, while the duration is read from attributes when a start tag opens.
 */
package com.android.wiimu.model.cling_callback.playqueue;

import com.android.wiimu.model.AlbumInfo;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.teleal.cling.model.d;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a track's DIDL-Lite metadata (as a queue's Metadata carries it) into an AlbumInfo: dc:title, dc:creator,
 * upnp:album, upnp:artist (several joined with ';'), upnp:albumArtURI and the first res duration (H:MM:SS, in
 * milliseconds). Text that is not XML throws.
 */
public class AlbumInfoXmlParse {

    public static AlbumInfo convert2AlbumInfo(String metadataXml) throws Exception {
        final AlbumInfo info = new AlbumInfo();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // the metadata comes from the device; never resolve external entities
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.newSAXParser().parse(new InputSource(new StringReader(metadataXml)), new DefaultHandler() {
            // Characters for one element can arrive in several calls, so they are appended here
            // until the next tag.
            private final StringBuilder text = new StringBuilder();
            // Set on the first res element that has a duration attribute, before its value is
            // checked, so a later res is ignored even when the first one's value gives zero.
            private boolean durationSet;

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                text.setLength(0);
                String duration = attributes.getValue("duration");
                if (local(qName).equals("res") && duration != null && !durationSet) {
                    durationSet = true;
                    long millis = d.d(duration) * 1000;
                    if (millis > 0) {
                        info.duration = millis;
                    }
                }
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                String value = text.toString().trim();
                String name = local(qName);
                if (name.equals("title")) {
                    info.title = value;
                } else if (name.equals("creator")) {
                    info.creator = value;
                } else if (name.equals("album")) {
                    info.album = value;
                } else if (name.equals("artist")) {
                    // Repeated artists accumulate, so
                    // <upnp:artist>A</upnp:artist><upnp:artist>B</upnp:artist> gives "A;B"; the
                    // other names keep only their last value.
                    info.artist = info.artist.isEmpty() ? value : info.artist + ";" + value;
                } else if (name.equals("albumArtURI")) {
                    info.albumArtURI = value;
                }
                text.setLength(0);
            }
        });
        return info;
    }

    private static String local(String qName) {
        // With no colon, indexOf gives -1 and the whole name is kept: "dc:title" gives "title",
        // and "res" stays "res".
        return qName.substring(qName.indexOf(':') + 1);
    }
}
