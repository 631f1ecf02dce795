/*
 * Checks that photo selections and orders survive a trip through a Bundle that is written to a
 * Parcel and read back, which is how screens pass them to each other. Each test builds a fully
 * filled-in object and sends its Bundle through throughParcel. It then compares the Gson JSON of
 * what was sent with the JSON of what came back. Any field dropped or altered while writing or
 * reading therefore breaks the match, and the models need no equals methods.
 */
package com.tallenex.tarikkhooneh.model;

import android.os.Bundle;
import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * Screens hand photos with their print lines, and orders, to each other through Bundles: what
 * arrives must be what was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    /**
     * Flattens the bundle into a fresh Parcel and reads it back as a new Bundle, so each model's
     * own parcel writing and reading code runs.
     */
    private static Bundle throughParcel(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(bundle);
        // Rewinds the parcel so reading starts where writing began; without this, readBundle would
        // start past the end of the written data.
        parcel.setDataPosition(0);
        // The test's class loader is handed over so the model classes inside the Bundle can be
        // found when it is unpacked.
        Bundle read = parcel.readBundle(ParcelRoundTripTest.class.getClassLoader());
        parcel.recycle();
        return read;
    }

    @Test
    public void aPhotoKeepsItsPrintLinesThroughABundle() {
        // One price tier parsed from JSON gives the print line a nested ProductPrice list to
        // carry.
        ProductPrice tier = new Gson().fromJson("{\"up_to\": 10, \"price\": 2500}", ProductPrice.class);
        // Every field of the line, including the crop points and both flags, gets a non-default
        // value, so a field skipped on either side shows up in the JSON.
        SelectProductOrder line = new SelectProductOrder();
        line.setParent("چاپ عکس");
        line.setType("۱۰×۱۵");
        line.setParentId(1);
        line.setTypeId(11);
        line.setQty(3);
        line.setPrice(7500);
        line.setUnitPrice(2500);
        line.setUrlPath("/sdcard/Pictures/PicChap/a1,11.JPEG");
        line.setFileSize(1.5);
        line.setProductPrices(new ArrayList<>(Arrays.asList(tier)));
        line.setCropPoints("[0.0,0.0,600.0,0.0,600.0,900.0,0.0,900.0]");
        line.setCrop(true);
        line.setAccepted(true);
        // The photo holds the line and an InstagramUrlModel, which puts three levels of nested
        // objects inside the one parcelable list.
        SelectProduct photo = new SelectProduct();
        photo.setImageUrl("/sdcard/Pictures/PicChap/a.jpg");
        photo.setOriginalUrl("/sdcard/DCIM/a.jpg");
        photo.setPrice(7500);
        photo.setWidth(1800);
        photo.setHeight(1200);
        photo.setForce_crop(true);
        photo.setSelectProductOrderList(new ArrayList<>(Arrays.asList(line)));
        InstagramUrlModel instagram = new InstagramUrlModel();
        instagram.setStandardResolution("http://127.0.0.1/ig/s640x640/e35/sh0.08/1.png");
        instagram.setHighResolution("http://127.0.0.1/ig/1.png");
        photo.setInstagramUrlModel(instagram);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("selected-products", new ArrayList<>(Arrays.asList(photo)));

        ArrayList<SelectProduct> read = throughParcel(bundle).getParcelableArrayList("selected-products");

        assertEquals(new Gson().toJson(Arrays.asList(photo)), new Gson().toJson(read));
    }

    @Test
    public void anOrderKeepsItsDetailsThroughParceler() {
        // The order JSON nests a package, a payment with its gateway list, order details and
        // additional infos, and it carries non-ASCII text.
        String json = "{\"id\": 7, \"status\": \"پرداخت نشده\", \"created_time\": \"2026-12-17T10:00:00\","
                + " \"total_price\": 27500, \"status_id\": 0, \"has_package\": true,"
                + " \"used_package\": {\"title\": \"بسته\", \"price\": 0},"
                + " \"payment\": {\"pay_url\": \"http://127.0.0.1/payment/order/7/\", \"reference_id\": \"r7\", \"amount\": 27500,"
                + " \"active_gateways\": [{\"id\": 1, \"title\": \"درگاه\", \"gw_code\": 1, \"type\": 1}]},"
                + " \"order_details\": [{\"product\": 11, \"product_name\": \"۱۰×۱۵\", \"total_quantity\": 3, \"price_for_each\": 2500}],"
                + " \"additional_infos\": [{\"type\": 1, \"key\": \"photos\", \"value\": \"3\"}]}";
        OrderData order = new Gson().fromJson(json, OrderData.class);
        Bundle bundle = new Bundle();
        // OrderData goes through Parceler's wrapper rather than a Parcelable list, so it is tested
        // separately.
        bundle.putParcelable("orderData", Parcels.wrap(order));

        OrderData read = Parcels.unwrap(throughParcel(bundle).getParcelable("orderData"));

        assertEquals(new Gson().toJson(order), new Gson().toJson(read));
    }
}
