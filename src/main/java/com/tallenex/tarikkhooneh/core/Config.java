/*
 * Holds app-wide settings and shared state as static fields, so any class can read and change them
 * without passing objects around. The mutable Strings and lists form a shared scratch area, while
 * the final ints are fixed codes.
 */
package com.tallenex.tarikkhooneh.core;

import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.PhotoModel;
import com.tallenex.tarikkhooneh.model.SelectProduct;

import java.util.ArrayList;
import java.util.List;

public class Config {
    public static final String PACKAGE_NAME = "com.tallenex.photoapp";
    /**
     * Not final, so code can replace this base address at runtime, and readers see whatever value
     * was last assigned.
     */
    public static String HOST = "https://backend.example/api/v1/";
    /**
     * Instagram's API base; not final either, so it can be reassigned at runtime like HOST.
     */
    public static String INSTAGRAM_HOST = "https://api.instagram.com/";
    /**
     * How the addresses of Instagram's photo files start; reassignable at runtime like HOST.
     */
    public static String INSTAGRAM_CDN = "https://scontent.";

    public static String TELEGRAM_ID = "";
    public static String INSTAGRAM_ID = "";

    public static String SUPPORT_PHONE = "";
    public static final String GALLERY = "gallery";
    public static final String INSTAGRAM = "instagram";
    public static int CATEGORY_CLICK = 0;

    /**
     * These shared lists are created once when the class loads. Clearing them in place keeps valid
     * any references that other code already holds, whereas assigning a new list leaves those
     * holders on the old one.
     */
    public static List<PhotoModel> photoModels = new ArrayList<>();
    public static List<String> albumPath = new ArrayList<>();
    public static int viewPosition = 0;
    public static ArrayList<OrderItem> failedUploadedImages=new ArrayList<>();
    /**
     * Each element is itself a list of SelectProduct, so this is a nested list.
     */
    public static ArrayList<ArrayList<SelectProduct>> multiPackageList=new ArrayList<>();
    public static int singlePackageQty=0;
    public static ArrayList<SelectProduct> singlePackageList=new ArrayList<>();
    public static ArrayList<SelectProduct> selectProducts=new ArrayList<>();
    /**
     * Each code is distinct. A new one must avoid 209–216, 220 and 725 to stay unambiguous.
     */
    public static final int SELECTED_PRODUCTS = 209;
    public static final int REGISTER = 210;

    public static final int ADDRESSES = 211;
    public static final int ADD_ADDRESSES = 212;
    public static final int Search_ADDRESSES = 213;

    public static final int INVOICE = 214;
    public static final int UPLOAD = 215;
    public static final int FROM_DRAFT = 216;
    public static final int RC_SIGN_IN = 220;
    public static final int CROP = 725;

}
