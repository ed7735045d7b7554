package com.zentalia.tvs;

/**
 * JSON body of setTvsClientID (written by Gson from the field names).
 */
public class TvsParams {
    /**
     * The field names are the JSON keys, so renaming one changes the body the speaker receives.
     */
    private final String productID;
    private final String clientID;
    private final String refreshToken0;

    public TvsParams(String productID, String clientID, String refreshToken0) {
        this.productID = productID;
        this.clientID = clientID;
        this.refreshToken0 = refreshToken0;
    }
}
