package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

import java.util.List;

/**
 * How an order or package is paid: the pay URL and the gateways offered. Parceled with OrderData.
 */
@Parcel
public class Payment {
    @SerializedName("pay_url")
    @Expose
    private String payUrl;
    @SerializedName("active_gateways")
    @Expose
    private List<Gateway> activeGateways;
    @SerializedName("reference_id")
    @Expose
    private String referenceId;
    @SerializedName("amount")
    @Expose
    private int amount;

    public String getPayUrl() {
        return payUrl;
    }

    public List<Gateway> getActiveGateways() {
        return activeGateways;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public int getAmount() {
        return amount;
    }
}
