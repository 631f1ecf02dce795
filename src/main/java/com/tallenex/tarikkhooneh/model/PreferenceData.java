package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The text of one text page. It is null when the key is absent.
 */
public class PreferenceData {
    @SerializedName("text")
    @Expose
    private String text;

    public String getText() {
        return text;
    }
}
