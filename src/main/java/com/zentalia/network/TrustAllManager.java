/*
 * An X509TrustManager whose check methods return without throwing and which reports an empty array
 * of accepted issuers. CertificateHttpClient installs it as the only trust manager of its TLS
 * context.
 */
package com.zentalia.network;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

}
