/*
 * Carries the result of one HTTP call as raw body bytes, response headers and status code. It is
 * produced by BaseHttpClient.toResponseItem and handed to callbacks.
 */
package com.zentalia.network;

import java.io.Serializable;

import okhttp3.Headers;

public class OkHttpResponseItem implements Serializable {
    public byte[] bytes;
    public Headers headers;
    /**
     * Stays 200 when the body read fails before the real code is assigned.
     */
    public int code = 200;

    @Override
    public String toString() {
        // Shows only the code and headers; the body bytes are left out.
        return new StringBuilder().append("[code:").append(code).append(", headers:").append(headers.toString()).append("]").toString();
    }
}
