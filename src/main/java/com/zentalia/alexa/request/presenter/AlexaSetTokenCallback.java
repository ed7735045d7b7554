/*
 * Reports the result of sending the token to the optional login listener. The response body is not
 * inspected on success, and a failure is replaced by a "set token failed" exception that drops the
 * cause.
 */
package com.zentalia.alexa.request.presenter;

class AlexaSetTokenCallback implements IAlexaPresenter{
    final IAlexaLogin login;
    final AlexaRequestPresenter presenter;
    AlexaSetTokenCallback(AlexaRequestPresenter presenter, final IAlexaLogin login){
        this.presenter = presenter;
        this.login = login;
    }

    @Override
    public void onFailure(Exception e) {
        if(login != null){
            login.onFailed(new Exception("set token failed"));
        }
    }

    @Override
    public void onSuccess(String responseBody) {
        if(login != null){
            login.onSuccess();
        }
    }
}
