/*
 * Maps a request path to a ContentTree item by dropping the leading slash, then checks that the
 * item has a file and that the method is GET or HEAD. A single Range header becomes first and last
 * byte offsets, and the file is opened at first. The MIME type comes from the item's first
 * resource, with application/octet-stream when there is none. Unknown ids, non-files and open
 * failures all give 404.
 */
package org.lanvalia.mediaserver;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teleal.cling.support.model.Res;

/**
 * The media server's file server: GET (or HEAD) /&lt;item id&gt;, e.g. /audio-item-12 or /image-item-3, sends the
 * file of that ContentTree item, whole or the one byte range asked for. Starts serving when constructed.
 */
public class HttpServer extends NanoHTTPD {
    /**
     * Only one range matches; a list such as bytes=0-1,5-9 fails matches() and gets the whole file
     * with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    public HttpServer(int port) throws IOException {
        super(port);
        // start() binds the port here, so a port in use throws IOException out of the constructor.
        start();
    }

    @Override
    public Response serve(IHTTPSession session) {
        ContentNode node = ContentTree.getNode(session.getUri().substring(1));
        File file = node == null || !node.isItem() || node.getFullPath() == null ? null : new File(node.getFullPath());
        boolean head = session.getMethod() == Method.HEAD;
        if (file == null || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, null, null);
        }
        if (!head && session.getMethod() != Method.GET) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, null, null);
        }
        long length = file.length();
        long first = 0;
        long last = length - 1;
        String range = session.getHeaders().get("range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // bytes=- matches with both groups empty and is treated as no range.
        boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                // Suffix range, e.g. bytes=-200 on 1000 bytes gives 800-999; a suffix longer than
                // the file starts at 0.
                first = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                first = Long.parseLong(m.group(1));
                // An open end runs to the last byte; an end past it is clamped, e.g.
                // bytes=900-5000 on 1000 bytes gives 900-999.
                last = m.group(2).isEmpty() ? last : Math.min(last, Long.parseLong(m.group(2)));
            }
            // A start at or past the length lands here, e.g. bytes=1000- on 1000 bytes; so does
            // any range on an empty file, where last is -1.
            if (first > last) {
                Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, null, null);
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
        }
        Res res = node.getItem().getResources().isEmpty() ? null : node.getItem().getResources().get(0);
        long count = last - first + 1;
        Response response;
        try {
            FileInputStream in = new FileInputStream(file);
            in.getChannel().position(first);
            // NanoHTTPD sends a HEAD response's body too: HEAD asks for none
            response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    res == null || res.getMimeType() == null ? "application/octet-stream" : res.getMimeType().toString(),
                    in, head ? 0 : count);
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, null, null);
        }
        if (partial) {
            // e.g. bytes 800-999/1000.
            response.addHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
        }
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
