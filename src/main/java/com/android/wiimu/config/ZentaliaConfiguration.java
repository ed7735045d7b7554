/*
 * Holds two flags, UPnP service on and Bonjour service off by default, fixed once built; the
 * nested Builder is the only way to create one, since the constructor is private.
 */
package com.android.wiimu.config;

public class ZentaliaConfiguration {
    private boolean bUpnpService = true;
    private boolean bBonjourService = false;

    public boolean isBonjourService() {
        return bBonjourService;
    }

    public boolean isUpnpService() {
        return bUpnpService;
    }

    private ZentaliaConfiguration(boolean bUpnpService, boolean bBonjourService){
        this.bUpnpService = bUpnpService;
        this.bBonjourService = bBonjourService;
    }


    /**
     * Setters return the builder for chaining, and build copies the current flags, so one builder
     * can make several configurations.
     */
    public static class Builder {
        private boolean bUpnpService = true;
        private boolean bBonjourService = false;

        public ZentaliaConfiguration build(){
            return new ZentaliaConfiguration(bUpnpService, bBonjourService);
        }

        public Builder setBonjourService(boolean bBonjourService) {
            this.bBonjourService = bBonjourService;
            return this;
        }

        public Builder setUpnpService(boolean bUpnpService) {
            this.bUpnpService = bUpnpService;
            return this;
        }
    }

}
