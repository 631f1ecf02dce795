/*
 * Gson fills one order from the server's JSON, and Parceler carries it between screens. Only
 * getters exist, so a screen can read an order but not change it. Nested objects and lists (used
 * package, payment, order details, additional infos) stay null when their keys are missing, and
 * numbers stay 0.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

import java.util.List;

/**
 * One order. Also carried between screens through Parceler, so every type it holds is @Parcel.
 * used_package is read only when has_package is true.
 */
@Parcel
public class OrderData {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("created_time")
    @Expose
    private String createdTime;
    /**
     * A long, so a total above the int maximum of 2,147,483,647 still parses.
     */
    @SerializedName("total_price")
    @Expose
    private long totalPrice;
    /**
     * status_id keeps 0 when its key is missing, while status stays null.
     */
    @SerializedName("status_id")
    @Expose
    private int status_id;
    @SerializedName("has_package")
    @Expose
    private boolean has_package;
    /**
     * Null whenever the JSON has no used_package, so getUsed_package can return null.
     */
    @SerializedName("used_package")
    @Expose
    private UsedPackage used_package;
    @SerializedName("payment")
    @Expose
    private Payment payment;
    @SerializedName("user_description")
    @Expose
    private String userDescription;
    @SerializedName("address")
    @Expose
    private String address;
    @SerializedName("shipping_method")
    @Expose
    private String shippingMethod;
    /**
     * orderDetails and additional_infos are null, not empty lists, when their keys are missing.
     */
    @SerializedName("order_details")
    @Expose
    private List<OrderDetail> orderDetails;
    @SerializedName("additional_infos")
    @Expose
    private List<AddidtionalOrder> additional_infos;

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public long getTotalPrice() {
        return totalPrice;
    }

    public int getStatus_id() {
        return status_id;
    }

    public boolean isHas_package() {
        return has_package;
    }

    public UsedPackage getUsed_package() {
        return used_package;
    }

    public Payment getPayment() {
        return payment;
    }

    public String getUserDescription() {
        return userDescription;
    }

    public String getAddress() {
        return address;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public List<OrderDetail> getOrderDetails() {
        return orderDetails;
    }

    public List<AddidtionalOrder> getAdditional_infos() {
        return additional_infos;
    }
}
