/*
 * Immutable holder for the four speaker fields. The Builder collects them with chained setters,
 * and build copies them into final fields, so setting the Builder again later does not change an
 * info already built. A field that is never set stays null.
 */
package com.zentalia.alexa.request.modle;

/**
 * The speaker a splash screen is shown for.
 */
public class AlexaSplashInfo {
    public final String uuid;
    public final String statusUUID;
    public final String ip;
    public final String alexaVer;

    private AlexaSplashInfo(Builder b) {
        uuid = b.uuid;
        statusUUID = b.statusUUID;
        ip = b.ip;
        alexaVer = b.alexaVer;
    }

    public static class Builder {
        private String uuid;
        private String statusUUID;
        private String ip;
        private String alexaVer;

        public Builder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder setStatusUUID(String statusUUID) {
            this.statusUUID = statusUUID;
            return this;
        }

        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder setAlexaVer(String alexaVer) {
            this.alexaVer = alexaVer;
            return this;
        }

        /**
         * Each call makes a new instance, and no field is checked or required.
         */
        public AlexaSplashInfo build() {
            return new AlexaSplashInfo(this);
        }
    }
}
