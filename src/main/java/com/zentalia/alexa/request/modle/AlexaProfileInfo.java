package com.zentalia.alexa.request.modle;

/**
 * The speaker's Alexa profile: what the Amazon sign-in needs to register this speaker.
 */
public class AlexaProfileInfo {
    /** The redirect URI Amazon sends the sign-in result to. */
    public String url;
    /**
     * Sent to Amazon as client_id in both the login and token requests.
     */
    public String clientId;
    public String productId;
    /** The device serial number (the speaker's status uuid). */
    public String dsn;
}
