package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One package in "data". result is false and data null when the keys are absent.
 */
public class PackageDetailDto {
    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private PackageModel data;

    public boolean isResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }

    public PackageModel getData() {
        return data;
    }
}
