/*
 * Request body for the login and register calls, built through setters and serialized by Gson
 * under the snake_case keys from @SerializedName. Only phone number and nickname have getters. The
 * device, token, verify code and email fields are write-only and reach the server only through
 * serialization.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the login and register calls. Gson leaves out fields that were never set, so a blank
 * nickname is not sent at all.
 */
public class RegisterBodyModel {
    @SerializedName("phone_number")
    @Expose
    private String phoneNumber;
    @SerializedName("nick_name")
    @Expose
    private String nickName;
    @SerializedName("device_id")
    @Expose
    private String deviceId;
    @SerializedName("device_model")
    @Expose
    private String deviceModel;
    /**
     * Sent as gcm_id, and left out of the JSON when it was never set.
     */
    @SerializedName("gcm_id")
    @Expose
    private String gcmId;
    @SerializedName("verify_code")
    @Expose
    private String verifyCode;
    /**
     * Serialized as token_id. Unlike the other setters, its setter keeps the snake_case name,
     * setToken_id.
     */
    @SerializedName("token_id")
    @Expose
    private String token_id;
    @SerializedName("email")
    @Expose
    private String email;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setToken_id(String token_id) {
        this.token_id = token_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
