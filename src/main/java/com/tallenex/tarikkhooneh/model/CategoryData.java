package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of categories. results stays null when the key is absent.
 */
public class CategoryData {
    @SerializedName("results")
    @Expose
    private List<CategoryModel> results;

    public List<CategoryModel> getResults() {
        return results;
    }
}
