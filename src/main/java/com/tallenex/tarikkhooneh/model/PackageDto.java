package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wraps a page of packages in "data". data stays null when the key is missing.
 */
public class PackageDto {
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private PackageData data;

    public String getDetail() {
        return detail;
    }

    public PackageData getData() {
        return data;
    }
}
