package com.zentalia.network;

/**
 * Client for speakers that report plain HTTP (security neither "https" nor "https/2.0"): the base
 * client's OkHttpClient without a client certificate.
 */
public class PlainHttpClient extends BaseHttpClient {
    private static PlainHttpClient instance;

    /**
     * Private: getInstance is the only way to get one.
     */
    private PlainHttpClient() {
    }

    /**
     * Created on first use; synchronized so racing threads still share one instance.
     */
    public synchronized static PlainHttpClient getInstance() {
        if (instance == null) {
            instance = new PlainHttpClient();
        }
        return instance;
    }
}
