/*
 * Models a reply made of a message plus api.data holding a bucket name, file key, upload type,
 * token, certificate, expiry, download URL, id and a list of metadata strings. Values are read
 * through getApi().getData(), where either level may be null if it was never set. All values stay
 * as raw Strings, so the caller must parse or compare expiry and type itself.
 */
package com.zentalia.statistics.bean;

import java.util.List;

public class UpLoadMessage {

    private ApiBean api;
    private String message;

    public ApiBean getApi() {
        return api;
    }

    public String getMessage() {
        return message;
    }

    public void setApi(ApiBean api) {
        this.api = api;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static class ApiBean {

        private DataBean data;

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        /**
         * Static nested class, so it can be created without an enclosing UpLoadMessage or ApiBean.
         */
        public static class DataBean {

            private String bucketName;
            private String cert;
            private String downloadUrl;
            /**
             * expire is kept as text, so checking it against the clock means parsing it first.
             */
            private String expire;
            private String fileKey;
            private String id;
            private String token;
            private String uploadType;
            /**
             * s3Metadata is a list of plain Strings with no key structure; its getter returns the
             * stored list itself, so a caller's edits change this bean.
             */
            private List<String> s3Metadata;

            public String getBucketName() {
                return bucketName;
            }

            public String getCert() {
                return cert;
            }

            public String getDownloadUrl() {
                return downloadUrl;
            }

            public String getExpire() {
                return expire;
            }

            public String getFileKey() {
                return fileKey;
            }

            public String getId() {
                return id;
            }

            public String getToken() {
                return token;
            }

            public String getUploadType() {
                return uploadType;
            }

            public void setBucketName(String bucketName) {
                this.bucketName = bucketName;
            }

            public void setCert(String cert) {
                this.cert = cert;
            }

            public void setDownloadUrl(String downloadUrl) {
                this.downloadUrl = downloadUrl;
            }

            public void setExpire(String expire) {
                this.expire = expire;
            }

            public void setFileKey(String fileKey) {
                this.fileKey = fileKey;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setToken(String token) {
                this.token = token;
            }

            public void setUploadType(String uploadType) {
                this.uploadType = uploadType;
            }

            public List<String> getS3Metadata() {
                return s3Metadata;
            }

            public void setS3Metadata(List<String> s3Metadata) {
                this.s3Metadata = s3Metadata;
            }
        }
    }
}
