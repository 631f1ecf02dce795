/*
 * Gson target that reads "count" as an int and "results" as a list of ProductParent; a missing
 * count stays 0 and a missing results list stays null.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductsData {

    @SerializedName("count")
    @Expose
    private int count;
    @SerializedName("results")
    @Expose
    private List<ProductParent> results;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<ProductParent> getResults() {
        return results;
    }

    public void setResults(List<ProductParent> results) {
        this.results = results;
    }

}
