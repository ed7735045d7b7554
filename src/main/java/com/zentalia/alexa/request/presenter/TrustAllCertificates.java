package com.zentalia.alexa.request.presenter;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class  TrustAllCertificates implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // 不做客户端证书校验
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // 不做服务器端证书校验
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
