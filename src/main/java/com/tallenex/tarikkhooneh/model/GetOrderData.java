package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of orders. results stays null when the key is absent.
 */
public class GetOrderData {
    @SerializedName("results")
    @Expose
    private List<OrderData> results;

    public List<OrderData> getResults() {
        return results;
    }
}
