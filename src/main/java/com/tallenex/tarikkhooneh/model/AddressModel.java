/*
 * Gson reads and writes each address field under the snake_case key named in its annotation. A
 * field missing from the JSON keeps its Java default: null for the strings and for city, 0 for id
 * and cityId, and false for active.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One delivery address. The same class is the body of the add call, which sets cityId and
 * city_name and leaves city null.
 */
public class AddressModel {
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("address_details")
    @Expose
    private String addressDetails;
    @SerializedName("postal_code")
    @Expose
    private String postalCode;
    @SerializedName("receiver_name")
    @Expose
    private String receiver_name;
    @SerializedName("receiver_phone")
    @Expose
    private String receiver_phone;
    /**
     * city_name and cityId have setters but no getters, so this class sends them and never reads
     * them back; a parsed address gives its city only through getCity.
     */
    @SerializedName("city_name")
    @Expose
    private String city_name;
    /**
     * Written under the key city_id; it stays 0 unless setCityId is called or the JSON carries
     * that key.
     */
    @SerializedName("city_id")
    @Expose
    private int cityId;
    @SerializedName("active")
    @Expose
    private boolean active;
    /**
     * Null whenever the JSON has no city object, and always null on an object built for the add
     * call, so callers of getCity must check for null.
     */
    @SerializedName("city")
    @Expose
    private CityModel city;

    /**
     * Returns 0 for an object made on the device, or for one parsed from JSON without an id key.
     */
    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddressDetails() {
        return addressDetails;
    }

    public void setAddressDetails(String addressDetails) {
        this.addressDetails = addressDetails;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getReceiver_name() {
        return receiver_name;
    }

    public void setReceiver_name(String receiver_name) {
        this.receiver_name = receiver_name;
    }

    public String getReceiver_phone() {
        return receiver_phone;
    }

    public void setReceiver_phone(String receiver_phone) {
        this.receiver_phone = receiver_phone;
    }

    public void setCity_name(String city_name) {
        this.city_name = city_name;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public CityModel getCity() {
        return city;
    }
}
