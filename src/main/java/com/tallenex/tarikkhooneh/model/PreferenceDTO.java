package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the text pages (about us, contact us, rules, invite, unsubscribe): the text in
 * "data". result is false and data null when the keys are absent.
 */
public class PreferenceDTO {
    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private PreferenceData data;

    public boolean isResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }

    public PreferenceData getData() {
        return data;
    }
}
