package com.zentalia.alexa.request.modle;

/**
 * Amazon's answer to a code-for-token trade.
 */
public class AlexaLoginItem {
    /**
     * Set only from an answer that holds access_token; a failed answer gives no item at all.
     */
    public String accessToken;
}
