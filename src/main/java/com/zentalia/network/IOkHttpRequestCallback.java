/*
 * Implements both ResponseCallback methods as no-ops, so callers can subclass it and override only
 * the outcome they care about.
 */
package com.zentalia.network;

public class IOkHttpRequestCallback extends BaseHttpClient.ResponseCallback {

    @Override
    public void onFailure(Exception e) {


    }

    @Override
    public void onSuccess(OkHttpResponseItem item) {


    }
}
