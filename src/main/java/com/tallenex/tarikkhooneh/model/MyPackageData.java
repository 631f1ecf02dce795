/*
 * Gson fills a bought package from JSON and Parceler copies it between screens; with getters only,
 * its values are whatever the server sent. Missing keys leave packageName and packageItem null and
 * is_vas false.
 */
package com.tallenex.tarikkhooneh.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.parceler.Parcel;

import java.util.List;

/**
 * One package the user bought. Also carried between screens through Parceler. daysLeft is 0 when
 * the key is absent.
 */
@Parcel
public class MyPackageData {
    @SerializedName("package_name")
    @Expose
    private String packageName;
    @SerializedName("days_left")
    @Expose
    private int daysLeft;
    @SerializedName("is_vas")
    @Expose
    private boolean is_vas;
    /**
     * The JSON key package_items maps to packageItem; it is null, not an empty list, when the key
     * is missing, so code that loops over it must check for null first.
     */
    @SerializedName("package_items")
    @Expose
    private List<MyPackageItem> packageItem;
    @SerializedName("package_id")
    @Expose
    private int packageId;

    public String getPackageName() {
        return packageName;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public boolean is_vas() {
        return is_vas;
    }

    public List<MyPackageItem> getPackageItem() {
        return packageItem;
    }

    public int getPackageId() {
        return packageId;
    }
}
