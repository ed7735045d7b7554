/*
 * Singleton certificate client selected for the "https" security value. It supplies its own asset
 * name and a password read from string resources.
 */
package com.zentalia.network;

import com.android.wiimu.R;

public class OldCertificateHttpClient extends CertificateHttpClient {
    private static OldCertificateHttpClient instance;

    private OldCertificateHttpClient() {
    }

    /**
     * Synchronized lazy creation. The key store is decoded and loaded only on the first call.
     */
    public synchronized static OldCertificateHttpClient getInstance() {
        if (instance == null) {
            instance = new OldCertificateHttpClient();
        }
        return instance;
    }

    @Override
    protected String getCertificateAssetName() {
        return "certificate_old";
    }

    @Override
    protected String getPassword() {
        return context.getString(R.string.zentalia);
    }
}
