/*
 * OkHttp callback for the code-for-token exchange. A network failure is logged and forwarded to
 * the listener. Any response, whatever its status, is read in full, parsed by the presenter into a
 * login item, and passed on.
 */
package com.zentalia.alexa.request.presenter;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class AlexaLoginTokenCallback implements Callback{
    final AlexaTokenListener listener;
    final AlexaRequestPresenter presenter;
    AlexaLoginTokenCallback(AlexaRequestPresenter presenter, AlexaTokenListener listener){
        this.presenter = presenter;
        this.listener = listener;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.i("AlexaRequestPresenter", "getAmazonAlexaTokenByCode onFailure: "+ e.getLocalizedMessage());
        if(listener != null){
            listener.onFailure(e);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body is read whatever response.code() is, so an error reply also reaches
        // parseAlexaLoginItem. bytes() consumes the body, so it cannot be read again.
        String bodyStr = new String(response.body().bytes());
        // the body holds the access and refresh tokens: only its status is logged
        Log.i("AlexaRequestPresenter", "getAmazonAlexaTokenByCode onResponse: "+ response.code());
        if(listener != null){
            listener.onLoginItemReceived(presenter.parseAlexaLoginItem(bodyStr));
        }
    }
}
