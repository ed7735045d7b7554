package com.zentalia.alexa.request.presenter;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.zentalia.alexa.request.modle.AlexaProfileInfo;

public interface IAlexaSplashListener {
    void onFailure(Exception e);

    /**
     * Same arguments as WebViewClient.onReceivedError, passed through.
     */
    void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

    /** The splash page's "skip". */
    void skipAlexa();

    /** The splash page's "set up", with the speaker's profile (null when it could not be read). */
    void setUpAlexa(AlexaProfileInfo info);

    /**
     * newProgress runs from 0 to 100, as in WebChromeClient.
     */
    void onProgressChanged(WebView view, int newProgress);
}
