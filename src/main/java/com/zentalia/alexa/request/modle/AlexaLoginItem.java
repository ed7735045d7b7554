package com.zentalia.alexa.request.modle;

/**
 * Amazon's answer to a code-for-token trade.
 */
public class AlexaLoginItem {
    public String accessToken;
    public String refreshToken;
    public String tokenType;
    public long expiresIn;
}
