package com.zentalia.alexa.request.config;

/**
 * App-wide Alexa settings: who trades the sign-in code for a token (the speaker by default, or
 * the app), and whether speaker URLs built by CommandBuilder use https.
 */
public class AlexaConfiguration {
    /**
     * Static, so one setting serves every presenter. Defaults to the speaker trading the code.
     */
    private static boolean tokenByApp = false;
    private static boolean encrypted = false;

    public static boolean isTokenByApp() {
        return tokenByApp;
    }

    public static void setTokenByApp(boolean byApp) {
        tokenByApp = byApp;
    }

    public static boolean isEncrypted() {
        return encrypted;
    }
}
