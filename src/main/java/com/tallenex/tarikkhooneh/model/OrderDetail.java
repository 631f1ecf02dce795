/*
 * Record holding a product id, a per-item price, quantities, a product name and a packaged flag.
 * Gson fills it from JSON, and OrderDetail$$Parcelable copies its private fields into and out of
 * an Android Parcel by their names.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * Marks the class for Parceler, which needs the implicit public no-argument constructor because
 * OrderDetail$$Parcelable calls new OrderDetail() before setting fields.
 */
@Parcel
public class OrderDetail {
    @SerializedName("product")
    @Expose
    private int product;
    @SerializedName("price_for_each")
    @Expose
    private long priceForEach;
    @SerializedName("total_quantity")
    @Expose
    private int totalQuantity;

    @SerializedName("package_used_quantity")
    @Expose
    private int packageUsedQuantity;

    @SerializedName("product_name")
    @Expose
    private String productName;

    private int quantity;

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isPackaged() {
        return packaged;
    }

    public void setPackaged(boolean packaged) {
        this.packaged = packaged;
    }

    /**
     * Starts false and also carries no JSON annotation. Renaming this field, or any other, breaks
     * the name-based reflection in OrderDetail$$Parcelable.
     */
    private boolean packaged = false;

    public int getProduct() {
        return product;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    public long getPriceForEach() {
        return priceForEach;
    }

    public void setPriceForEach(long priceForEach) {
        this.priceForEach = priceForEach;
    }

    public int getTotalQuantity() {
        return totalQuantity;
    }

    public void setTotalQuantity(int totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

    public int getPackageUsedQuantity() {
        return packageUsedQuantity;
    }

    public void setPackageUsedQuantity(int packageUsedQuantity) {
        this.packageUsedQuantity = packageUsedQuantity;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }
}
