package com.zentalia.request;

/**
 * Result of a speaker command whose only success reply is "OK".
 */
public interface RequestCallback {
    /**
     * No argument, since the only success reply is the fixed "OK".
     */
    void onSuccess();

    void onFailure(Exception e);
}
