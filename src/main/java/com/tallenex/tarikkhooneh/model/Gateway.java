/*
 * Gson fills the fields by key and Parceler copies them between screens; there are no setters, so
 * nothing here changes a gateway after it is read.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

/**
 * One payment gateway. gw_code and type pick how the payment is made.
 */
@Parcel
public class Gateway {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    /**
     * gw_code keeps 0 when its key is missing, as id and type do.
     */
    @SerializedName("gw_code")
    @Expose
    private int gw_code;
    @SerializedName("type")
    @Expose
    private int type;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getGw_code() {
        return gw_code;
    }

    public int getType() {
        return type;
    }
}
