/*
 * Holds one package as Gson maps it from JSON, read only through getters. Its nested lists come
 * back as ImageModel and PackageItem objects, while avatar is left as an unparsed JsonObject that
 * callers index themselves. Absent lists and Strings stay null.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One package. avatar is kept as a raw JsonObject keyed by screen density. The int counts and
 * sizes stay 0 when the JSON omits them.
 */
public class PackageModel {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    /**
     * This is kept as a JsonObject rather than a typed class, so its keys are not checked at parse
     * time. A missing density key only shows up when it is read.
     */
    @SerializedName("avatar")
    @Expose
    private JsonObject avatar;
    @SerializedName("images")
    @Expose
    private List<ImageModel> images;
    @SerializedName("description")
    @Expose
    private String description;
    /**
     * Both prices are whole ints. An absent key gives 0, so a price of 0 can mean either a real 0
     * or a missing key.
     */
    @SerializedName("original_price")
    @Expose
    private int originalPrice;
    @SerializedName("price")
    @Expose
    private int price;
    /**
     * Dates are kept as the raw strings the server sends, and nothing here parses or checks their
     * format.
     */
    @SerializedName("purchase_expire_date")
    @Expose
    private String purchaseExpireDate;
    @SerializedName("expire_date")
    @Expose
    private String expireDate;
    @SerializedName("warning_note")
    @Expose
    private String warningNote;
    @SerializedName("item_remaining")
    @Expose
    private int itemRemaining;
    @SerializedName("min_width")
    @Expose
    private int minWidth;
    @SerializedName("min_height")
    @Expose
    private int minHeight;
    @SerializedName("package_items")
    @Expose
    private List<PackageItem> package_items;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public JsonObject getAvatar() {
        return avatar;
    }

    public List<ImageModel> getImages() {
        return images;
    }

    public String getDescription() {
        return description;
    }

    public int getOriginalPrice() {
        return originalPrice;
    }

    public int getPrice() {
        return price;
    }

    public String getPurchaseExpireDate() {
        return purchaseExpireDate;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getWarningNote() {
        return warningNote;
    }

    public int getItemRemaining() {
        return itemRemaining;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public List<PackageItem> getPackage_items() {
        return package_items;
    }
}
