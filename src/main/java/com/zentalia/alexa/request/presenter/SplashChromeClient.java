/*
 * Forwards each page-load progress update (0 to 100) of the splash WebView to the listener of the
 * loader that created it. Updates are dropped when that listener is null.
 */
package com.zentalia.alexa.request.presenter;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class SplashChromeClient extends WebChromeClient{
    final AlexaSplashLoader host;
    SplashChromeClient(AlexaSplashLoader host){
        this.host = host;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if(host.listener != null){
            host.listener.onProgressChanged(view, newProgress);
        }
    }
}
