package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The cities list sits directly in "data"; it stays null when the key is missing.
 */
public class CityModelDto {
    @SerializedName("data")
    @Expose
    private List<CityModel> data;

    public List<CityModel> getData() {
        return data;
    }
}
