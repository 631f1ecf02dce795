/*
 * Receipt record that Gson builds through the no-argument constructor and then fills field by
 * field from the keys named in @SerializedName. Every field is an object type, so a key absent
 * from the JSON leaves its field null rather than zero or empty.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HamrahReciept {
    /**
     * Boxed Long, so getReceiptNo can return null, and unboxing it into a long without a check
     * throws a NullPointerException.
     */
    @SerializedName("receiptNo")
    @Expose
    private Long receiptNo;
    @SerializedName("successHint")
    @Expose
    private String successHint;
    /**
     * Also boxed; nothing in this class converts the value or checks its sign.
     */
    @SerializedName("validityPeriodInMinutes")
    @Expose
    private Long validityPeriodInMinutes;
    @SerializedName("callbackUrl")
    @Expose
    private String callbackUrl;
    @SerializedName("userMobileNo")
    @Expose
    private String userMobileNo;
    /**
     * Gson takes the element type HamrahItem from the generic field type; an empty JSON array
     * gives an empty list, and a missing key gives null.
     */
    @SerializedName("items")
    @Expose
    private List<HamrahItem> items;
    /**
     * No args constructor for use in serialization
     */
    public HamrahReciept() {
    }

    public Long getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(Long receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getSuccessHint() {
        return successHint;
    }

    public void setSuccessHint(String successHint) {
        this.successHint = successHint;
    }

    public Long getValidityPeriodInMinutes() {
        return validityPeriodInMinutes;
    }

    public void setValidityPeriodInMinutes(Long validityPeriodInMinutes) {
        this.validityPeriodInMinutes = validityPeriodInMinutes;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getUserMobileNo() {
        return userMobileNo;
    }

    public void setUserMobileNo(String userMobileNo) {
        this.userMobileNo = userMobileNo;
    }

    public List<HamrahItem> getItems() {
        return items;
    }

    public void setItems(List<HamrahItem> items) {
        this.items = items;
    }
}
