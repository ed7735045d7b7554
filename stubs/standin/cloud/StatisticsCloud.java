/*
 * Stand-in for the usage-statistics cloud (the host com.zentalia.statistics.utils.Constants names; the
 * setting zentalia.statistics.host points the app here). It serves, on 127.0.0.1:
 * - POST /datav2/app/device/info: device registration, checked against the LKP1-HMAC-SHA256 signature
 *   that ZentaLiaInterceptor makes (keyed by the uuid the request carries); answers new event-stream
 *   credentials, the stream endpoint on this server, and the levels to report;
 * - POST /datav2/log/upload: log-upload credentials (bucket, object key, S3 session credentials), same check;
 * - POST /stream/: the event stream (Firehose PutRecordBatch style), checked against the SigV4 signature
 *   made with the credentials issued here; stores the records and answers FailedPutCount, or the
 *   invalid-token answer once those credentials are expired, or a server error while `failStream` > 0.
 */
package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import standin.speaker.StandInSpeaker;

/**
 * Keeps every credential it issues in one map that S3Store also reads, so a test can inspect or
 * expire all of them in one place. On the Firehose side, the SigV4 signature is recomputed and
 * compared in full. Unlike real Firehose, the request clock, the region and service of the scope,
 * and the per-call record limits are not checked.
 */
public class StatisticsCloud {

    /** Credentials issued here: for the event stream ("stream") or for one log upload ("s3"). */
    public static class Credentials {
        public final String kind, id, secret, token;
        public final Map<String, String> scope = new HashMap<>();
        public volatile boolean expired;

        Credentials(String kind) {
            this.kind = kind;
            this.id = "AKIA" + hex(8).toUpperCase();
            this.secret = hex(20);
            this.token = hex(32);
        }
    }

    private static final Gson GSON = new Gson();
    private static final Pattern SIGV4 = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, SignedHeaders=([a-z0-9;-]+), Signature=([0-9a-f]{64})");

    /** Registration bodies accepted, in order. */
    public final List<Map<String, Object>> registrations = new CopyOnWriteArrayList<>();
    /** Log-upload parameters accepted, in order. */
    public final List<Map<String, Object>> uploadRequests = new CopyOnWriteArrayList<>();
    /** Event records received on the stream, decoded, in order. */
    public final List<Map<String, Object>> records = new CopyOnWriteArrayList<>();
    /** Stream requests (batches) accepted: the number of records in each. */
    public final List<Integer> batches = new CopyOnWriteArrayList<>();
    public final Map<String, Credentials> issued = new ConcurrentHashMap<>();

    /** While above 0, each stream request is answered with a server error and counts it down. */
    public final AtomicInteger failStream = new AtomicInteger();

    private HttpServer server;
    private String base;
    private final String s3Url;

    /** s3Url: where the S3 stand-in is, for the download URLs of uploaded logs. */
    public StatisticsCloud(String s3Url) {
        this.s3Url = s3Url;
    }

    public StatisticsCloud start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/datav2/app/device/info", ex -> handle(ex, this::register));
        server.createContext("/datav2/log/upload", ex -> handle(ex, this::uploadCredentials));
        server.createContext("/stream/", ex -> handle(ex, this::stream));
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Marks every credential issued so far as expired. */
    public void expireCredentials() {
        // Credentials lapse only through this method. The expire time handed out with them is
        // never checked, whereas AWS rejects session credentials by itself once they expire.
        for (Credentials c : issued.values()) c.expired = true;
    }

    private interface Handler {
        Object[] answer(HttpExchange ex, String body) throws Exception;
    }

