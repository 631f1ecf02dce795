package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One item of a home row. type picks what a tap on it opens; relatedId is the id it opens.
 */
public class HomeRowItems {
    @SerializedName("type")
    @Expose
    private int type;
    @SerializedName("related_id")
    @Expose
    private int relatedId;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("additional_data")
    @Expose
    private String additional_data;
    @SerializedName("title")
    @Expose
    private String title;

    public int getType() {
        return type;
    }

    public int getRelatedId() {
        return relatedId;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getAdditional_data() {
        return additional_data;
    }

    public String getTitle() {
        return title;
    }
}
