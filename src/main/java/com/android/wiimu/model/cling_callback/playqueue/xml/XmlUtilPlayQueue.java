package com.android.wiimu.model.cling_callback.playqueue.xml;

/**
 * XML escaping of the text values in queue contexts; Decode undoes Encode on text that still comes escaped and leaves
 * text that already is markup (it holds a '<', as a SAX parser hands on) alone, so Encode(Decode(v)) escapes a value
 * once whether or not it came escaped.
 */
public class XmlUtilPlayQueue {

    public static String Encode(String s) {
        if (s == null) {
            return "";
        }
        // '&' is replaced first; otherwise the '&' of each new entity would be escaped again, e.g.
        // '<' would become "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    public static String Decode(String s) {
        if (s == null) {
            return "";
        }
        if (s.contains("<")) {
            return s;
        }
        // "&amp;" is undone last, so "&amp;lt;" decodes to "&lt;" and not to '<'.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
