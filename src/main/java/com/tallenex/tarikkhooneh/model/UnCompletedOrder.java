package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An order item whose image was not uploaded yet. imageCode is used as the local path of the
 * image to upload, and product as the product's name.
 */
public class UnCompletedOrder {
    @SerializedName("order_item")
    @Expose
    private int orderItem;
    @SerializedName("image_code")
    @Expose
    private String imageCode;
    @SerializedName("order")
    @Expose
    private int order;
    @SerializedName("min_height")
    @Expose
    private int minHeight;
    @SerializedName("min_width")
    @Expose
    private int minWidth;
    @SerializedName("product")
    @Expose
    private String product;

    public int getOrderItem() {
        return orderItem;
    }

    public String getImageCode() {
        return imageCode;
    }

    public int getOrder() {
        return order;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public String getProduct() {
        return product;
    }
}
