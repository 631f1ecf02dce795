/*
 * Shows a list of photo orders, each row with its image, title, a grid of chosen products and
 * quantities, a price, and warnings when any shown product is not accepted. The adapter works on
 * its own list, seeded in the constructor and changed by removeAll, addNeworders, setOrderList and
 * remove. Deleting a row goes through a confirm dialog, then remove(), which also drops matching
 * entries from the static Config.photoModels and saves the remaining list as JSON under
 * "draftList". The total in tvTotal is then recomputed over every order. Tapping a row either
 * opens SelectOrderActivity for a result or returns the whole list to the caller, depending on
 * from.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.components.CustomTextViewBold;
import com.tallenex.tarikkhooneh.view.SelectOrderActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectProductAdapter extends RecyclerView.Adapter<SelectProductAdapter.ViewHolder> {
    /**
     * Returns the adapter's live list, so changes made by the caller show up here.
     */
    public ArrayList<SelectProduct> getOrderList() {
        return orderList;
    }

    /**
     * Swaps in the caller's list by reference, unlike the constructor, which copies items into the
     * adapter's own list.
     */
    public void setOrderList(ArrayList<SelectProduct> orderList) {
        this.orderList = orderList;
    }

    /**
     * Holds the orders backing the rows; getItemCount is its size.
     */
    private ArrayList<SelectProduct> orderList = new ArrayList<>();

    private Context context;
    private static final String TAG = SelectedPackageAdapter.class.getSimpleName();
    private AppCompatActivity activity;
    private TextView tvTotal;
    /**
     * When it equals "draft" (any case), tapping a row opens SelectOrderActivity; any other value,
     * including null, returns the list to the calling activity and finishes it.
     */
    private String from;

    /**
     * Items are added to the initialised list rather than stored by reference, so later changes to
     * the passed list do not reach the adapter.
     */
    public SelectProductAdapter(ArrayList<SelectProduct> orderList, Context context, TextView tvTotal, AppCompatActivity activity, String from) {
        this.orderList.addAll(orderList);
        this.context = context;
        this.tvTotal = tvTotal;
        this.activity = activity;
        this.from = from;
    }

    /**
     * Does not notify the RecyclerView; the caller must call notifyDataSetChanged for the rows to
     * update.
     */
    public void removeAll() {
        orderList.clear();
    }

    /**
     * Appends in order without removing duplicates; a null or empty list is ignored. Like
     * removeAll, it sends no change notification.
     */
    public void addNeworders(List<SelectProduct> list) {
        if (list != null && list.size() > 0) {

            for (SelectProduct selectProduct : list) {
                orderList.add(selectProduct);
            }

        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.select_product_row, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SelectProduct order = orderList.get(position);
        boolean showWarning = false;
        // When an order's entry list is empty, none of the binding below runs, including the click
        // listeners.
        if (order.getSelectProductOrderList().size() > 0) {
            // Holders are recycled, so old rows and both warnings must be cleared before this
            // order's rows are added.
            holder.getTypes().removeAllViews();
            holder.getWarning().setVisibility(View.GONE);
            holder.getFinal_warning().setVisibility(View.GONE);
            if (order.getSelectProductOrderList().size() > 1) {
                LinearLayout row = null;
                // entries from index 1 on are laid out in rows of two
                for (int i = 1; i < order.getSelectProductOrderList().size(); i++) {
                    if (i == 1 || i % 2 == 0) {
                         row = new LinearLayout(context);
                        row.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        row.setLayoutParams(params);
                        holder.getTypes().addView(row);
                    }
                    // Inflated without a parent, so the margins only apply through childParams set
                    // just below.
                    LinearLayout child = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.cart_list_item, null);
                    LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    childParams.setMargins(5,5,5,5);
                    child.setLayoutParams(childParams);
                    TextView title = (TextView) child.findViewById(R.id.title);
                    TextView qty = (TextView) child.findViewById(R.id.qty);
                    title.setText(order.getSelectProductOrderList().get(i).getParent() + " " + order.getSelectProductOrderList().get(i).getType());
                    qty.setText("" + order.getSelectProductOrderList().get(i).getQty());
                    row.addView(child);
                    // Only entries from index 1 are checked, so an unaccepted entry 0 never raises
                    // the warnings.
                    if (!order.getSelectProductOrderList().get(i).isAccepted()) {
                        showWarning = true;
                    }
                }
                // Sums all entries, including index 0. For example, prices 1000, 2500 and 500 give
                // 4000, shown with separators and the toman suffix.
                long price = 0;
                for (int i = 0; i < order.getSelectProductOrderList().size(); i++) {
                    price += order.getSelectProductOrderList().get(i).getPrice();
                }
                holder.getTv_price().setText(Utils.addThousandSeparator(price) + " " + context.getString(R.string.toman));
                holder.getTv_price().setVisibility(View.VISIBLE);
            } else if (order.getSelectProductOrderList().size() == 1) {

                CustomTextViewBold mt = new CustomTextViewBold(context);
                mt.setText(context.getString(R.string.no_product_selected));
                mt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                mt.setTextColor(context.getResources().getColor(R.color.font));
                mt.setPadding(10, 10, 10, 30);
                mt.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                holder.getTypes().addView(mt);
                holder.getTv_price().setVisibility(View.GONE);
            }
            holder.getTv_title().setText(order.getImageTitle());
            if (showWarning) {
                holder.getWarning().setVisibility(View.VISIBLE);
                holder.getFinal_warning().setVisibility(View.VISIBLE);

            }

            // The image URL is used as a local file path and loaded through a file Uri; the parsed
            // url is only used in the log line.
            File file = new File(order.getImageUrl());
            Uri mImageUri = Uri.fromFile(file);
            Uri url = Uri.parse(file.getAbsolutePath());
            Glide.with(context)
                    .load(mImageUri)
                    .into(holder.getImg());
            Log.i(TAG, " File  : " + file +
                    " exist : " + file.exists() +
                    " path : " + file.getAbsolutePath() +
                    " Image URI : " + mImageUri +
                    " parse : " + url


            );
            // order is captured for this bind, so the dialog deletes the order that was shown when
            // the row was bound.
            holder.getImg_delete().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.delete_confirm);
                    final Button btnConfirm = (Button) dialog.findViewById(R.id.ok);
                    final Button btnCancle = (Button) dialog.findViewById(R.id.cancle);
                    btnConfirm.setTypeface(Utils.getTypefaceNormal(context));
                    btnCancle.setTypeface(Utils.getTypefaceNormal(context));
                    btnCancle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();

                        }
                    });
                    btnConfirm.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            // Removes every order with this image URL and persists the result
                            // before the total is recomputed from what remains.
                            remove(order.getImageUrl());
                            long price = 0;
                            // Recomputes the total over every entry of every remaining order,
                            // index 0 included. Unlike the per-row price, no currency suffix is
                            // added.
                            for (SelectProduct so : orderList) {
                                for (int i = 0; i < so.getSelectProductOrderList().size(); i++) {
                                    price += so.getSelectProductOrderList().get(i).getPrice();
                                }
                            }

                            tvTotal.setText(Utils.addThousandSeparator(price));
                            // Rebinds all rows, so positions captured by the row listeners are
                            // refreshed after the removal.
                            notifyDataSetChanged();



                        }
                    });
                    dialog.show();


                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if ("draft".equalsIgnoreCase(from)) {
                        Intent mIntent = new Intent(activity, SelectOrderActivity.class);
                        Bundle mBundle = new Bundle();
                        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Sends the full list plus the tapped position as a string, so the
                        // receiver can pick out the order to edit.
                        mBundle.putParcelableArrayList("fromDraft", orderList);
                        mBundle.putString("position", String.valueOf(position));
                        mBundle.putString("where", "draft");
                        mIntent.putExtras(mBundle);

                        // The result comes back to the hosting activity with request code
                        // Config.FROM_DRAFT.
                        activity.startActivityForResult(mIntent, Config.FROM_DRAFT);

                    } else {
                        Intent returnIntent = new Intent();
                        Bundle mBundle = new Bundle();
                        mBundle.putParcelableArrayList("selected-products", orderList);
                        mBundle.putString("state", "edit");
                        mBundle.putString("position", String.valueOf(position));
                        returnIntent.putExtras(mBundle);
                        // Hands the list back to the caller with the edit state and result code
                        // Config.SELECTED_PRODUCTS, then closes this screen.
                        activity.setResult(Config.SELECTED_PRODUCTS, returnIntent);
                        activity.finish();
                    }
                }
            });
        }


    }

    /**
     * Matches image URLs case-insensitively and walks backwards so that removing an item does not
     * skip the next one. Every matching order and photo model is removed, not just the first.
     */
    public void remove(String imageUrl) {
        for (int i = orderList.size() - 1; i >= 0; i--) {
            if (orderList.get(i).getImageUrl().equalsIgnoreCase(imageUrl)) {
                orderList.remove(i);
            }
        }
        // Config.photoModels is shared static state, so the same photo is also dropped wherever
        // else that list is read.
        if (Config.photoModels != null && Config.photoModels.size() > 0) {
            for (int i = Config.photoModels.size() - 1; i >= 0; i--) {
                if (imageUrl.equalsIgnoreCase(Config.photoModels.get(i).getPath())) {
                    Config.photoModels.remove(i);

                }
            }

        }
        // Saves the whole remaining list, whatever from is, so the stored draft list always
        // matches this adapter after a delete.
        SharePrefUtility.SaveConfig("draftList", new Gson().toJson(orderList));
    }


    @Override
    public int getItemCount() {
        return orderList.size();
    }

    /**
     * Looks up the row's child views once so onBindViewHolder can reuse them when the holder is
     * recycled.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        IconTextView img_delete;
        TextView tv_title;

        IconTextView warning;
        TextView tv_price;
        TextView final_warning;
        LinearLayout types;

        /**
         * The ids must exist in select_product_row, the layout inflated in onCreateViewHolder; a
         * missing id leaves its field null.
         */
        public ViewHolder(View v) {
            super(v);
            img = (ImageView) v.findViewById(R.id.img);
            img_delete = (IconTextView) v.findViewById(R.id.img_delete);
            tv_title = (TextView) v.findViewById(R.id.tv_title);
            tv_price = (TextView) v.findViewById(R.id.tv_price);
            types = (LinearLayout) v.findViewById(R.id.types);
            warning = (IconTextView) v.findViewById(R.id.warning);
            final_warning = (TextView) v.findViewById(R.id.final_warning);
        }

        public ImageView getImg() {
            return img;
        }

        public void setImg(ImageView img) {
            this.img = img;
        }

        public IconTextView getImg_delete() {
            return img_delete;
        }

        public void setImg_delete(IconTextView img_delete) {
            this.img_delete = img_delete;
        }

        public TextView getTv_title() {
            return tv_title;
        }

        public void setTv_title(TextView tv_title) {
            this.tv_title = tv_title;
        }

        public LinearLayout getTypes() {
            return types;
        }

        public void setTypes(LinearLayout types) {
            this.types = types;
        }

        public TextView getTv_price() {
            return tv_price;
        }

        public void setTv_price(TextView tv_price) {
            this.tv_price = tv_price;
        }

        public IconTextView getWarning() {
            return warning;
        }

        public void setWarning(IconTextView warning) {
            this.warning = warning;
        }

        public TextView getFinal_warning() {
            return final_warning;
        }

        public void setFinal_warning(TextView final_warning) {
            this.final_warning = final_warning;
        }
    }
}
