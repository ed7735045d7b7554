/*
 * Builds the base URL of the speaker's HTTP API and the command strings for it. Each command names
 * an operation followed by colon-separated arguments, which are inserted as given with no
 * encoding.
 */
package com.zentalia.alexa.command;

import com.zentalia.alexa.request.config.AlexaConfiguration;

public class CommandBuilder {
    public static String getLanguage() {
        return "alexaGetLanguage";
    }

    public static String buildBaseUrl(String ip) {
        return (AlexaConfiguration.isEncrypted() ? "https://" : "http://") + ip + "/httpapi.asp?command=";
    }

    /**
     * For example, code "abc" with redirectUri "x" gives "setTokenParams:code=abc:redirect_uri=x".
     */
    public static String setTokenParams(String code, String redirectUri) {
        return "setTokenParams:code=" + code + ":redirect_uri=" + redirectUri;
    }

    public static String logOut() {
        return "alexaLogOut";
    }

    public static String setLanguage(String language) {
        return "alexaSetLanguage:" + language;
    }

    public static String setAccessToken(String deviceName, String token) {
        return "setAmazonAccessToken:" + deviceName + ":" + token;
    }

    public static String getProfile() {
        return "getAlexaProfile";
    }

    public static String setPrompt(String prompt) {
        return "talksetPrompt:" + prompt;
    }

    public static String getAsrStatus() {
        return "getAsrStatus";
    }

    public static String getAvsDevInfo() {
        return "getAvsDevInfo";
    }

    public static String isAlexaLogin() {
        return "isAlexaLogin";
    }
}
