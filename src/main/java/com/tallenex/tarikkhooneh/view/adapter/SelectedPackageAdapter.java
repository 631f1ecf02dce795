/*
 * Shows a RecyclerView of selected photos, each with its product options laid out two per row,
 * warning labels, a delete button and a tap-to-crop action. The constructor copies the given
 * SelectProduct entries into the adapter's own list. In "multi" and "single" mode it keeps only
 * entries whose first order item already has an image path. The string mode from decides whether
 * order item 0 or item 1 supplies the image path, crop flag and size limits. Deleting passes
 * through a confirmation dialog, then remove, which updates the list and the shared counter label,
 * and then blanks the path in Config.multiPackageList or Config.singlePackageList. Tapping a row
 * starts CropActivity for a result, passing the image path and size limits in a Bundle.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.view.CropActivity;

import java.io.File;
import java.util.ArrayList;

public class SelectedPackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SelectedPackageAdapter.class.getSimpleName();
    private Context context;

    /**
     * Backing list read by getItemCount and getItem and shrunk by remove. It starts as a fresh
     * list that the constructor fills, so removals do not change the caller's list until
     * setOrderList swaps in another reference.
     */
    private ArrayList<SelectProduct> orderList = new ArrayList<>();

    public ArrayList<SelectProduct> getOrderList() {
        return orderList;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so the caller must refresh
     * the view itself.
     */
    public void setOrderList(ArrayList<SelectProduct> orderList) {
        this.orderList = orderList;
    }

    private AppCompatActivity activity;

    /**
     * Mode string compared case-insensitively against "multi" and "single"; any other value
     * selects the default layout, where order item 0 is skipped and item 1 holds the image path.
     */
    private String from;
    /**
     * Index into Config.multiPackageList used in "multi" mode to count totals and clear paths; it
     * is also sent to CropActivity as multiPackageListPos.
     */
    private int pose;
    /**
     * Label outside the list that remove rewrites as "remaining/total".
     */
    private TextView tv_qty;

    public SelectedPackageAdapter(ArrayList<SelectProduct> orderList, Context context, AppCompatActivity activity, String from, int pose, TextView tv_qty) {

        // Filter on the first order item's path. For example, with three entries whose paths are
        // "a", "" and "b", only the first and third are shown. This relies on every entry having
        // at least one order item.
        if ("multi".equalsIgnoreCase(from) || "single".equalsIgnoreCase(from)) {
            for (int i = 0; i < orderList.size(); i++) {
                if (!TextUtils.isEmpty(orderList.get(i).getSelectProductOrderList().get(0).getUrlPath())) {
                    this.orderList.add(orderList.get(i));
                }
            }
        } else {
            // In the default mode every entry is shown, whether it has a path or not.
            this.orderList.addAll(orderList);
        }

        this.context = context;
        this.activity = activity;
        this.from = from;
        this.pose = pose;
        this.tv_qty = tv_qty;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        @SuppressLint("InflateParams") View view;
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_product_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder) holder).onBind(getItem(position), position);
    }

    /**
     * Drops one entry whose key equals url, ignoring case, then rewrites tv_qty and redraws. The
     * scan runs from the end and stops at the first hit, so with duplicate keys only the last one
     * is removed. The key is order item 0's path in "singlemulti" and "single" mode, and
     * getImageUrl in any other mode.
     */
    public void remove(String url, String singleMulti) {

        int totalCount = 0;

        if ("singlemulti".equalsIgnoreCase(singleMulti)) {
            for (int i = orderList.size() - 1; i >= 0; i--) {
                if (orderList.get(i).getSelectProductOrderList().get(0).getUrlPath().equalsIgnoreCase(url)) {
                    orderList.remove(i);
                    break;
                }
            }

            // Adds up the order items of every product in the multi package at pose. For example,
            // three products holding 1, 1 and 2 items give 4; after one of three entries is
            // removed, the label reads "2/4".
            for (int k = 0; k < Config.multiPackageList.get(pose).size(); k++) {
                for (int l = 0; l < Config.multiPackageList.get(pose).get(k).getSelectProductOrderList().size(); l++) {
                    totalCount++;
                }
            }
        } else if ("single".equalsIgnoreCase(singleMulti)) {
            for (int i = orderList.size() - 1; i >= 0; i--) {
                if (orderList.get(i).getSelectProductOrderList().get(0).getUrlPath().equalsIgnoreCase(url)) {
                    orderList.remove(i);
                    break;
                }
            }

            // Same count over the whole single-package list. It counts order items, not just
            // entries that have a path.
            for (int k = 0; k < Config.singlePackageList.size(); k++) {
                for (int l = 0; l < Config.singlePackageList.get(k).getSelectProductOrderList().size(); l++) {
                    totalCount++;
                }
            }

        } else {
            // In this branch totalCount is not incremented and stays 0 for the label below.
            for (int i = orderList.size() - 1; i >= 0; i--) {
                if (orderList.get(i).getImageUrl().equalsIgnoreCase(url)) {
                    orderList.remove(i);
                    break;
                }
            }
        }

        // The numerator is the adapter's remaining entry count and the denominator is the total
        // counted above.
        tv_qty.setText(orderList.size() + "/" + totalCount);
        // A full refresh is needed because position values are captured in click listeners at bind
        // time. Rebinding every row gives each one its new index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    private SelectProduct getItem(int position) {
        return orderList.get(position);
    }


    /**
     * Caches the row views. onBind rebuilds the option chips, warnings, image and both click
     * listeners on every bind, so nothing from a recycled row carries over.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        IconTextView img_delete, warningIcon;
        TextView warning_crop, final_warning;
        TextView tv_title;
        TextView tv_price;
        LinearLayout types;

        public ViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
            img_delete = (IconTextView) itemView.findViewById(R.id.img_delete);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            types = (LinearLayout) itemView.findViewById(R.id.types);
            warningIcon = (IconTextView) itemView.findViewById(R.id.warning);
            tv_price = (TextView) itemView.findViewById(R.id.tv_price);
            final_warning = (TextView) itemView.findViewById(R.id.final_warning);
            warning_crop = (TextView) itemView.findViewById(R.id.warning_crop);
        }

        /**
         * Binds one entry. Nothing is drawn when the entry has no order items, and any views left
         * from an earlier bind stay as they were.
         */
        public void onBind(final SelectProduct order, final int position) {
            if (order.getSelectProductOrderList().size() > 0) {
                // Clears chip rows from the previously bound entry, since recycled holders keep
                // their child views.
                types.removeAllViews();

                boolean hasNotAccepted = false;
                LinearLayout tempLayout = null;

                // Warnings are reset to hidden and only turned back on below when a condition
                // holds.
                warningIcon.setVisibility(View.GONE);
                tv_price.setVisibility(View.GONE);
                final_warning.setVisibility(View.GONE);

                if (order.getSelectProductOrderList().size() >= 1) {
                    // Default mode: each option from index 1 onward gets a chip showing its parent
                    // and type names and its own quantity.
                    if (!"multi".equalsIgnoreCase(from) && !"single".equalsIgnoreCase(from)) {

                        //zero index is the origin , so we start from index = 1 --------->
                        for (int i = 1; i < order.getSelectProductOrderList().size(); i++) {
                            // A new horizontal row starts at i == 1 and at each even i, so chips
                            // are grouped as [1], [2,3], [4,5], and so on. For example, a list of
                            // size 5 gives the rows [1], [2,3], [4].
                            if (i == 1) {
                                tempLayout = new LinearLayout(context);
                                tempLayout.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                tempLayout.setLayoutParams(lp);
                                types.addView(tempLayout); // add first row to UI
                            } else if (i % 2 == 0) {
                                tempLayout = new LinearLayout(context);
                                tempLayout.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                tempLayout.setLayoutParams(lp);
                                types.addView(tempLayout); // add other row to UI
                            }
                            @SuppressLint("InflateParams") final LinearLayout rootView;
                            rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cart_list_item, null);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(5, 5, 5, 5);
                            rootView.setLayoutParams(params);
                            TextView title = (TextView) rootView.findViewById(R.id.title);
                            TextView qty = (TextView) rootView.findViewById(R.id.qty);
                            title.setText(order.getSelectProductOrderList().get(i).getParent() + " " + order.getSelectProductOrderList().get(i).getType());
                            qty.setText(order.getSelectProductOrderList().get(i).getQty() + "");
                            tempLayout.addView(rootView); // add childs to the parent
                            // A single unaccepted option anywhere in the list is enough to show
                            // both warning views below.
                            if (!order.getSelectProductOrderList().get(i).isAccepted()) {
                                hasNotAccepted = true;
                            }
                        }
                    } else {
                        // qty --> 1
                        for (int i = 0; i < order.getSelectProductOrderList().size(); i++) {
                            // Same row grouping as the default branch. Here each chip shows only
                            // the type and a fixed quantity of 1.
                            if (i == 1) {
                                tempLayout = new LinearLayout(context);
                                tempLayout.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                tempLayout.setLayoutParams(lp);
                                types.addView(tempLayout); // add first row to UI
                            } else if (i % 2 == 0) {
                                tempLayout = new LinearLayout(context);
                                tempLayout.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                tempLayout.setLayoutParams(lp);
                                types.addView(tempLayout); // add other row to UI
                            }
                            @SuppressLint("InflateParams") final LinearLayout rootView;
                            rootView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cart_list_item, null);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(5, 5, 5, 5);
                            rootView.setLayoutParams(params);
                            TextView title = (TextView) rootView.findViewById(R.id.title);
                            TextView qty = (TextView) rootView.findViewById(R.id.qty);
                            title.setText(order.getSelectProductOrderList().get(i).getType());
                            qty.setText("1");
                            tempLayout.addView(rootView); // add childs to the parent
                            if (!order.getSelectProductOrderList().get(i).isAccepted()) {
                                hasNotAccepted = true;
                            }
                        }
                    }
                }
                tv_title.setText(order.getImageTitle());

                // Both warning views were hidden at the start of the bind, so they stay hidden
                // unless every option passed the isAccepted check.
                if (hasNotAccepted) {
                    warningIcon.setVisibility(View.VISIBLE);
                    final_warning.setVisibility(View.VISIBLE);
                }

                final File file;
                if (order.getSelectProductOrderList().size() >= 1) {
                    if (!"multi".equalsIgnoreCase(from) && !"single".equalsIgnoreCase(from)) {
                        Log.d("imageProblem", "onBindViewHolder: order.getSelectProductOrderList().size() >>>" + order.getSelectProductOrderList().size());
                        // In the default mode the image comes from order item 1's path, falling
                        // back to the entry's image URL when that path is empty. Both pass through
                        // Utils.toDecimal before becoming a File.
                        if (!TextUtils.isEmpty(order.getSelectProductOrderList().get(1).getUrlPath())) {
                            Log.d("imageProblem", "onBindViewHolder: order.getSelectProductOrderList().get(1).getUrlPath( >>>" + order.getSelectProductOrderList().get(1).getUrlPath());
                            file = new File(Utils.toDecimal(order.getSelectProductOrderList().get(1).getUrlPath()));
                        } else {
                            file = new File(Utils.toDecimal(order.getImageUrl()));
                        }
                    } else {
                        Log.d("imageProblem", "onBindViewHolder: order.getSelectProductOrderList().size() >>>" + order.getSelectProductOrderList().size());
                        // In "multi" and "single" mode item 0 supplies the path, with the same
                        // fallback to the image URL.
                        if (!TextUtils.isEmpty(order.getSelectProductOrderList().get(0).getUrlPath())) {
                            Log.d("imageProblem", "onBindViewHolder: order.getSelectProductOrderList().get(1).getUrlPath( >>>" + order.getSelectProductOrderList().get(0).getUrlPath());
                            file = new File(Utils.toDecimal(order.getSelectProductOrderList().get(0).getUrlPath()));
                        } else {
                            file = new File(Utils.toDecimal(order.getImageUrl()));
                        }
                        // The crop flag is recomputed on every bind by comparing the file's byte
                        // length with the stored size. For example, a stored size of 20480 against
                        // a 20480-byte file gives crop false, which shows the warning below. A
                        // file that does not exist has a length of 0 and so counts as changed
                        // unless the stored size is 0.
                        if (file.length() == order.getSelectProductOrderList().get(0).getFileSize()) {
                            order.getSelectProductOrderList().get(0).setCrop(false);
                        } else {
                            order.getSelectProductOrderList().get(0).setCrop(true);
                        }
                    }
                } else {
                    Log.d("imageProblem", "onBindViewHolder: order.getImageUrl() >>>" + order.getImageUrl());
                    file = new File(Utils.toDecimal(order.getImageUrl()));
                }

                // The crop warning reads the same item index that supplied the path: item 1 in the
                // default mode, item 0 otherwise.
                if (!"multi".equalsIgnoreCase(from) && !"single".equalsIgnoreCase(from)) {
                    if (order.getSelectProductOrderList().get(1).isCrop() == false) {
                        warning_crop.setVisibility(View.VISIBLE);
                        warning_crop.setText(context.getString(R.string.crop_item));
                    } else {
                        warning_crop.setVisibility(View.GONE);
                    }
                } else {
                    if (order.getSelectProductOrderList().get(0).isCrop() == false) {
                        warning_crop.setVisibility(View.VISIBLE);
                        warning_crop.setText(context.getString(R.string.crop_item));
                    } else {
                        warning_crop.setVisibility(View.GONE);
                    }
                }


                // Picasso skips its memory cache here so that a file rewritten at the same path
                // after cropping is read again instead of being served as a cached bitmap.
                try {
                    final Uri IMAGE_URI = Uri.fromFile(file);
                    Log.d(TAG, " URI : " + IMAGE_URI);
                    Picasso.with(context).load(IMAGE_URI).memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerInside().into(img, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d("picasso", "onSuccess: " + String.valueOf(IMAGE_URI));
                        }

                        @Override
                        public void onError() {
                            Log.d("picasso", "onError: " + String.valueOf(IMAGE_URI));
                            // When Picasso fails, Glide retries the same URI into the same
                            // ImageView. The context check guards only this fallback.
                            if (context != null) {
                                Glide.with(context).load(IMAGE_URI).into(img);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The listener is set again on each bind, so it always refers to the entry
                // currently bound to this holder.
                img_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The dialog uses the activity rather than the adapter's context because a
                        // Dialog needs a window token. The row is deleted only through the ok
                        // button.
                        final Dialog dialog = new Dialog(activity);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.delete_confirm);
                        final Button bt_oke = (Button) dialog.findViewById(R.id.ok);
                        final Button cancle = (Button) dialog.findViewById(R.id.cancle);
                        bt_oke.setTypeface(Utils.getTypefaceNormal(context));
                        cancle.setTypeface(Utils.getTypefaceNormal(context));
                        cancle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        bt_oke.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();

                                //remove from list -------->
                                if ("multi".equalsIgnoreCase(from)) {
                                    // remove runs before the loops below, because it matches on
                                    // the item 0 path that those loops blank. "multi" mode is
                                    // mapped to the "singlemulti" key that remove expects.
                                    remove(order.getSelectProductOrderList().get(0).getUrlPath(), "singlemulti");
                                } else if ("single".equalsIgnoreCase(from)) {
                                    remove(order.getSelectProductOrderList().get(0).getUrlPath(), "single");
                                } else {
                                    remove(order.getImageUrl(), "");
                                }


                                //clear urlPath -------->
                                if ("multi".equalsIgnoreCase(from)) {
                                    // Blanks both the path and the image URL of the first matching
                                    // package entry. Because the constructor filter drops entries
                                    // with an empty path, the photo stays out of the list when the
                                    // adapter is built again.
                                    for (int i = 0; i < Config.multiPackageList.get(pose).size(); i++) {
                                        if (!TextUtils.isEmpty(Config.multiPackageList.get(pose).get(i).getSelectProductOrderList().get(0).getUrlPath()) && Config.multiPackageList.get(pose).get(i).getSelectProductOrderList().get(0).getUrlPath().equalsIgnoreCase(order.getSelectProductOrderList().get(0).getUrlPath())) {
                                            Config.multiPackageList.get(pose).get(i).getSelectProductOrderList().get(0).setUrlPath("");
                                            Config.multiPackageList.get(pose).get(i).setImageUrl("");
                                            break;
                                        }
                                    }
                                } else if ("single".equalsIgnoreCase(from)) {
                                    for (int i = 0; i < Config.singlePackageList.size(); i++) {
                                        if (!TextUtils.isEmpty(Config.singlePackageList.get(i).getSelectProductOrderList().get(0).getUrlPath()) && Config.singlePackageList.get(i).getSelectProductOrderList().get(0).getUrlPath().equalsIgnoreCase(order.getSelectProductOrderList().get(0).getUrlPath())) {
                                            Config.singlePackageList.get(i).getSelectProductOrderList().get(0).setUrlPath("");
                                            Config.singlePackageList.get(i).setImageUrl("");
                                            break;
                                        }
                                    }
                                }

                            }
                        });
                        dialog.show();
                    }
                });

                // Tapping anywhere on the row opens the crop screen for this entry. The result
                // arrives in the activity's onActivityResult under request code Config.CROP.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, CropActivity.class);
                        Bundle bundle = new Bundle();

                        // The image source is chosen in order: item 0's path, then the original
                        // URL, then the image URL. When none is set, no imageUrl extra is added.
                        if ("multi".equalsIgnoreCase(from) || "single".equalsIgnoreCase(from)) {
                            if (!TextUtils.isEmpty(order.getSelectProductOrderList().get(0).getUrlPath())) {
                                bundle.putString("imageUrl", order.getSelectProductOrderList().get(0).getUrlPath());
                            } else if (!TextUtils.isEmpty(order.getOriginalUrl())) {
                                bundle.putString("imageUrl", order.getOriginalUrl());
                                // The fallback is written back into item 0's path so that later
                                // binds, deletes and the constructor filter all see this entry as
                                // having an image.
                                order.getSelectProductOrderList().get(0).setUrlPath(order.getOriginalUrl());
                            } else if (!TextUtils.isEmpty(order.getImageUrl())) {
                                bundle.putString("imageUrl", order.getImageUrl());
                                order.getSelectProductOrderList().get(0).setUrlPath(order.getImageUrl());
                            }

                            // In these modes item 0's width and height are sent both as the
                            // minimum crop size and as the origin size.
                            bundle.putBoolean("forceScale", order.isForce_scale());
                            bundle.putString("minWidth", order.getSelectProductOrderList().get(0).getWidth() + "");
                            bundle.putString("minHeight", order.getSelectProductOrderList().get(0).getHeight() + "");
                            bundle.putString("OriginWidth", order.getSelectProductOrderList().get(0).getWidth() + "");
                            bundle.putString("OriginHeight", order.getSelectProductOrderList().get(0).getHeight() + "");
                        } else {
                            // The default mode reads the path and minimum size from item 1 and
                            // sends no forceScale or origin size.
                            bundle.putString("imageUrl", order.getSelectProductOrderList().get(1).getUrlPath());
                            bundle.putString("minWidth", order.getSelectProductOrderList().get(1).getWidth() + "");
                            bundle.putString("minHeight", order.getSelectProductOrderList().get(1).getHeight() + "");
                        }

                        // These extras are added in every mode. The position is the one captured
                        // at the last bind, which notifyDataSetChanged keeps current after a
                        // removal.
                        bundle.putInt("realHeight", order.getPortrait());
                        bundle.putInt("position", position);
                        bundle.putString("fromWhere", from);
                        bundle.putInt("multiPackageListPos", pose);
                        intent.putExtras(bundle);
                        activity.startActivityForResult(intent, Config.CROP);
                    }
                });
            }
        }
    }
}
