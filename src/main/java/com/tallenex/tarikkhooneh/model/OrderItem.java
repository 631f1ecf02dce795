/*
 * Mixes data kept only on the device with three fields bound to JSON keys. The eight fields
 * without annotations hold the image's path, product name, size limits, and the selection and
 * upload flags; product, quantity and size carry @SerializedName keys. Every field has a setter,
 * but getters exist for only six of the unannotated ones, so nothing in this class reads back
 * minHeight, minWidth or the three JSON fields.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * One image of an order. Also carried between screens through Parceler. product, quantity and size
 * are what the server reads; the other fields are upload bookkeeping kept on the device.
 */
@Parcel
public class OrderItem {
    private int itemId;
    private int orderId;
    private String path;
    private String productName;
    /**
     * minHeight and minWidth are set here, but no getter reads them back.
     */
    private int minHeight;
    private int minWidth;
    /**
     * A new item has selected and uploadCompleted false, so it stays unselected and counts as not
     * uploaded until the setters are called.
     */
    private boolean selected;
    private boolean uploadCompleted;
    @SerializedName("product")
    @Expose
    private int product;
    @SerializedName("quantity")
    @Expose
    private int quantity;
    /**
     * A long, so a value above the int maximum of 2,147,483,647 still fits.
     */
    @SerializedName("size")
    @Expose
    private long size;

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isUploadCompleted() {
        return uploadCompleted;
    }

    public void setUploadCompleted(boolean uploadCompleted) {
        this.uploadCompleted = uploadCompleted;
    }

    public void setProduct(int product) {
        this.product = product;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
