/*
 * Gets the result of a token exchange: a parsed login item, or the failure.
 */
package com.zentalia.alexa.request.presenter;

import com.zentalia.alexa.request.modle.AlexaLoginItem;

public interface AlexaTokenListener {
    public void onLoginItemReceived(AlexaLoginItem loginItem);
    public void onFailure(Exception e);
}
