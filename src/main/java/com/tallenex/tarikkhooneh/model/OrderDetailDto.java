package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wraps one order in "data". data stays null when the key is missing.
 */
public class OrderDetailDto {
    @SerializedName("data")
    @Expose
    private OrderData data;

    public OrderData getData() {
        return data;
    }
}
