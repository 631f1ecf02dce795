/*
 * Payload that Gson reads into a list of HomeRow entries, a delivery text and a list of
 * UnCompletedOrder entries, each taken from the JSON key named on its field.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeData {
    /**
     * Package-private, unlike the other fields, so code in this package can reach it directly as
     * well as through the accessors.
     */
    @SerializedName("uncompleted_order_items")
    @Expose
    List<UnCompletedOrder> uncompletedOrderItems;
    @SerializedName("rows")
    @Expose
    private List<HomeRow> rows;
    @SerializedName("delivery_text")
    @Expose
    private String deliveryText;

    public String getDeliveryText() {
        return deliveryText;
    }

    public void setDeliveryText(String deliveryText) {
        this.deliveryText = deliveryText;
    }

    public List<UnCompletedOrder> getUncompletedOrderItems() {
        return uncompletedOrderItems;
    }

    public void setUncompletedOrderItems(List<UnCompletedOrder> uncompletedOrderItems) {
        this.uncompletedOrderItems = uncompletedOrderItems;
    }

    public List<HomeRow> getRows() {
        return rows;
    }

    public void setRows(List<HomeRow> rows) {
        this.rows = rows;
    }
}
