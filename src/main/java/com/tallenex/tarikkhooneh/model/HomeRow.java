package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One row of the home screen. type picks how its items are shown; items stays null when absent.
 */
public class HomeRow {
    @SerializedName("type")
    @Expose
    private int type;
    @SerializedName("items")
    @Expose
    private List<HomeRowItems> items;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("related_id")
    @Expose
    private int relatedId;

    public int getType() {
        return type;
    }

    public List<HomeRowItems> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getRelatedId() {
        return relatedId;
    }
}
