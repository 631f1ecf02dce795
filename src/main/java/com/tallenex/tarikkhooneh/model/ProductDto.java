/*
 * Gson target holding a results list of ProductParent and a count kept as a String, unlike
 * ProductsData, which reads the same keys with an int count.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProductDto {

    @SerializedName("count")
    @Expose
    private String count;
    @SerializedName("results")
    @Expose
    private List<ProductParent> results;

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public List<ProductParent> getResults() {
        return results;
    }

    public void setResults(List<ProductParent> results) {
        this.results = results;
    }

}
