/*
 * Callback for a request that ends in a response string or an exception.
 */
package com.zentalia.alexa.request.presenter;

public interface IAlexaPresenter {
    void onSuccess(String response);

    void onFailure(Exception e);
}
