package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wraps a page of orders in "data". result is false and data null when the keys are absent.
 */
public class GetOrderDto {
    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private GetOrderData data;

    public boolean isResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }

    public GetOrderData getData() {
        return data;
    }
}
