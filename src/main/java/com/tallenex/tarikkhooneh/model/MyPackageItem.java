package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * One product of a bought package with how many prints of it are left.
 */
@Parcel
public class MyPackageItem {
    @SerializedName("product")
    @Expose
    private String product;
    @SerializedName("total_quantity")
    @Expose
    private int totalQuantity;
    @SerializedName("remaining_quantity")
    @Expose
    private int remainingQuantity;

    public String getProduct() {
        return product;
    }

    public int getTotalQuantity() {
        return totalQuantity;
    }

    public int getRemainingQuantity() {
        return remainingQuantity;
    }
}
