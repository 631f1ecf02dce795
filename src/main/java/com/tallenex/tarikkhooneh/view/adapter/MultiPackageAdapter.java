/*
 * Shows one row per group of selected products, summarising how many pictures the group has filled
 * and whether its required crops and completions are met. A group is a list of SelectProduct. The
 * first order of each product carries the picture state read here: urlPath for picked and isCrop
 * for cropped. Tapping a non-empty row passes the group and its position to
 * MultiPackageClickCallBack. The outer list is held by reference, not copied, so the caller's
 * edits show once the RecyclerView is notified.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.MultiPackageClickCallBack;
import com.tallenex.tarikkhooneh.model.SelectProduct;

import java.util.ArrayList;

public class MultiPackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "MultiPackageAdapter";

    /**
     * Each inner list is one row; a null or empty inner list renders as the "ordered_all" row.
     */
    private ArrayList<ArrayList<SelectProduct>> packageItems;
    private Context context;
    private MultiPackageClickCallBack callBack;
    public MultiPackageAdapter(ArrayList<ArrayList<SelectProduct>> packageItems, Context context, MultiPackageClickCallBack callBack) {
        this.packageItems = packageItems;
        this.context = context;
        this.callBack = callBack;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_package_row, parent, false);
        return new AlbumAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AlbumAdapterViewHolder) holder).onBind(getItem(position), position);
    }

    private ArrayList<SelectProduct> getItem(int position) {
        return packageItems.get(position);
    }

    @Override
    public int getItemCount() {
        return packageItems.size();
    }

    private class AlbumAdapterViewHolder extends RecyclerView.ViewHolder {

        TextView txt_name;
        TextView count;
        IconTextView img_add;
        TextView force_crop;
        TextView force_complete;

        public AlbumAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            txt_name = itemView.findViewById(R.id.txt_name);
            count = itemView.findViewById(R.id.count);
            img_add = itemView.findViewById(R.id.img_add);
            force_crop = itemView.findViewById(R.id.force_crop);
            force_complete = itemView.findViewById(R.id.force_complete);
        }

        /**
         * Each SelectProduct in a non-empty group must have at least one order, since get(0) is
         * read from every order list.
         */
        void onBind(final ArrayList<SelectProduct> items, final int postion) {

            // A null or empty group shows the "ordered_all" text and hides the add icon, count and
            // force labels.
            if (items != null && items.size() > 0) {
                // Set only for non-empty groups; the empty branch clears it.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        callBack.click(items,postion);
                    }
                });
                img_add.setVisibility(View.VISIBLE);
                // The row title is the type of the first product's first order.
                txt_name.setText(items.get(0).getSelectProductOrderList().get(0).getType());
                int totalcount=0;
                int doneCount=0;
                boolean haveForceCrop=false;
                boolean haveForceComplete=false;
                int cropDoneCount=0;
                // Example: products A (url set, cropped, force_crop), B (url set, not cropped) and
                // C (no url) give totalcount 3, doneCount 2 and cropDoneCount 1.
                for (int i = 0; i < items.size(); i++) {
                    totalcount++;
                    if (!TextUtils.isEmpty(items.get(i).getSelectProductOrderList().get(0).getUrlPath())){
                        doneCount++;

                    }
                    if (items.get(i).isForce_crop()) {
                        haveForceCrop=true;

                    }
                    // The flag latches once any product is force_crop, so cropped products before
                    // the first such product are not counted; isCrop counts whether or not a url
                    // is set.
                    if (haveForceCrop && items.get(i).getSelectProductOrderList().get(0).isCrop()) {
                        cropDoneCount++;

                    }
                    if (items.get(i).isForce_complete()){
                        haveForceComplete=true;
                    }
                }

                // Shown when any product in the group is force_complete.
                if (haveForceComplete){
                    force_complete.setVisibility(View.VISIBLE);
                    if (doneCount==totalcount){////////// اگر عکس ها تکمیل شد
                        force_complete.setText(context.getString(R.string.force_complete_done));
                        force_complete.setTextColor(context.getResources().getColor(R.color.green));
                    } else{/////////////// اگرعکس هار تکمیل نشده، تعداد عکس هایی که باید انتخاب شوند را نمایش میدهیم
                        force_complete.setTextColor(context.getResources().getColor(R.color.red));
                        // With nothing picked the message formats the group size; otherwise it
                        // formats the number still missing, 3 - 2 = 1 in the example above.
                        if (doneCount==0) {

                            force_complete.setText(String.format(context.getString(R.string.force_complete_notdone2), items.size()));
                        } else {
                            force_complete.setText(String.format(context.getString(R.string.force_complete_notdone), items.size() - doneCount));

                        }
                    }

                } else {
                    force_complete.setVisibility(View.GONE);
                }


                if (haveForceCrop){
                    force_crop.setVisibility(View.VISIBLE);
                    // Green only when at least one picture is picked and the crop count equals the
                    // picked count.
                    if (cropDoneCount==doneCount && doneCount!=0){////////اگر عکس هارا  برش دارد به رنگ سبز نمایش میدهیم
                        force_crop.setText(context.getString(R.string.all_crop_done));
                        force_crop.setTextColor(context.getResources().getColor(R.color.green));
                    } else {//////// اگر برش ندارد، تعداد عکس هایی که نیاز به برش دارند را نشان میدهد
                        force_crop.setTextColor(context.getResources().getColor(R.color.red));
                        // With nothing picked, the plain force_crop text is shown without a
                        // number.
                        if (doneCount==0) {
                            force_crop.setText(context. getString(R.string.force_crop));
                        }else {
                            // Formats picked minus cropped, 2 - 1 = 1 in the example.
                            force_crop.setText(String.format(context. getString(R.string.all_crop_not_done), doneCount-cropDoneCount));
                        }

                    }
                } else {
                    force_crop.setVisibility(View.GONE);
                }
                // Picked over total, "2/3" in the example.
                count.setText(doneCount + "/" + totalcount);
            } else {
                // A recycled row forgets the group it showed before.
                itemView.setOnClickListener(null);
                txt_name.setText(context.getString(R.string.ordered_all));
                count.setText("");
                img_add.setVisibility(View.GONE);
                force_crop.setVisibility(View.GONE);
                force_complete.setVisibility(View.GONE);
            }
        }
    }
}
