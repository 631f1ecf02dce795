package com.tallenex.tarikkhooneh.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One sample image. image is kept as a raw JsonObject keyed by screen density.
 */
public class ProductImage {
    @SerializedName("image")
    @Expose
    private JsonObject image;

    public JsonObject getImage() {
        return image;
    }
}
