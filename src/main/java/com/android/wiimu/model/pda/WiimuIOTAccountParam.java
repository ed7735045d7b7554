/*
 * Serializable holder for a user name, an access token, a refresh token and the
 * deviceResigerResponse string. Every field starts as an empty string rather than null, so each
 * getter returns "" until its setter runs; the setters store whatever they are given, including
 * null.
 */
package com.android.wiimu.model.pda;

import java.io.Serializable;

public class WiimuIOTAccountParam implements Serializable {
    String userName = "";
    String accessToken = "";
    String refreshToken = "";
    String deviceResigerResponse = "";

    public String getAccessToken() {
        return accessToken;
    }

    public String getDeviceResigerResponse() {
        return deviceResigerResponse;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserName() {
        return userName;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setDeviceResigerResponse(String deviceResigerResponse) {
        this.deviceResigerResponse = deviceResigerResponse;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
