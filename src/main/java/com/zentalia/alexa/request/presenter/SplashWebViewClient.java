/*
 * Relays splash page load errors to the loader's listener after the default handling. Only the
 * request-based onReceivedError overload is overridden, and the WebView calls it from API 23 on.
 * Earlier systems use the older overload, so their errors are not relayed.
 */
package com.zentalia.alexa.request.presenter;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class SplashWebViewClient extends WebViewClient {
    final AlexaSplashLoader host;

    SplashWebViewClient(AlexaSplashLoader host){
        this.host = host;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if(host.listener != null){
            host.listener.onReceivedError(view, request, error);
        }
    }
}
