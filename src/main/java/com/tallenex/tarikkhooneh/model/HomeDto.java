package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wraps the home screen payload in "data". result is false and data null when the keys are absent.
 */
public class HomeDto {
    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private HomeData data;

    public boolean isResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }

    public HomeData getData() {
        return data;
    }
}
