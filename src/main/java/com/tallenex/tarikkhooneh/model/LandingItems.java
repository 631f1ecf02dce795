/*
 * One entry of the landing_items list in LandingDataNew, which Gson fills from the keys named on
 * each field. Primitive fields keep 0 or false when their key is absent, so a missing value cannot
 * be told apart from a real zero. Only title, expire_date and image can be null.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LandingItems {
    /**
     * Raw JSON tree whose inner structure is left for the caller to read.
     */
    @SerializedName("image")
    @Expose
    private JsonObject image;
    /**
     * object_id and type are stored as plain ints; nothing here relates one to the other or checks
     * their range.
     */
    @SerializedName("object_id")
    @Expose
    private int object_id;
    @SerializedName("type")
    @Expose
    private int type;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("remaining_days")
    @Expose
    private int remaining_days;
    /**
     * Kept as the raw string from the JSON; no date parsing or format check happens here.
     */
    @SerializedName("expire_date")
    @Expose
    private String expire_date;

    @SerializedName("remaining_quantity")
    @Expose
    private int remaining_quantity;
    /**
     * Read through isHas_package; a JSON null or a missing key leaves it false.
     */
    @SerializedName("has_package")
    @Expose
    private boolean has_package;
    public boolean isHas_package() {
        return has_package;
    }

    public void setHas_package(boolean has_package) {
        this.has_package = has_package;
    }

    public int getRemaining_quantity() {
        return remaining_quantity;
    }

    public void setRemaining_quantity(int remaining_quantity) {
        this.remaining_quantity = remaining_quantity;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    public int getRemaining_days() {
        return remaining_days;
    }

    public void setRemaining_days(int remaining_days) {
        this.remaining_days = remaining_days;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getObject_id() {
        return object_id;
    }

    public void setObject_id(int object_id) {
        this.object_id = object_id;
    }

    public JsonObject getImage() {
        return image;
    }

    public void setImage(JsonObject image) {
        this.image = image;
    }
}
