/*
 * Holds a JSON reply that Gson fills from its "count" and "results" keys; the accessors pass the
 * stored values through unchanged.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FaqData {

    @SerializedName("count")
    @Expose
    private int count;
    /**
     * Stays null when the JSON has no "results" key, so callers should check it before iterating.
     */
    @SerializedName("results")
    @Expose
    private List<FaqModel> results;


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<FaqModel> getResults() {
        return results;
    }

    public void setResults(List<FaqModel> results) {
        this.results = results;
    }



}
