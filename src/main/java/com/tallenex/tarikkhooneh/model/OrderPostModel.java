/*
 * Request body filled through setters and written by Gson under the snake_case keys; there are no
 * getters. address and shipping_method go out as numbers and are 0 when never set, while unset
 * strings and the orders list are null, which a default Gson leaves out of the JSON.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of the order calls. It is only written; the answer comes back as an OrderDto.
 */
public class OrderPostModel {
    @SerializedName("address")
    @Expose
    private int address;
    @SerializedName("shipping_method")
    @Expose
    private int shippingMethod;
    @SerializedName("discount_coupon")
    @Expose
    private String discountCoupon;
    @SerializedName("user_description")
    @Expose
    private String userDescription;
    @SerializedName("orders")
    @Expose
    private List<OrderItem> orders;

    public void setAddress(int address) {
        this.address = address;
    }

    public void setShippingMethod(int shippingMethod) {
        this.shippingMethod = shippingMethod;
    }

    public void setDiscountCoupon(String discountCoupon) {
        this.discountCoupon = discountCoupon;
    }

    public void setUserDescription(String userDescription) {
        this.userDescription = userDescription;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so any change made to that list before
     * the call is sent also appears in the body.
     */
    public void setOrders(List<OrderItem> orders) {
        this.orders = orders;
    }
}
