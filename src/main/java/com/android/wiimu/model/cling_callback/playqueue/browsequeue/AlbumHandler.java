/*
 * Parses a play-queue XML string with SAX into one AlbumInfo. startElement records the open tag,
 * characters collects text for URL, Metadata and Source, and the end of ListRoot merges the
 * decoded metadata into the item, sets playUri and sourceType, then clears the buffers. All state
 * lives in fields, so each handler is meant for one parse() call.
 */
package com.android.wiimu.model.cling_callback.playqueue.browsequeue;

import com.android.wiimu.model.AlbumInfo;
import com.android.wiimu.model.cling_callback.playqueue.AlbumInfoXmlParse;
import com.android.wiimu.model.cling_callback.playqueue.xml.XmlUtilPlayQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AlbumHandler extends DefaultHandler {

    /**
     * Each buffer is created on its element's first text and reset to null after each ListRoot, so
     * null means no text for it since then.
     */
    StringBuffer sbURL = null;
    StringBuffer sbSource = null;
    StringBuffer sbMetadata = null;
    String qName = null;
    StringBuffer sb = null;

    String source;  //返回的xml文本
    /**
     * The single result, filled in place; with several ListRoot elements, later values overwrite
     * earlier ones.
     */
    AlbumInfo sourceItem=null;  // 当前需要接入的项目


    public AlbumHandler(String source) {
        super();
        this.source=source;
        this.sourceItem = new AlbumInfo();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // A parser may split one text node over several calls, so text is appended rather than
        // assigned.
        if (qName != null) {
            String data= new String(ch, start, length);

            if (qName.equals("URL")) {
                if (sbURL==null){
                    sbURL = new StringBuffer() ;
                }
                sbURL.append(data);
            }
            else if (qName.equals("Metadata")) {
                if (sbMetadata==null){
                    sbMetadata = new StringBuffer() ;
                }
                sbMetadata.append(data);
            }
            else if (qName.equals("Source")) {
                if (sbSource==null){
                    sbSource = new StringBuffer() ;
                }
                sbSource.append(data);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if(qName != null && qName.equals("ListRoot")){
            try {
                // Metadata holds escaped XML, which is decoded and parsed into a separate
                // AlbumInfo that sourceItem merges; any failure is printed and skipped, so URL and
                // Source are still applied.
                String xmldata = sbMetadata.toString();
                xmldata=XmlUtilPlayQueue.Decode(xmldata);
                AlbumInfo metadataInfo =   AlbumInfoXmlParse.convert2AlbumInfo(xmldata);
                sourceItem.parse(metadataInfo);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            // With no URL text the playUri set so far stays.
            if(sbURL != null) {
                sourceItem.playUri = sbURL.toString();
            }

            if(sbSource != null) {
                sourceItem.sourceType = sbSource.toString();
            }

            // Without this, a following ListRoot would append its text onto this one's.
            sbMetadata=null;
            sbSource = null;
            sbURL=null;
        }
        // text after a closing tag (whitespace before the next tag) belongs to no field
        this.qName = null;

    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
        // external entities are never loaded
        return new InputSource(new StringReader(""));
    }

    public AlbumInfo parse() {
        InputStream inputStream=null;
        try {
            inputStream  = new ByteArrayInputStream(source.getBytes("utf-8"));
            // 取得SAXParserFactory的一个实例对象
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // 从SAXParserFactory中获取SAXParser实例
            SAXParser parser = factory.newSAXParser();

            parser.parse(inputStream, this);
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned even when parsing fails, holding whatever was filled before the error.
        return sourceItem;
    }


    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
        super.startElement(uri, localName, qName, attrs);
        // This stays set until the element ends.
        this.qName = qName;
    }

}
