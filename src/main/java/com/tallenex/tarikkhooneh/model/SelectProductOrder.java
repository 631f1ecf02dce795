/*
 * Holds one print order for a picked image and moves it through a Parcel field by field. Most
 * fields use the matching Parcel primitive. productPrices is written by hand as a count followed
 * by each price's up_to and price ints, and read back by passing the Parcel to ProductPrice's own
 * constructor once per entry. Booleans travel as ints, 1 for true.
 */
package com.tallenex.tarikkhooneh.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The print options chosen for one picked image: product, size, quantity, price and crop.
 * Parcelable so that it travels inside a SelectProduct; never sent to the server as it is.
 */
public class SelectProductOrder implements Parcelable {
    /**
     * price and unitPrice are longs, unlike the int prices of each ProductPrice tier.
     */
    private long price;
    private long unitPrice;
    private int parentId;
    private int typeId;
    private String type;
    private String parent;
    private int qty;
    private String urlPath;
    /**
     * File size is a double, written with writeDouble and read back with readDouble at the same
     * position.
     */
    private double fileSize;
    private int width;
    private int height;
    private int min;
    private int max;
    private List<ProductPrice> productPrices;
    /**
     * The crop points are kept as one String; this class neither parses nor checks its format.
     */
    private String cropPoints;
    private boolean accepted;
    private boolean crop;

    public SelectProductOrder() {
    }

    /**
     * Mirrors writeToParcel step by step. The Parcel holds no field names, so any change to one
     * side must be made to the other at the same position.
     */
    protected SelectProductOrder(Parcel in) {
        price = in.readLong();
        unitPrice = in.readLong();
        parentId = in.readInt();
        typeId = in.readInt();
        type = in.readString();
        parent = in.readString();
        qty = in.readInt();
        urlPath = in.readString();
        fileSize = in.readDouble();
        width = in.readInt();
        height = in.readInt();
        min = in.readInt();
        max = in.readInt();
        // A negative count leaves productPrices null, so a null list stays null after the round
        // trip. A count of 0 gives an empty list.
        int pricesSize = in.readInt();
        if (pricesSize >= 0) {
            productPrices = new ArrayList<>();
            for (int i = 0; i < pricesSize; i++) {
                // Each ProductPrice(Parcel) call must take exactly the two ints the write loop
                // puts down per entry. For example, with two prices the Parcel holds 2, up_to,
                // price, up_to, price, and cropPoints is read only after the fourth of those ints.
                productPrices.add(new ProductPrice(in));
            }
        }
        cropPoints = in.readString();
        // Any int other than 1 reads as false.
        accepted = in.readInt() == 1;
        crop = in.readInt() == 1;
    }

    /**
     * The Creator Android uses to rebuild orders, including through SelectProduct's
     * createTypedArrayList call.
     */
    public static final Creator<SelectProductOrder> CREATOR = new Creator<SelectProductOrder>() {
        @Override
        public SelectProductOrder createFromParcel(Parcel in) {
            return new SelectProductOrder(in);
        }

        @Override
        public SelectProductOrder[] newArray(int size) {
            return new SelectProductOrder[size];
        }
    };

    public long getPrice() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public long getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(long unitPrice) {
        this.unitPrice = unitPrice;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public double getFileSize() {
        return fileSize;
    }

    public void setFileSize(double fileSize) {
        this.fileSize = fileSize;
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

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public List<ProductPrice> getProductPrices() {
        return productPrices;
    }

    public void setProductPrices(List<ProductPrice> productPrices) {
        this.productPrices = productPrices;
    }

    public String getCropPoints() {
        return cropPoints;
    }

    public void setCropPoints(String cropPoints) {
        this.cropPoints = cropPoints;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isCrop() {
        return crop;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(price);
        dest.writeLong(unitPrice);
        dest.writeInt(parentId);
        dest.writeInt(typeId);
        dest.writeString(type);
        dest.writeString(parent);
        dest.writeInt(qty);
        dest.writeString(urlPath);
        dest.writeDouble(fileSize);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(min);
        dest.writeInt(max);
        // Each price is written up_to first, the order ProductPrice(Parcel) reads it in; -1 stands
        // for a null list.
        if (productPrices == null) {
            dest.writeInt(-1);
        } else {
            // size() is written before the entries so the reader knows how many ProductPrice
            // constructors to run.
            dest.writeInt(productPrices.size());
            for (ProductPrice productPrice : productPrices) {
                dest.writeInt(productPrice.getUp_to());
                dest.writeInt(productPrice.getPrice());
            }
        }
        dest.writeString(cropPoints);
        dest.writeInt(accepted ? 1 : 0);
        dest.writeInt(crop ? 1 : 0);
    }
}
