package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of packages. results stays null when the key is absent.
 */
public class PackageData {
    @SerializedName("results")
    @Expose
    private List<PackageModel> results;

    public List<PackageModel> getResults() {
        return results;
    }
}