    private void handle(HttpExchange ex, Handler h) throws IOException {
        int code;
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object[] r = "POST".equals(ex.getRequestMethod()) ? h.answer(ex, body) : new Object[]{405, "{}"};
            code = (Integer) r[0];
            reply = (String) r[1];
        } catch (Exception e) {
            code = 400;
            reply = "{\"message\":" + StandInSpeaker.quote(e.toString()) + "}";
        }
        StandInSpeaker.reply(ex, code, reply, "application/json");
    }

    // ---- registration and log-upload credentials (LKP1-HMAC-SHA256) ----

    private Object[] register(HttpExchange ex, String body) throws Exception {
        Map<String, Object> device = GSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
        String bad = checkLkp1(ex, body, device);
        if (bad != null) return new Object[]{403, "{\"message\":\"" + bad + "\"}"};
        registrations.add(device);
        Credentials c = new Credentials("stream");
        issued.put(c.id, c);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("X-Zentalia-Collect", 1); // collection on
        data.put("amz_target", "Firehose_20150804.PutRecordBatch");
        data.put("appLevel", GSON.toJson(List.of("INFO", "WARNING", "ERROR"))); // the levels to report
        data.put("cert", c.secret);
        data.put("content_type", "application/x-amz-json-1.1");
        data.put("endpoint", base + "/stream/");
        data.put("expire", String.valueOf(System.currentTimeMillis() + 3600_000L));
        data.put("host", base.substring("http://".length()));
        data.put("id", c.id);
        data.put("method", "POST");
        data.put("region", "us-east-1");
        data.put("service", "firehose");
        data.put("streamname", "zentalia-" + device.get("appName"));
        data.put("token", c.token);
        c.scope.put("streamname", (String) data.get("streamname"));
        return success(data);
    }

    private Object[] uploadCredentials(HttpExchange ex, String body) throws Exception {
        Map<String, Object> params = GSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
        String bad = checkLkp1(ex, body, params);
        if (bad != null) return new Object[]{403, "{\"message\":\"" + bad + "\"}"};
        uploadRequests.add(params);
        Credentials c = new Credentials("s3");
        String project = ex.getRequestHeaders().getFirst("X-Zentalia-Project");
        c.scope.put("bucket", "zentalia-logs");
        c.scope.put("key", project + "/" + params.get("uuid") + "/" + params.get("logType") + "/" + params.get("confirmationID") + ".zip");
        issued.put(c.id, c);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("bucketName", c.scope.get("bucket"));
        data.put("fileKey", c.scope.get("key"));
        data.put("downloadUrl", s3Url + "/" + c.scope.get("bucket") + "/" + c.scope.get("key"));
        data.put("id", c.id);
        data.put("cert", c.secret);
        data.put("token", c.token);
        data.put("expire", String.valueOf(System.currentTimeMillis() + 3600_000L));
        data.put("uploadType", "s3");
        data.put("s3Metadata", List.of("mail-content", "mail-subject", "mail-recipients"));
        return success(data);
    }

    private static Object[] success(Map<String, Object> data) {
        return new Object[]{200, GSON.toJson(Map.of("message", "success", "api", Map.of("data", data)))};
    }

    /** Recomputes the LKP1-HMAC-SHA256 Authorization from what was received; null when it matches. */
    private static String checkLkp1(HttpExchange ex, String body, Map<String, Object> json) throws Exception {
        String date = ex.getRequestHeaders().getFirst("X-Zentalia-Date");
        String uuid = ex.getRequestHeaders().getFirst("X-Zentalia-Uuid");
        String project = ex.getRequestHeaders().getFirst("X-Zentalia-Project");
        String origin = ex.getRequestHeaders().getFirst("X-Zentalia-Origin");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (date == null || uuid == null || project == null || origin == null || auth == null || date.length() < 8) {
            return "missing signing headers";
        }
        if (json == null || (json.get("uuid") != null && !uuid.equals(json.get("uuid")))) return "uuid does not match";
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String payloadHash = sha256(body);
        if (!payloadHash.equals(ex.getRequestHeaders().getFirst("X-Zentalia-Content"))) return "content hash does not match";
        String signed = "host;x-zentalia-date;x-zentalia-origin;x-zentalia-project;x-zentalia-uuid";
        String canonical = ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawPath() + "\n\n"
                + "host:" + host + "\nx-zentalia-date:" + date + "\nx-zentalia-origin:" + origin
                + "\nx-zentalia-project:" + project + "\nx-zentalia-uuid:" + uuid + "\n\n" + signed + "\n" + payloadHash;
        String dateStamp = date.substring(0, 8);
        String scope = dateStamp + "/" + origin + "/" + project + "/zentalia_request";
        String toSign = "LKP1-HMAC-SHA256\n" + date + "\n" + scope + "\n" + sha256(canonical);
        byte[] key = hmac(("LKP1" + uuid).getBytes(StandardCharsets.UTF_8), dateStamp);
        for (String part : new String[]{origin, project, "zentalia_request"}) key = hmac(key, part);
        String expected = "LKP1-HMAC-SHA256 Credential=zentalia/" + scope + ", SignedHeaders=" + signed
                + ", Signature=" + toHex(hmac(key, toSign));
        return expected.equals(auth) ? null : "signature does not match";
    }

    // ---- event stream (SigV4) ----

    private Object[] stream(HttpExchange ex, String body) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Matcher m = auth == null ? null : SIGV4.matcher(auth);
        if (m == null || !m.matches()) {
            return new Object[]{400, "{\"__type\":\"MissingAuthenticationTokenException\",\"message\":\"Missing or malformed Authorization\"}"};
        }
        Credentials c = issued.get(m.group(1));
        if (c == null || !"stream".equals(c.kind) || c.expired
                || !c.token.equals(ex.getRequestHeaders().getFirst("X-Amz-Security-Token"))) {
            // Unknown or expired credentials are answered with HTTP 200 and an
            // UnrecognizedClientException body. Real Firehose sends that error with status 400.
            return new Object[]{200, "{\"__type\":\"UnrecognizedClientException\",\"message\":\"The security token included in the request is invalid.\"}"};
        }
        String amzDate = ex.getRequestHeaders().getFirst("X-Amz-Date");
        // Only the date prefix is compared with the credential scope. The request time is never
        // checked against the clock, while AWS rejects requests signed too far from its own time.
        if (amzDate == null || !amzDate.startsWith(m.group(2))) return new Object[]{400, "{\"__type\":\"InvalidSignatureException\",\"message\":\"date\"}"};
        // The raw query goes into the canonical request as sent, unsorted. SigV4 proper sorts and
        // re-encodes the query parameters, so the two can disagree when a request carries several
        // of them.
        StringBuilder canonical = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(ex.getRequestURI().getRawPath()).append('\n')
                .append(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery()).append('\n');
        for (String h : m.group(5).split(";")) {
            List<String> values = ex.getRequestHeaders().get(h);
            if (values == null) return new Object[]{400, "{\"__type\":\"InvalidSignatureException\",\"message\":\"unsigned " + h + "\"}"};
            canonical.append(h).append(':').append(String.join(",", values).trim().replaceAll(" +", " ")).append('\n');
        }
        canonical.append('\n').append(m.group(5)).append('\n').append(sha256(body));
        // Region and service are taken from the header as given and are not compared with the
        // us-east-1 and firehose that registration hands out. Real Firehose rejects a scope with
        // the wrong region or service.
        String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + sha256(canonical.toString());
        byte[] key = hmac(("AWS4" + c.secret).getBytes(StandardCharsets.UTF_8), m.group(2));
        for (String part : new String[]{m.group(3), m.group(4), "aws4_request"}) key = hmac(key, part);
        if (!toHex(hmac(key, toSign)).equals(m.group(6))) {
            return new Object[]{400, "{\"__type\":\"InvalidSignatureException\",\"message\":\"The request signature we calculated does not match the signature you provided.\"}"};
        }
        if (!"Firehose_20150804.PutRecordBatch".equals(ex.getRequestHeaders().getFirst("X-Amz-Target"))) {
            return new Object[]{400, "{\"__type\":\"UnknownOperationException\"}"};
        }
        if (failStream.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            return new Object[]{500, "{\"__type\":\"ServiceUnavailableException\",\"message\":\"Slow down.\"}"};
        }
        Map<String, Object> batch = GSON.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType());
        if (!c.scope.get("streamname").equals(batch.get("DeliveryStreamName"))) {
            return new Object[]{400, "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Unknown stream\"}"};
        }
        List<Map<String, Object>> responses = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> in = (List<Map<String, Object>>) batch.get("Records");
        // Any number of records is accepted, and FailedPutCount is always 0. Real PutRecordBatch
        // caps a call at 500 records and can report individual records as failed.
        for (Map<String, Object> r : in) {
            String json = new String(Base64.getDecoder().decode((String) r.get("Data")), StandardCharsets.UTF_8);
            records.add(GSON.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType()));
            responses.add(Map.of("RecordId", hex(16)));
        }
        batches.add(in.size());
        return new Object[]{200, GSON.toJson(Map.of("FailedPutCount", 0, "Encrypted", false, "RequestResponses", responses))};
    }

    /** The records whose action is the given one. */
    public List<Map<String, Object>> records(String action) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : records) if (action.equals(r.get("action"))) out.add(r);
        return out;
    }

    // ---- helpers ----

    static String sha256(String s) throws Exception {
        return toHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        return toHex(b);
    }
}
