package com.android.wiimu.model.pda;

import java.io.Serializable;

/**
 * The cloud IoT client configuration handed to a speaker with SetPDADeviceInfo: its client uuid, REST endpoint,
 * certificate and private key, and the authorization JSON.
 */
public class LWAAccountParam implements Serializable {

    /**
     * All fields start null and no setter checks its value.
     */
    private String clientUuid;
    private String endpoint;
    private String certificatePem;
    private String privateKey;
    /**
     * No serialVersionUID is declared, so the JVM derives one from the class shape; changing the
     * fields breaks reading copies serialized earlier.
     */
    private String authorization;

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getCertificatePem() {
        return certificatePem;
    }

    public void setCertificatePem(String certificatePem) {
        this.certificatePem = certificatePem;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }
}
