/*
 * Watches the WebView's redirects during Alexa login. A URL carrying both a code and a scope
 * parameter finishes the login by passing the code to the presenter, which either exchanges it for
 * a token in the app or forwards it through setCode, as AlexaConfiguration decides. A URL with an
 * access-denied error reports that the user cancelled. Returning true in these cases stops the
 * WebView from loading that URL.
 */
package com.zentalia.alexa.request.presenter;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentalia.alexa.request.config.AlexaConfiguration;
import com.zentalia.alexa.request.modle.AlexaProfileInfo;

import java.util.Set;

class AlexaLoginRedirectClient extends WebViewClient {
    String errorParam = "&error=access_denied"; // 用于检查error参数
    String codeParam = "code"; // 要查找的参数名
    String scopeParam = "scope"; // 要查找的参数名

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // 当页面加载完成后调用
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // 当页面开始加载时调用
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlStr) {
        // 检查urlStr是否包含 "code=" 和 "&scope="
        if (urlStr.contains(codeParam + "=") && urlStr.contains("&" + scopeParam + "=")) {
            // The substring test is only a rough filter; parsing the query reads the code as a
            // real parameter, so "...?code=abc&scope=x" yields "abc".
            Uri uri = Uri.parse(urlStr);
            Set<String> keys = uri.getQueryParameterNames();
            // If "code=" appears only outside the query, for example in the fragment, no parameter
            // name matches and the URL falls through to the default handling below.
            for(String key : keys){
                if(key.equals(codeParam)){
                    String code = uri.getQueryParameter(codeParam);

                    // The app-side exchange takes the whole profile info, while setCode reads
                    // info.url, so info must be non-null on either path.
                    if(AlexaConfiguration.isTokenByApp()){
                        presenter.getTokenByCode(clientId, productId, info, code, login);
                    } else {
                        presenter.setCode(clientId, productId, code, info.url, login);
                    }

                    return true;
                }
            }

        } else if (urlStr.contains(errorParam)) {
            // 如果找到了"error="
            if(login != null){
                // With a null login the cancel is not reported, but returning true still stops the
                // page from loading.
                login.onUserCanceled();
            }

            return true; // 阻止WebView加载URL
        }

        return super.shouldOverrideUrlLoading(view, urlStr);
    }

    final String clientId;
    final String productId;
    final AlexaProfileInfo info;
    final IAlexaLogin login;
    final AlexaRequestPresenter presenter;
    AlexaLoginRedirectClient(AlexaRequestPresenter presenter, String clientId, String productId, AlexaProfileInfo info, IAlexaLogin login){
        this.presenter = presenter;
        this.clientId = clientId;
        this.productId = productId;
        this.info = info;
        this.login = login;
    }
}
