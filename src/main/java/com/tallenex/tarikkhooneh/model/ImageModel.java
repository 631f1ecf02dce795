package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One sample image of a package, as a URL.
 */
public class ImageModel {
    @SerializedName("image")
    @Expose
    private String image;

    public String getImage() {
        return image;
    }
}
