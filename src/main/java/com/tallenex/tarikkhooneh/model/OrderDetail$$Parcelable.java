/*
 * Lets an OrderDetail travel through an Android Parcel by wrapping it and copying its seven
 * private fields by name with Parceler's InjectionUtil. write and read must keep exactly the same
 * field order and types, because a Parcel is a flat stream of values without names. Both use an
 * IdentityCollection so that each object is written once and repeats carry only its identity
 * number.
 */
package com.tallenex.tarikkhooneh.model;

import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.InjectionUtil;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class OrderDetail$$Parcelable implements Parcelable, ParcelWrapper<OrderDetail> {


    /**
     * Each createFromParcel starts a fresh IdentityCollection, so identity numbers only have
     * meaning within one parcel read.
     */
    public static final Parcelable.Creator<OrderDetail$$Parcelable> CREATOR = new Parcelable.Creator<OrderDetail$$Parcelable>() {
        @Override
        public OrderDetail$$Parcelable createFromParcel(android.os.Parcel parcel) {
            return new OrderDetail$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public OrderDetail$$Parcelable[] newArray(int size) {
            return new OrderDetail$$Parcelable[size];
        }
    };

    private OrderDetail orderDetail$$0;

    public OrderDetail$$Parcelable(OrderDetail orderDetail$$22) {
        orderDetail$$0 = orderDetail$$22;
    }

    @Override
    public void writeToParcel(android.os.Parcel parcel, int flags) {
        write(orderDetail$$0, parcel, flags, new IdentityCollection());
    }

    public static void write(OrderDetail orderDetail, android.os.Parcel parcel, int flags, IdentityCollection identityCollection) {
        // getKey returns -1 for an object not seen yet; any other value means the object was
        // already written, so only that number is emitted.
        int identity = identityCollection.getKey(orderDetail);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // put registers the object and returns its new identity, which is written ahead of the
            // field values so that read can look it up first.
            parcel.writeInt(identityCollection.put(orderDetail));
            parcel.writeInt((int)InjectionUtil.getField(int.class, OrderDetail.class, orderDetail, "product"));
            parcel.writeLong((long)InjectionUtil.getField(long.class, OrderDetail.class, orderDetail, "priceForEach"));
            parcel.writeInt((int)InjectionUtil.getField(int.class, OrderDetail.class, orderDetail, "totalQuantity"));
            parcel.writeInt((int)InjectionUtil.getField(int.class, OrderDetail.class, orderDetail, "quantity"));
            parcel.writeInt((int)InjectionUtil.getField(int.class, OrderDetail.class, orderDetail, "packageUsedQuantity"));
            parcel.writeString((String)InjectionUtil.getField(String.class, OrderDetail.class, orderDetail, "productName"));
            // The flag is stored as 1 or 0, and read turns it back into a boolean by comparing it
            // with 1.
            parcel.writeInt((boolean)InjectionUtil.getField(boolean.class, OrderDetail.class, orderDetail, "packaged") ? 1 : 0);
        }
    }


    @Override
    public OrderDetail getParcel() {
        return orderDetail$$0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirrors write. It reads the identity and returns the existing instance when that identity is
     * known; otherwise it builds a new OrderDetail and fills it in the same order the values were
     * written.
     */
    public static OrderDetail read(android.os.Parcel parcel, IdentityCollection identityCollection) {
        OrderDetail orderDetail;
        int id = parcel.readInt();
        if (identityCollection.containsKey(id)) {
            // A reserved identity belongs to an object that is still being built further up the
            // same read, so the read throws rather than return a half-filled instance.
            if (identityCollection.isReserved(id)) throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            return (OrderDetail) identityCollection.get(id);
        }
        // Reserving the identity before construction marks the object as in progress, which is
        // what the loop check above relies on.
        int assignedIdent = identityCollection.reserve();
         {
           orderDetail = new OrderDetail();
        }
        identityCollection.put(assignedIdent, orderDetail);
        InjectionUtil.setField(OrderDetail.class, orderDetail, "product", parcel.readInt());
        InjectionUtil.setField(OrderDetail.class, orderDetail, "priceForEach", parcel.readLong());
        InjectionUtil.setField(OrderDetail.class, orderDetail, "totalQuantity", parcel.readInt());
        InjectionUtil.setField(OrderDetail.class, orderDetail, "quantity", parcel.readInt());
        InjectionUtil.setField(OrderDetail.class, orderDetail, "packageUsedQuantity", parcel.readInt());
        InjectionUtil.setField(OrderDetail.class, orderDetail, "productName", parcel.readString());
        boolean packaged = parcel.readInt() == 1;
        InjectionUtil.setField(OrderDetail.class, orderDetail, "packaged", packaged);
        // Also stores the instance under the identity read from the parcel, so a later
        // back-reference with that number resolves to this object.
        identityCollection.put(id, orderDetail);
        return orderDetail;
    }



}
