/*
 * Gson target that mixes typed and untyped parts of one JSON object. The title and the two lists
 * are bound to model classes, while wallpaper and products_banner stay as raw JsonObject trees for
 * the caller to read key by key.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LandingDataNew {
    /**
     * Kept as a JsonObject, so its inner keys are not checked at parse time; a caller asking for a
     * missing member gets null from JsonObject.get.
     */
    @SerializedName("wallpaper")
    @Expose
    private JsonObject wallpaper;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("products_banner")
    @Expose
    private JsonObject products_banner;

    /**
     * Package-private, so other classes in this package can also access it directly.
     */
    @SerializedName("uncompleted_order_items")
    @Expose
    List<UnCompletedOrder> uncompletedOrderItems;

    /**
     * Each element is bound to LandingItems, and a missing key leaves the list null.
     */
    @SerializedName("landing_items")
    @Expose
    private List<LandingItems> landing_items;

    public List<UnCompletedOrder> getUncompletedOrderItems() {
        return uncompletedOrderItems;
    }

    public void setUncompletedOrderItems(List<UnCompletedOrder> uncompletedOrderItems) {
        this.uncompletedOrderItems = uncompletedOrderItems;
    }

    public JsonObject getProducts_banner() {
        return products_banner;
    }

    public void setProducts_banner(JsonObject products_banner) {
        this.products_banner = products_banner;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JsonObject getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(JsonObject wallpaper) {
        this.wallpaper = wallpaper;
    }

    public List<LandingItems> getLanding_items() {
        return landing_items;
    }

    public void setLanding_items(List<LandingItems> landing_items) {
        this.landing_items = landing_items;
    }
}
