package com.zentalia.tvs;

/**
 * The speaker's TVS profile as read by getTvsProfile: its DSN (the status uuid) and the IDs the
 * speaker holds.
 */
public class TvsProfile {
    /**
     * Empty strings, not null, for anything the reply did not set.
     */
    private String dsn = "";
    private String productID = "";
    private String clientID = "";

    public String getDsn() {
        return dsn;
    }

    public void setDsn(String dsn) {
        this.dsn = dsn;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
}
