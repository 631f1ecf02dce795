package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Payload of the package calls. The list call fills results; the purchase fills payment and the
 * id of the bought package. Whatever the call leaves out stays null or 0.
 */
public class BuyPackageData {
    @SerializedName("results")
    @Expose
    private List<MyPackageData> results;
    @SerializedName("payment")
    @Expose
    private Payment payment;
    @SerializedName("id")
    @Expose
    private int id;

    public List<MyPackageData> getResults() {
        return results;
    }

    public Payment getPayment() {
        return payment;
    }

    public int getId() {
        return id;
    }
}
