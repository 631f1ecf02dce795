/*
 * Carries one picked image and the print orders chosen for it between screens as a Parcelable. The
 * Parcel constructor and writeToParcel move the same seventeen fields in the same order. The
 * nested InstagramUrlModel and SelectProductOrder list go through their own Parcelable code, and
 * booleans travel as ints, 1 for true.
 */
package com.tallenex.tarikkhooneh.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One picked image with its print options. Parcelable because lists of it go through Bundle
 * extras, and kept as JSON in the "draftList" preference. Orders that several items share come back
 * as separate copies after a round trip through a Parcel.
 */
public class SelectProduct implements Parcelable {
    private String imageUrl;
    private String originalUrl;
    private String imageTitle;
    private long price;
    private int width;
    private int height;
    private int density;
    private String thumbnail;
    private String downloadUrl;
    private InstagramUrlModel instagramUrlModel;
    /**
     * Each entry is one print order for this image. After a Parcel round trip this is a new
     * ArrayList of new objects, not the list that was set.
     */
    private List<SelectProductOrder> selectProductOrderList;
    /**
     * Stored as an int, not a boolean, and parceled with writeInt as it stands.
     */
    private int portrait;
    private boolean force_crop;
    private boolean force_scale;
    private boolean force_complete;
    /**
     * currentMinWidth and currentMinHeight are parceled last, after the three flags. A new field
     * must be read and written at the same position on both sides.
     */
    private int currentMinWidth;
    private int currentMinHeight;

    /**
     * No-argument constructor for building an item in code or through Gson from the draftList
     * JSON. Every field starts as null, 0 or false.
     */
    public SelectProduct() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The Parcel holds no field
     * names, so moving or adding a read without the matching write shifts every later value.
     */
    protected SelectProduct(Parcel in) {
        imageUrl = in.readString();
        originalUrl = in.readString();
        imageTitle = in.readString();
        price = in.readLong();
        width = in.readInt();
        height = in.readInt();
        density = in.readInt();
        thumbnail = in.readString();
        downloadUrl = in.readString();
        // Needs InstagramUrlModel's class loader so the nested Parcelable can be recreated. A null
        // written by writeParcelable comes back as null.
        instagramUrlModel = in.readParcelable(InstagramUrlModel.class.getClassLoader());
        // Reads the list written by writeTypedList. A null list was written as -1 and comes back
        // null, while an empty list comes back empty.
        selectProductOrderList = in.createTypedArrayList(SelectProductOrder.CREATOR);
        portrait = in.readInt();
        // Any value other than 1 reads as false, matching the 1 or 0 written by writeToParcel.
        force_crop = in.readInt() == 1;
        force_scale = in.readInt() == 1;
        force_complete = in.readInt() == 1;
        currentMinWidth = in.readInt();
        currentMinHeight = in.readInt();
    }

    /**
     * Used by Android to rebuild items, and arrays of them, from a Parcel, for example when a list
     * is read back from Bundle extras.
     */
    public static final Creator<SelectProduct> CREATOR = new Creator<SelectProduct>() {
        @Override
        public SelectProduct createFromParcel(Parcel in) {
            return new SelectProduct(in);
        }

        @Override
        public SelectProduct[] newArray(int size) {
            return new SelectProduct[size];
        }
    };

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public String getImageTitle() {
        return imageTitle;
    }

    public void setImageTitle(String imageTitle) {
        this.imageTitle = imageTitle;
    }

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public InstagramUrlModel getInstagramUrlModel() {
        return instagramUrlModel;
    }

    public void setInstagramUrlModel(InstagramUrlModel instagramUrlModel) {
        this.instagramUrlModel = instagramUrlModel;
    }

    public List<SelectProductOrder> getSelectProductOrderList() {
        return selectProductOrderList;
    }

    public void setSelectProductOrderList(List<SelectProductOrder> selectProductOrderList) {
        this.selectProductOrderList = selectProductOrderList;
    }

    public int getPortrait() {
        return portrait;
    }

    public void setPortrait(int portrait) {
        this.portrait = portrait;
    }

    public boolean isForce_crop() {
        return force_crop;
    }

    public void setForce_crop(boolean force_crop) {
        this.force_crop = force_crop;
    }

    public boolean isForce_scale() {
        return force_scale;
    }

    public void setForce_scale(boolean force_scale) {
        this.force_scale = force_scale;
    }

    public boolean isForce_complete() {
        return force_complete;
    }

    public void setForce_complete(boolean force_complete) {
        this.force_complete = force_complete;
    }

    public int getCurrentMinWidth() {
        return currentMinWidth;
    }

    public void setCurrentMinWidth(int currentMinWidth) {
        this.currentMinWidth = currentMinWidth;
    }

    public int getCurrentMinHeight() {
        return currentMinHeight;
    }

    public void setCurrentMinHeight(int currentMinHeight) {
        this.currentMinHeight = currentMinHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUrl);
        dest.writeString(originalUrl);
        dest.writeString(imageTitle);
        dest.writeLong(price);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(density);
        dest.writeString(thumbnail);
        dest.writeString(downloadUrl);
        // The flags are passed on so the nested Parcelable is written with the same flags.
        dest.writeParcelable(instagramUrlModel, flags);
        // Each order is written by its own writeToParcel; a null list is written as -1.
        dest.writeTypedList(selectProductOrderList);
        dest.writeInt(portrait);
        dest.writeInt(force_crop ? 1 : 0);
        dest.writeInt(force_scale ? 1 : 0);
        dest.writeInt(force_complete ? 1 : 0);
        dest.writeInt(currentMinWidth);
        dest.writeInt(currentMinHeight);
    }
}
