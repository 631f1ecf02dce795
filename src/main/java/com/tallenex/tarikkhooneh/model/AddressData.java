package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One page of addresses. results is a CopyOnWriteArrayList because the address cache is read
 * back as one; it stays null when the key is absent.
 */
public class AddressData {
    @SerializedName("results")
    @Expose
    private CopyOnWriteArrayList<AddressModel> results;

    public CopyOnWriteArrayList<AddressModel> getResults() {
        return results;
    }
}
