/*
 * Plain data holder with no logic: the outer object carries a code and a message string plus one
 * ResultBean. ResultBean carries a certificate UID, certificate PEM text, private and public key
 * strings, a client REST endpoint and a device UID. Every getter returns its stored field
 * unchanged.
 */
package com.android.wiimu.model.pda;

import java.io.Serializable;

/**
 * Serializable envelope of code, message and result; the nested ResultBean is serializable too.
 */
public class WiimuPDADeviceParam implements Serializable {

    /**
     * Kept as a String, so any numeric status has to be compared as text.
     */
    private String code;
    private String message;
    /**
     * Null until setResult is called, so callers that read through getResult() must check for null
     * first.
     */
    private ResultBean result;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Static nested, so it can be created and serialized without an outer instance. All six fields
     * default to null, unlike the empty-string defaults in WiimuIOTAccountParam.
     */
    public static class ResultBean implements Serializable {

        private String certificateUid;
        private String certificatePem;
        private String privateKey;
        private String publicKey;
        private String clientRestEndpoint;
        private String deviceUid;

        public String getCertificatePem() {
            return certificatePem;
        }

        public String getCertificateUid() {
            return certificateUid;
        }

        public String getClientRestEndpoint() {
            return clientRestEndpoint;
        }

        public String getDeviceUid() {
            return deviceUid;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setCertificatePem(String certificatePem) {
            this.certificatePem = certificatePem;
        }

        public void setCertificateUid(String certificateUid) {
            this.certificateUid = certificateUid;
        }

        public void setClientRestEndpoint(String clientRestEndpoint) {
            this.clientRestEndpoint = clientRestEndpoint;
        }

        public void setDeviceUid(String deviceUid) {
            this.deviceUid = deviceUid;
        }

        public void setPrivateKey(String privateKey) {
            this.privateKey = privateKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }
    }
}
