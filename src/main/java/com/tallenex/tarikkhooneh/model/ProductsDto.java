package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Wraps a page of products in "data". data stays null when the key is missing.
 */
public class ProductsDto {
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private ProductsData data;

    public String getDetail() {
        return detail;
    }

    public ProductsData getData() {
        return data;
    }
}
