/*
 * When profile info arrives, prepares the given WebView for the splash screen and loads the URL
 * the presenter builds from that info. A profile failure goes to the splash listener instead. The
 * page calls back through a JavaScript interface, and the chrome and web clients pass progress and
 * load errors to the same listener.
 */
package com.zentalia.alexa.request.presenter;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentalia.alexa.request.modle.AlexaProfileInfo;

class AlexaSplashLoader implements IAlexaProfile {
    final AlexaRequestPresenter presenter;
    final WebView webView;
    final IAlexaSplashListener listener;
    AlexaSplashLoader(AlexaRequestPresenter presenter, WebView webView, IAlexaSplashListener listener){
        this.presenter = presenter;
        this.webView = webView;
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception e) {
        if(listener != null){
            listener.onFailure(e);
        }
    }

    @Override
    public void onSuccess(AlexaProfileInfo info) {
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The interface is an inner class of the presenter, so it needs the presenter instance.
        // The page reaches it as the JavaScript object "AlexaSplashScreen", which works only
        // because JavaScript was enabled on the line above.
        webView.addJavascriptInterface(presenter.new SplashJsInterface(info, listener), "AlexaSplashScreen");
        // 设置WebChromeClient
        webView.setWebChromeClient(new SplashChromeClient(this));
        // 设置WebViewClient
        webView.setWebViewClient(new SplashWebViewClient(this));

        String splashUrl = presenter.getSplashScreenUrl(info);
        webView.loadUrl(splashUrl);

    }
}
