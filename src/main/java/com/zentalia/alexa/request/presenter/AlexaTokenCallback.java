/*
 * Continues login after a token exchange. The received login item goes with the client id and
 * redirect URI to the presenter's setToken, which reports to the login listener. A failed exchange
 * is reported as "get token by code failed", and the cause is dropped.
 */
package com.zentalia.alexa.request.presenter;

import com.zentalia.alexa.request.modle.AlexaLoginItem;

class AlexaTokenCallback implements AlexaTokenListener{
    final String clientId;
    final String redirectUri;
    final IAlexaLogin login;
    final AlexaRequestPresenter presenter;
    AlexaTokenCallback(AlexaRequestPresenter presenter, final String clientId, final String redirectUri, final IAlexaLogin login){
        this.presenter = presenter;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.login = login;
    }

    @Override
    public void onLoginItemReceived(AlexaLoginItem loginItem) {
        presenter.setToken(clientId, redirectUri, loginItem, login);
    }

    @Override
    public void onFailure(Exception e) {
        if(login != null){
            login.onFailed(new Exception("get token by code failed"));
        }

    }
}
