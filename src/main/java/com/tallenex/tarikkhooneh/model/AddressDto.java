package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer of the address list, add and delete calls. data holds the page of addresses and stays
 * null when the key is missing; detail carries the server's message.
 */
public class AddressDto {
    @SerializedName("result")
    @Expose
    private boolean result;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("data")
    @Expose
    private AddressData data;

    public boolean isResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }

    public AddressData getData() {
        return data;
    }
}
