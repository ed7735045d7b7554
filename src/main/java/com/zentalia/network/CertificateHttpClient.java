/*
 * Builds an OkHttp client that presents a client certificate over TLS. It copies an encoded asset
 * into the app's files directory once, then loads it as a PKCS12 key store with a
 * subclass-supplied password. The constructor replaces the inherited httpClient with one using the
 * resulting socket factory. Subclasses supply the asset name and password, which are read from
 * inside the constructor.
 */
package com.zentalia.network;

import android.content.Context;

import com.android.wiimu.app.ZentaliaManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CertificateHttpClient extends BaseHttpClient {
    /**
     * Taken from ZentaliaManager at construction. A null context stops construction early.
     */
    protected Context context;


    /**
     * BaseHttpClient's field initializers have already built a default httpClient before this
     * runs. If the context is null, that default client is kept, without the certificate setup.
     */
    public CertificateHttpClient() {
        context = ZentaliaManager.getInstance().getContext();
        if (context == null)
            return;

        // Subclass overrides of getCertificateAssetName and getPassword run here, before the
        // subclass constructor body. So they may use only state already set, such as context.
        final SSLSocketFactory sslSocketFactory = createSocketFactory();

        httpClient = new OkHttpClient.Builder()
                .readTimeout(NetworkConfig.getReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(NetworkConfig.getWriteTimeout(), TimeUnit.SECONDS)
                .connectTimeout(NetworkConfig.getConnectTimeout(), TimeUnit.SECONDS)
                .hostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                })
                .sslSocketFactory(sslSocketFactory)
                .build();
    }

    /**
     * The empty default is meant to be overridden; the two subclasses return their own asset
     * names.
     */
    protected String getCertificateAssetName() {
        return "";
    }

    // Copies the certificate asset to the given file, XOR-decoding each byte.
    protected boolean copyCertificateFromAssets(String localFileName) {
        try {
            InputStream inputStream =
                    ZentaliaManager.getInstance().getContext().getAssets().open(getCertificateAssetName());
            File file = new File(localFileName);
            // Creating the file first is not required for overwriting; FileOutputStream truncates
            // any existing content either way.
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream outputStream = new FileOutputStream(localFileName);

            int tmp;
            while ((tmp = inputStream.read()) != -1) {
                outputStream.write(tmp ^ getXorKey());
            }
            inputStream.close();
            outputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Overridden by subclasses, which read the key store password from a string resource.
     */
    protected String getPassword() {
        return "";
    }

    /**
     * Final, so every subclass decodes its asset with the same key; the key applies to each byte
     * independently.
     */
    final protected int getXorKey() {
        return 2;
    }

    /**
     * The decoded copy is written only when the target file is missing. Later runs, or other
     * instances using the same asset name, read the existing file. The same password unlocks both
     * the PKCS12 store and its private key. Key managers from the store supply the client
     * certificate, and TrustAllManager is the trust manager. Any failure is printed or swallowed,
     * and null is returned.
     */
    protected SSLSocketFactory createSocketFactory() {
        String password = getPassword();
        try {
            FileInputStream fileInputStream;
            String fileName = context.getFilesDir().getAbsolutePath() +
                    File.separator + getCertificateAssetName();
            File certificateFile = new File(fileName);
            if (!certificateFile.exists()) {
                copyCertificateFromAssets(fileName);
                fileInputStream = new FileInputStream(certificateFile);
            } else {
                fileInputStream = new FileInputStream(certificateFile);
            }

            // The decoded file must be PKCS12. A wrong format or password ends in the catch blocks
            // below and a null return.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(fileInputStream, password.toCharArray());

            KeyManagerFactory keyManagerFactory
                    = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(ks, password.toCharArray());
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(
                    keyManagerFactory.getKeyManagers(),
                    new X509TrustManager[]{new TrustAllManager()},
                    new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            // any other failure leaves the client without a socket factory
        }
        return null;
    }
}
