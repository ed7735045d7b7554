package org.lanvalia.mediaserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.teleal.cling.support.model.Res;

/**
 * The media server's file server: GET (or HEAD) /&lt;item id&gt;, e.g. /audio-item-12 or /image-item-3, sends the
 * file of that ContentTree item, whole or the one byte range asked for. Starts serving when constructed.
 */
public class HttpServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final com.sun.net.httpserver.HttpServer server;

    public HttpServer(int port) throws IOException {
        server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mediaserver-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            ContentNode node = ContentTree.getNode(exchange.getRequestURI().getPath().substring(1));
            File file = node == null || !node.isItem() || node.getFullPath() == null ? null : new File(node.getFullPath());
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!head && !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            long length = file.length();
            long first = 0;
            long last = length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range == null ? null : RANGE.matcher(range.trim());
            boolean partial = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
            if (partial) {
                if (m.group(1).isEmpty()) {
                    first = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    first = Long.parseLong(m.group(1));
                    last = m.group(2).isEmpty() ? last : Math.min(last, Long.parseLong(m.group(2)));
                }
                if (first > last) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
            }
            Res res = node.getItem().getResources().isEmpty() ? null : node.getItem().getResources().get(0);
            exchange.getResponseHeaders().set("Content-Type",
                    res == null || res.getMimeType() == null ? "application/octet-stream" : res.getMimeType().toString());
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            long count = last - first + 1;
            exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
            if (!head && count > 0) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                    in.seek(first);
                    byte[] buf = new byte[8192];
                    for (long left = count; left > 0; ) {
                        int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                        if (n < 0) {
                            break;
                        }
                        out.write(buf, 0, n);
                        left -= n;
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }
}
