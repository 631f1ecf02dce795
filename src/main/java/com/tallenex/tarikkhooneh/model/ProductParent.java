package com.tallenex.tarikkhooneh.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A product group with its variants. products is an ArrayList and stays null when the key is
 * absent; avatar is kept as a raw JsonObject keyed by screen density.
 */
public class ProductParent {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("avatar")
    @Expose
    private JsonObject avatar;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("products")
    @Expose
    private ArrayList<Product> products;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public JsonObject getAvatar() {
        return avatar;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<Product> getProducts() {
        return products;
    }
}
