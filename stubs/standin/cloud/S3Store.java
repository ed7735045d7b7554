/*
 * Stand-in for Amazon S3 (the setting zentalia.statistics.s3 points the app's S3 client here): path-style
 * PUT /bucket/key on 127.0.0.1, allowed for the SigV4 access key, session token, bucket and key that
 * StatisticsCloud issued for that upload and not yet expired; stores the object (aws-chunked bodies
 * decoded) with its x-amz-meta-* metadata and answers the ETag (the MD5 the client checks). While
 * `refuse` is set, every PUT is answered AccessDenied.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.speaker.StandInSpeaker;

/**
 * Grants or refuses a PUT only from three things: the credential id in the Authorization header,
 * the session token and the object path, all looked up in the credentials that StatisticsCloud
 * shares. Neither the SigV4 signature nor the aws-chunked chunk signatures are ever verified,
 * whereas real S3 verifies both on every request and chunk.
 */
public class S3Store {

    public static class StoredObject {
        public final byte[] data;
        /** User metadata, names without the x-amz-meta- prefix. */
        public final Map<String, String> metadata;

        StoredObject(byte[] data, Map<String, String> metadata) {
            this.data = data;
            this.metadata = metadata;
        }
    }

    private static final Pattern CREDENTIAL = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/.*");

    /** Objects by "bucket/key". */
    public final Map<String, StoredObject> objects = new ConcurrentHashMap<>();
    public volatile boolean refuse;
    private final StatisticsCloud cloud;
    private HttpServer server;

    public S3Store(StatisticsCloud cloud) {
        this.cloud = cloud;
    }

    public S3Store start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath().substring(1);
        int slash = path.indexOf('/');
        // Every method but PUT gets MethodNotAllowed, including GET, which real S3 serves for
        // reads.
        if (!"PUT".equals(ex.getRequestMethod()) || slash < 1) {
            reply(ex, 405, error("MethodNotAllowed"));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : CREDENTIAL.matcher(auth);
        StatisticsCloud.Credentials c = m != null && m.matches() ? cloud.issued.get(m.group(1)) : null;
        // Expired credentials get the same 403 AccessDenied as any other refusal, while real S3
        // answers an expired session token with ExpiredToken.
        if (refuse || c == null || !"s3".equals(c.kind) || c.expired
                || !c.token.equals(ex.getRequestHeaders().getFirst("X-amz-security-token"))
                || !path.equals(c.scope.get("bucket") + "/" + c.scope.get("key"))) {
            reply(ex, 403, error("AccessDenied"));
            return;
        }
        if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("X-amz-content-sha256"))) {
            body = unchunk(body);
        }
        Map<String, String> meta = new TreeMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            if (h.getKey().toLowerCase().startsWith("x-amz-meta-")) {
                meta.put(h.getKey().toLowerCase().substring("x-amz-meta-".length()), h.getValue().get(0));
            }
        }
        objects.put(path, new StoredObject(body, meta));
        try {
            ex.getResponseHeaders().set("ETag", "\"" + StatisticsCloud.toHex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
        } catch (Exception e) {
            throw new IOException(e);
        }
        reply(ex, 200, "");
    }

    /** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n", ending with size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int eol = i;
            while (in[eol] != '\r') eol++;
            String head = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.substring(0, head.indexOf(';')), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String error(String code) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>";
    }

    private static void reply(HttpExchange ex, int code, String xml) throws IOException {
        StandInSpeaker.reply(ex, code, xml, "application/xml");
    }
}
