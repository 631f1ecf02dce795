/*
 * Describes one product inside a package as Gson maps it from JSON. Each field is bound to its key
 * by @SerializedName and exposed only through getters, so an instance is read-only after parsing.
 * Absent int keys leave 0 and absent booleans leave false.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One product of a package. product is the product id as a String; callers parse it with
 * Integer.parseInt, which throws when it is null.
 */
public class PackageItem {
    /**
     * This is the count left for this item. It is 0 both when the server sends 0 and when the key
     * is missing, so the two cases can't be told apart.
     */
    @SerializedName("item_remaining")
    @Expose
    private int itemRemaining;
    @SerializedName("product")
    @Expose
    private String product;
    @SerializedName("category_title")
    @Expose
    private String categoryTitle;
    @SerializedName("product_title")
    @Expose
    private String productTitle;
    /**
     * The minimum width and height for this item. Both are 0 when their keys are absent.
     */
    @SerializedName("min_width")
    @Expose
    private int minWidth;
    @SerializedName("min_height")
    @Expose
    private int minHeight;
    @SerializedName("force_crop")
    @Expose
    private boolean force_crop;
    @SerializedName("force_complete")
    @Expose
    private boolean forceComplete;
    @SerializedName("force_scale")
    @Expose
    private boolean forceScale;
    @SerializedName("quantity")
    @Expose
    private int quantity;

    public int getItemRemaining() {
        return itemRemaining;
    }

    public String getProduct() {
        return product;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public String getProductTitle() {
        return productTitle;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public boolean isForce_crop() {
        return force_crop;
    }

    public boolean isForceComplete() {
        return forceComplete;
    }

    public boolean isForceScale() {
        return forceScale;
    }

    public int getQuantity() {
        return quantity;
    }
}
