package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wraps a page of categories in "data". data stays null when the key is missing.
 */
public class CategoryDto {
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private CategoryData data;

    public String getDetail() {
        return detail;
    }

    public CategoryData getData() {
        return data;
    }
}
