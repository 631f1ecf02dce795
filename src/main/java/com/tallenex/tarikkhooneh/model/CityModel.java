package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One city. shippingMethods is read from the city of an address; it stays null when the key is
 * absent.
 */
public class CityModel {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("shipping_methods")
    @Expose
    private List<ShippingMethodModel> shippingMethods;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<ShippingMethodModel> getShippingMethods() {
        return shippingMethods;
    }
}
