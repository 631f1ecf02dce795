package com.tallenex.tarikkhooneh.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.OrderItem;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the failed order items with the new picture chosen for each and its product name. The
 * check box of a row is the item's selected flag; the selected items are the ones sent again.
 */
public class FailedPicsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<OrderItem> items = new ArrayList<>();
    private Context context;
    private Activity activity;

    public FailedPicsAdapter(ArrayList<OrderItem> items, Context appContext, Activity activity) {
        this.items.addAll(items);
        this.context = appContext;
        this.activity = activity;
    }

    /**
     * The items whose check box is on, in list order. Only reads the flags.
     */
    public ArrayList<OrderItem> getSelectedItems() {
        ArrayList<OrderItem> selected = new ArrayList<>();
        for (OrderItem item : items) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.failed_pic_row, parent, false);
        return new FailedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FailedViewHolder) holder).onBind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private class FailedViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img_product;
        private final TextView tv_title;
        private final CheckBox chk_select;

        public FailedViewHolder(View itemView) {
            super(itemView);
            img_product = (ImageView) itemView.findViewById(R.id.img_product);
            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            chk_select = (CheckBox) itemView.findViewById(R.id.chk_select);
        }

        public void onBind(final OrderItem orderItem) {
            tv_title.setText(orderItem.getProductName());

            // The listener is dropped before setChecked, so binding a reused row does not write
            // into the item it showed before.
            chk_select.setOnCheckedChangeListener(null);
            chk_select.setChecked(orderItem.isSelected());
            chk_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    orderItem.setSelected(isChecked);
                }
            });

            // An item with no new picture keeps an empty image. If Picasso cannot load the file,
            // Glide tries the same URI.
            if (!TextUtils.isEmpty(orderItem.getPath())) {
                final Uri IMAGE_URI = Uri.fromFile(new File(orderItem.getPath()));
                Picasso.with(context).load(IMAGE_URI).fit().centerCrop().into(img_product, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        if (context != null)
                            Glide.with(context).load(IMAGE_URI).into(img_product);
                    }
                });
            } else {
                img_product.setImageDrawable(null);
            }
        }
    }
}
