package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the login, register, refresh-token and logout calls. result is false and detail null
 * when the keys are absent.
 */
public class RegisterDto {
    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("detail")
    @Expose
    private RegisterDetail detail;

    public boolean isResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    public RegisterDetail getDetail() {
        return detail;
    }
}
