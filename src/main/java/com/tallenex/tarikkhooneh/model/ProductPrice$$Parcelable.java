/*
 * Wraps a ProductPrice for an Android Parcel, copying its price and up_to fields by name through
 * Parceler's InjectionUtil. write emits an identity number followed by price and then up_to, and
 * read takes them in that same order. Swapping the order on one side only would give each field
 * the other's value without any error.
 */
package com.tallenex.tarikkhooneh.model;

import android.os.Parcelable;

import org.parceler.ParcelWrapper;

public class ProductPrice$$Parcelable implements Parcelable, ParcelWrapper<ProductPrice> {


    public static final Parcelable.Creator<ProductPrice$$Parcelable> CREATOR = new Parcelable.Creator<ProductPrice$$Parcelable>() {
        @Override
        public ProductPrice$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new ProductPrice$$Parcelable(read(parcel, new org.parceler.IdentityCollection()));
        }

        @Override
        public ProductPrice$$Parcelable[] newArray(int size) {
            return new ProductPrice$$Parcelable[size];
        }
    };

    private ProductPrice productPrice$$0;

    public ProductPrice$$Parcelable(ProductPrice productPrice$$22) {
        productPrice$$0 = productPrice$$22;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(productPrice$$0, parcel, flags, new org.parceler.IdentityCollection());
    }

    public static void write(ProductPrice productPrice, android.os.Parcel parcel, int flags, org.parceler.IdentityCollection identityCollection) {
        int identity = identityCollection.getKey(productPrice);
        // A known identity means this instance was already written in the same pass, so only its
        // number is emitted.
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            parcel.writeInt(identityCollection.put(productPrice));
            parcel.writeInt((int)org.parceler.InjectionUtil.getField(int.class, ProductPrice.class, productPrice, "price"));
            parcel.writeInt((int)org.parceler.InjectionUtil.getField(int.class, ProductPrice.class, productPrice, "up_to"));
        }
    }


    @Override
    public ProductPrice getParcel() {
        return productPrice$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the instance already built for a repeated identity. Otherwise it reserves a slot,
     * constructs the object with the public no-argument constructor and then fills its fields.
     */
    public static ProductPrice read(android.os.Parcel parcel, org.parceler.IdentityCollection identityCollection) {
        ProductPrice productPrice;
        int id = parcel.readInt();
        if (identityCollection.containsKey(id)) {
            // A reserved identity is one whose object is still under construction, so the read
            // stops with an exception.
            if (identityCollection.isReserved(id)) throw new org.parceler.ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            return (ProductPrice) identityCollection.get(id);
        }
        int assignedIdent = identityCollection.reserve();
         {
           productPrice = new ProductPrice();
        }
        identityCollection.put(assignedIdent, productPrice);
        org.parceler.InjectionUtil.setField(ProductPrice.class, productPrice, "price", parcel.readInt());
        org.parceler.InjectionUtil.setField(ProductPrice.class, productPrice, "up_to", parcel.readInt());
        // Registers the object under the identity read from the parcel, so later references with
        // the same number resolve to it.
        identityCollection.put(id, productPrice);
        return productPrice;
    }



}
