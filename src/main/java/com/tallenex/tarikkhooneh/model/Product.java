/*
 * Holds one product variant as Gson maps it from JSON, read through getters only. The images and
 * prices lists hold nested ProductImage and ProductPrice objects and stay null when their keys are
 * absent.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One variant of a product group with its size limits and price tiers. The int limits stay 0 when
 * the JSON omits them.
 */
public class Product {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("images")
    @Expose
    private List<ProductImage> images;
    @SerializedName("prices")
    @Expose
    private List<ProductPrice> prices;
    @SerializedName("min_width")
    @Expose
    private int min_width;
    @SerializedName("min_height")
    @Expose
    private int min_height;
    /**
     * The quantity range for this variant. Both bounds are 0 when absent, so a max of 0 can mean a
     * missing key.
     */
    @SerializedName("min_quantity")
    @Expose
    private int min_quantity;
    @SerializedName("max_quantity")
    @Expose
    private int max_quantity;
    /**
     * The minimum dpi, an int taken straight from JSON; it is 0 when the key is absent.
     */
    @SerializedName("min_dpi")
    @Expose
    private int min_dpi;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<ProductImage> getImages() {
        return images;
    }

    public List<ProductPrice> getPrices() {
        return prices;
    }

    public int getMin_width() {
        return min_width;
    }

    public int getMin_height() {
        return min_height;
    }

    public int getMin_quantity() {
        return min_quantity;
    }

    public int getMax_quantity() {
        return max_quantity;
    }

    public int getMin_dpi() {
        return min_dpi;
    }
}
