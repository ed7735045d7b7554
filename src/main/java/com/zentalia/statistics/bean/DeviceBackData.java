/*
 * Models a server reply as a message plus a nested api.data object holding values such as
 * endpoint, host, region, service, stream name, token, certificate and expiry. Gson fills it by
 * field name, with one key remapped by annotation, and absent keys leave the String fields null.
 * Callers reach the values through getApi().getData(), and either level may be null if the reply
 * lacks it.
 */
package com.zentalia.statistics.bean;

import com.google.gson.annotations.SerializedName;

public class DeviceBackData {

    /**
     * Null when the reply has no api object, so check it before calling getData.
     */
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

    /**
     * Static, so it needs no enclosing DeviceBackData and can be created on its own.
     */
    public static class ApiBean {

        private DataBean data;

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        /**
         * Flat set of values read from api.data; each String field keeps the raw JSON text, with
         * no parsing or validation.
         */
        public static class DataBean {
            /**
             * Gson maps the JSON key "X-Zentalia-Collect" onto this field, since a hyphenated key
             * cannot be a Java name. An absent key leaves it at 0.
             */
            @SerializedName("X-Zentalia-Collect")
            private int XZentaliaCollect;
            /**
             * Field names with underscores match the JSON keys as written, since Gson uses the
             * field name unless it is annotated.
             */
            private String amz_target;
            private String appLevel;
            private String cert;
            private String content_type;
            private String endpoint;
            /**
             * expire stays a String, so any comparison with the clock must parse it first.
             */
            private String expire;
            private String host;
            private String id;
            private String method;
            private String region;
            private String service;
            /**
             * streamname keeps this all-lowercase spelling because it must equal the JSON key for
             * Gson to fill it.
             */
            private String streamname;
            private String token;

            public String getAmz_target() {
                return amz_target;
            }

            public String getAppLevel() {
                return appLevel;
            }

            public String getCert() {
                return cert;
            }

            public String getContent_type() {
                return content_type;
            }

            public String getEndpoint() {
                return endpoint;
            }

            public String getExpire() {
                return expire;
            }

            public String getHost() {
                return host;
            }

            public String getId() {
                return id;
            }

            public String getMethod() {
                return method;
            }

            public String getRegion() {
                return region;
            }

            public String getService() {
                return service;
            }

            public String getStreamname() {
                return streamname;
            }

            public String getToken() {
                return token;
            }

            /**
             * Returns 0 both when the key was absent and when it was sent as 0, so those two cases
             * cannot be told apart here.
             */
            public int getXZentaliaCollect() {
                return XZentaliaCollect;
            }

            public void setAmz_target(String amz_target) {
                this.amz_target = amz_target;
            }

            public void setAppLevel(String appLevel) {
                this.appLevel = appLevel;
            }

            public void setCert(String cert) {
                this.cert = cert;
            }

            public void setContent_type(String content_type) {
                this.content_type = content_type;
            }

            public void setEndpoint(String endpoint) {
                this.endpoint = endpoint;
            }

            public void setExpire(String expire) {
                this.expire = expire;
            }

            public void setHost(String host) {
                this.host = host;
            }

            public void setId(String id) {
                this.id = id;
            }

            public void setMethod(String method) {
                this.method = method;
            }

            public void setRegion(String region) {
                this.region = region;
            }

            public void setService(String service) {
                this.service = service;
            }

            public void setStreamname(String streamname) {
                this.streamname = streamname;
            }

            public void setToken(String token) {
                this.token = token;
            }

            public void setXZentaliaCollect(int XZentaliaCollect) {
                this.XZentaliaCollect = XZentaliaCollect;
            }
        }
    }
}
