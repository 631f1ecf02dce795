/*
 * Pair of ints, up_to and price, that Gson fills from JSON and ProductPrice$$Parcelable sends
 * through Android parcels.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

@Parcel
public class ProductPrice {
    @SerializedName("up_to")
    @Expose
    private int up_to;
    @SerializedName("price")
    @Expose
    private int price;

    public ProductPrice() {
    }

    /**
     * Reads up_to and then price from the parcel. ProductPrice$$Parcelable does not call this
     * constructor and uses its own order, price and then up_to.
     */
    protected ProductPrice(android.os.Parcel in) {
        up_to = in.readInt();
        price = in.readInt();
    }

    public int getUp_to() {
        return up_to;
    }

    public void setUp_to(int up_to) {
        this.up_to = up_to;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
