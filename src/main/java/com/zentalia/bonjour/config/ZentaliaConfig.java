/*
 * Holds three boolean options in an object that can only be made through the nested Builder, whose
 * defaults (service by connection off, Wi-Fi change listening on, resolve from cache off) match
 * the field defaults here. The three public static flags start with the same values but are
 * separate mutable state; building a config does not change them.
 */
package com.zentalia.bonjour.config;

public class ZentaliaConfig {
    public static boolean bServiceAddByConnectSetup = false;
    public static boolean bResolveFromCache = false;
    public static boolean bWifiChangeProcess = true;
    private boolean ServiceByConnection = false;
    private boolean WifiChangedListening = true;
    private boolean ResolveFromCache = false;
    /**
     * Private so Builder.build() is the only way to get an instance, and with no setters the three
     * values are fixed once built.
     */
    private ZentaliaConfig(boolean ServiceByConnection, boolean WifiChangedListening, boolean ResolveFromCache) {
        this.ServiceByConnection = ServiceByConnection;
        this.WifiChangedListening = WifiChangedListening;
        this.ResolveFromCache = ResolveFromCache;
    }
    public boolean isServiceByConnection() {
        return ServiceByConnection;
    }
    public boolean isWifiChangedListening() {
        return WifiChangedListening;
    }
    public boolean isResolveFromCache() {
        return ResolveFromCache;
    }
    /**
     * Each setter returns this so calls chain, and build() can be called again to get another
     * config from the current values.
     */
    public static class Builder {
        private boolean ServiceByConnection = false;
        private boolean WifiChangedListening = true;
        private boolean ResolveFromCache = false;
        public Builder setServiceByConnection(boolean value) {
            ServiceByConnection = value;
            return this;
        }
        public Builder setWifiChangedListening(boolean value) {
            WifiChangedListening = value;
            return this;
        }
        public Builder setResolveFromCache(boolean value) {
            ResolveFromCache = value;
            return this;
        }
        public ZentaliaConfig build() {
            return new ZentaliaConfig(ServiceByConnection,WifiChangedListening,ResolveFromCache);
        }
    }
}
