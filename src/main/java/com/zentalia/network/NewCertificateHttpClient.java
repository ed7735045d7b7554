/*
 * Singleton certificate client selected for the "https/2.0" security value. It supplies its own
 * asset name and a password read from string resources.
 */
package com.zentalia.network;

import com.android.wiimu.R;

public class NewCertificateHttpClient extends CertificateHttpClient {

    private static NewCertificateHttpClient instance;

    private NewCertificateHttpClient() {
    }

    /**
     * Synchronized lazy creation. The first call runs the whole certificate setup in the
     * constructor, and later calls return the same instance.
     */
    public synchronized static NewCertificateHttpClient getInstance() {
        if (instance == null) {
            instance = new NewCertificateHttpClient();
        }
        return instance;
    }

    @Override
    protected String getCertificateAssetName() {
        return "certificate_new";
    }

    @Override
    protected String getPassword() {
        // Called during the superclass constructor, after context has been set there. A null
        // context makes that constructor return before this is reached.
        return context.getString(R.string.zentalia1);
    }
}
