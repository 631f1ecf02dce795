package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The user's tokens. Kept as JSON in the "token_list" preference and sent back as the body of
 * the refresh-token call; a token the server left out stays null.
 */
public class RegisterDetail {
    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("refresh_token")
    @Expose
    private String refreshToken;
    @SerializedName("device_id")
    @Expose
    private String device_id;
    @SerializedName("finotoken")
    @Expose
    private String finotoken;
    @SerializedName("profile")
    @Expose
    private ProfileData profile;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getFinotoken() {
        return finotoken;
    }

    public void setFinotoken(String finotoken) {
        this.finotoken = finotoken;
    }

    public ProfileData getProfile() {
        return profile;
    }
}
