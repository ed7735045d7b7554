/*
 * Immutable IP-and-security pair for one device, built only through the nested Builder because the
 * constructor is private.
 */
package com.zentalia.request;

public class RequestItem {
    private String ip = "";
    private String security = "";


    private RequestItem(String ip, String security) {
        this.ip = ip;
        this.security = security;
    }

    public String getIp() {
        return ip;
    }

    public String getSecurity() {
        return security;
    }

    public static class Builder {
        private String ip;
        private String security;

        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder setSecurity(String security) {
            this.security = security;
            return this;
        }

        /**
         * Builder fields that were never set pass through as null and replace the "" field
         * defaults.
         */
        public RequestItem build() {
            return new RequestItem(ip, security);
        }
    }
}
