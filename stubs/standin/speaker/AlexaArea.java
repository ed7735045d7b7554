/*
 * Part of the stand-in speaker (see StandInSpeaker): its Alexa commands over the HTTP API, answered from its
 * state. The profile (client id, product id, redirect URI) is given plain by getAlexaProfile and, for a speaker
 * with an alexa_ver, by getAvsDevInfo encrypted as its TVS info is (key the status uuid's first 16 characters).
 * The sign-in arrives as a code (setTokenParams) or a token (setAmazonAccessToken); sets answer OK or Failed.
 */
package standin.speaker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AlexaArea {
    /** Languages the speaker's Alexa accepts. */
    static final List<String> LANGUAGES = List.of("en-US", "en-GB", "de-DE", "fr-FR", "ja-JP", "es-ES", "it-IT");

    private AlexaArea() {
    }

    /** The speaker's Alexa state: client_id, product_id, redirect_uri, and code/redirect/token/login/prompt/language. */
    public static Map<String, String> state(StandInSpeaker s) {
        return STATES.get(s);
    }

    private static final Map<StandInSpeaker, Map<String, String>> STATES = new ConcurrentHashMap<>();

    static void install(StandInSpeaker s) {
        Map<String, String> a = new ConcurrentHashMap<>();
        STATES.put(s, a);
        a.put("client_id", "amzn1.application-oa2-client." + s.uuid.substring(0, 8));
        a.put("product_id", "Quattro_Piano");
        a.put("redirect_uri", "https://" + s.ip + "/alexa/authresponse");
        a.put("login", "0");
        a.put("prompt", "1");
        a.put("language", "en-US");
        s.status.put("alexa_ver", "2.0");
        s.commands.put("getAlexaProfile", c -> profile(a));
        s.commands.put("getAvsDevInfo", c -> s.status.containsKey("alexa_ver") ? HttpApiArea.encrypt(profile(a), s.uuid.substring(0, 16)) : "unknown command");
        s.commands.put("setTokenParams", c -> {
            int r = c.indexOf(":redirect_uri=");
            if (!c.startsWith("setTokenParams:code=") || r < 0 || r == "setTokenParams:code=".length()) return "Failed";
            a.put("code", c.substring("setTokenParams:code=".length(), r));
            a.put("code_redirect_uri", c.substring(r + ":redirect_uri=".length()));
            a.put("login", "1");
            return "OK";
        });
        s.commands.put("setAmazonAccessToken", c -> {
            String[] p = c.split(":", 3);
            if (p.length < 3 || p[2].isEmpty()) return "Failed";
            a.put("token_name", p[1]);
            a.put("token", p[2]);
            a.put("login", "1");
            return "OK";
        });
        s.commands.put("isAlexaLogin", c -> "{\"login\":\"" + a.get("login") + "\"}");
        s.commands.put("alexaLogOut", c -> {
            a.remove("code");
            a.remove("token");
            a.put("login", "0");
            return "OK";
        });
        s.commands.put("getAsrStatus", c -> "{\"prompt\":\"" + a.get("prompt") + "\"}");
        s.commands.put("talksetPrompt", c -> set(a, "prompt", c, List.of("0", "1")));
        s.commands.put("alexaGetLanguage", c -> "{\"language\":\"" + a.get("language") + "\"}");
        s.commands.put("alexaSetLanguage", c -> set(a, "language", c, LANGUAGES));
    }

    private static String set(Map<String, String> a, String key, String command, List<String> allowed) {
        String v = command.substring(command.indexOf(':') + 1);
        if (command.indexOf(':') < 0 || !allowed.contains(v)) return "Failed";
        a.put(key, v);
        return "OK";
    }

    private static String profile(Map<String, String> a) {
        return "{\"client_id\":" + StandInSpeaker.quote(a.get("client_id")) + ",\"product_id\":"
                + StandInSpeaker.quote(a.get("product_id")) + ",\"redirect_uri\":" + StandInSpeaker.quote(a.get("redirect_uri")) + "}";
    }
}
