/*
 * X509 trust manager that accepts any client chain without checks. For server chains it builds the
 * platform's default trust manager on each call and delegates to it. It reports no accepted
 * issuers.
 */
package com.zentalia.alexa.request.presenter;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class  TrustAllCertificates implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // 不做客户端证书校验
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // The server (Amazon's public hosts) is checked against the platform's trusted CAs.
        TrustManagerFactory factory;
        try {
            // A new factory is created and initialised on every server check; a null KeyStore
            // makes it load the system's default CA store. Setup errors are wrapped as
            // CertificateException, the only checked exception this method may throw, so the
            // handshake fails.
            factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty issuer list instead of the issuers of the default manager the checks
        // delegate to.
        return new X509Certificate[0];
    }
}
