/*
 * Reports the result of sending the authorization code to the optional login listener. The
 * response body is ignored on success, and any failure is replaced by a generic "setCode failed"
 * exception that drops the cause.
 */
package com.zentalia.alexa.request.presenter;

class AlexaSetCodeCallback implements IAlexaPresenter{
    final IAlexaLogin login;
    final AlexaRequestPresenter presenter;
    AlexaSetCodeCallback(AlexaRequestPresenter presenter, final IAlexaLogin login){
        this.presenter = presenter;
        this.login = login;
    }

    @Override
    public void onFailure(Exception e) {
        if(login != null){
            login.onFailed(new Exception("setCode failed"));
        }
    }

    @Override
    public void onSuccess(String responseBody) {
        if(login != null){
            login.onSuccess();
        }
    }
}
