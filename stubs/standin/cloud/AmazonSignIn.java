/*
 * Stand-in for Amazon's sign-in hosts (Login with Amazon: www.amazon.com / apac.account.amazon.com and the
 * token endpoints api.amazon.com / api.amazon.co.jp), one region per instance, on 127.0.0.1 (a free port).
 * The settings amazon.host.<host name> point the app at it (see README). Pages: /alexa/splash (calls the
 * AlexaSplashScreen interface), /ap/oa (login form), /ap/signin (the form's target: redirects to redirect_uri
 * with a code it issues and the scope, or error=access_denied on cancel); POST /auth/o2/token trades a code it
 * issued, once, for the same client and redirect URI, for a token.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.speaker.StandInSpeaker;
import standin.speaker.UpnpArea;

/**
 * Runs the whole sign-in flow from one in-memory table of codes, but only the path the app takes.
 * Any non-empty e-mail and password signs in, where the real service checks the account. A code
 * stays valid until it is traded once, with no time limit.
 */
public class AmazonSignIn {
    /** Codes issued and not yet traded: code to "client_id redirect_uri". */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** Access tokens issued, to the client they were issued for. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Every code ever issued. */
    public final Set<String> issued = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    /** Starts on 127.0.0.1; returns the base URL (http://127.0.0.1:port). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/alexa/splash", ex -> reply(ex, 200, "<html><body>Alexa on your piano"
                + "<button onclick=\"AlexaSplashScreen.setUpAlexa()\">Set up</button>"
                + "<button onclick=\"AlexaSplashScreen.skipAlexa()\">Skip</button></body></html>", null));
        server.createContext("/ap/oa", this::loginPage);
        server.createContext("/ap/signin", this::signIn);
        server.createContext("/auth/o2/token", this::token);
        server.start();
        return base();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void loginPage(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (!"code".equals(q.get("response_type")) || !q.containsKey("client_id") || !q.containsKey("redirect_uri")) {
            reply(ex, 400, "invalid_request", null);
            return;
        }
        StringBuilder form = new StringBuilder("<html><body><form method=\"post\" action=\"/ap/signin\">");
        for (Map.Entry<String, String> e : q.entrySet()) {
            form.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"")
                    .append(UpnpArea.esc(e.getValue())).append("\"/>");
        }
        reply(ex, 200, form.append("<input name=\"email\"/><input name=\"password\" type=\"password\"/>")
                .append("<button>Sign in</button><button name=\"cancel\" value=\"1\">Cancel</button></form></body></html>")
                .toString(), null);
    }

    private void signIn(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String redirect = q.get("redirect_uri");
        if (redirect == null || q.get("client_id") == null) {
            reply(ex, 400, "invalid_request", null);
            return;
        }
        // Neither redirect below echoes the state parameter. It reaches this handler as a hidden
        // form field, but the real service, following OAuth 2.0, returns state unchanged along
        // with the code or the error.
        String sep = redirect.contains("?") ? "&" : "?";
        if (q.containsKey("cancel")) {
            reply(ex, 302, "", redirect + sep + "error_description=" + enc("The user denied the request.") + "&error=access_denied");
        } else if (q.getOrDefault("email", "").isEmpty() || q.getOrDefault("password", "").isEmpty()) {
            reply(ex, 200, "<html><body>Enter your e-mail and password.</body></html>", null);
        } else {
            String code = "ANc" + UUID.randomUUID().toString().replace("-", "");
            codes.put(code, q.get("client_id") + " " + redirect);
            issued.add(code);
            reply(ex, 302, "", redirect + sep + "code=" + code + "&scope=" + enc(q.getOrDefault("scope", "")));
        }
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = f.get("code");
        String holder = code == null ? null : codes.get(code);
        // Only grant_type authorization_code is taken, so the refresh token handed out below can
        // never be traded here. The real token endpoint also accepts grant_type refresh_token.
        if (!"POST".equals(ex.getRequestMethod()) || !"authorization_code".equals(f.get("grant_type"))
                || holder == null || !holder.equals(f.get("client_id") + " " + f.get("redirect_uri"))) {
            reply(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The request has an invalid grant parameter\"}", null);
            return;
        }
        codes.remove(code);
        String access = "Atza|" + UUID.randomUUID();
        tokens.put(access, f.get("client_id"));
        reply(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"Atzr|" + UUID.randomUUID()
                + "\",\"token_type\":\"bearer\",\"expires_in\":3600}", null);
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String p : s.split("&")) {
            int eq = p.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String body, String location) throws IOException {
        if (location != null) ex.getResponseHeaders().set("Location", location);
        StandInSpeaker.reply(ex, code, body, body.startsWith("{") ? "application/json" : "text/html");
    }
}
