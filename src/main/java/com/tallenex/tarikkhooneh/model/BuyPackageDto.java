package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the package buy, cancel and list calls. Which fields of data are filled depends on
 * the call: the list fills results, the purchase fills payment and id.
 */
public class BuyPackageDto {
    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private BuyPackageData data;

    public boolean isResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }

    public BuyPackageData getData() {
        return data;
    }
}
