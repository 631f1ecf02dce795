package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the order post and image upload calls: the order in "data". result is false and
 * data null when the keys are absent.
 */
public class OrderDto {
    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private OrderData data;

    public boolean isResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }

    public OrderData getData() {
        return data;
    }
}
