/*
 * Callbacks reporting how an Alexa login ended: success, failure or user cancellation.
 */
package com.zentalia.alexa.request.presenter;

public interface IAlexaLogin {
    void onSuccess();

    void onFailed(Exception e);

    void onUserCanceled();
}
