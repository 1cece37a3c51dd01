package com.galmevan.android.utils;

/**
 * The stored sign-in of the user: the type of account (a number as text), its access token and
 * refresh token, or a one-time auth code.
 */
public class Credentials {
    private String accessToken;
    private String authCode;
    private String refreshToken;
    private String type;

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Null unless a code was set; callers then send the access token instead.
     */
    public String getAuthCode() {
        return authCode;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getType() {
        return type;
    }

    public void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAuthCode(final String authCode) {
        this.authCode = authCode;
    }

    public void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setType(final String type) {
        this.type = type;
    }
}
