/*
 * Shows one row per OrderItem, with its local image and an upload progress bar. The items are
 * copied into the adapter's own list at construction, so later changes to the caller's list are
 * not seen. setProgress stores a single progress report in shared fields and rebinds only that
 * row. onBind applies the report only to the row whose position and item id both match it. Every
 * other row shows 100% or 0% from the item's own completed flag.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.utils.Utils;

import java.io.File;
import java.util.ArrayList;

public class UploadingImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These fields hold only the latest report, so a new setProgress call replaces the previous
     * one for all rows.
     */
    private int selectedPostion;
    private int selectedOrderId = 0;
    private int progress;
    private boolean isComplete, isPregress;
    private ArrayList<OrderItem> items = new ArrayList<>();
    private Context context;

    public UploadingImagesAdapter(ArrayList<OrderItem> items, Context context) {
        this.items.addAll(items);
        this.context = context;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * For example, setProgress(40, 2, false, true, 17) makes row 2 show 40%, provided the item
     * there has id 17.
     */
    public void setProgress(int progress, int position, boolean isComplete, boolean isProgress, int selectedOrderId) {
        this.progress = progress;
        this.selectedPostion = position;
        this.isComplete = isComplete;
        this.isPregress = isProgress;
        this.selectedOrderId = selectedOrderId;
        // Only the reported position is rebound, which runs onBind for that row alone.
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.upload_image_row_layout, parent, false);
        return new UploadViewHolder(view);
    }

    public OrderItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        ((UploadViewHolder) holder).onBind(getItem(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // A row's id is simply its position.
        return position;
    }

    private class UploadViewHolder extends RecyclerView.ViewHolder {
        ImageView img_product;
        ProgressBar progressBar;
        TextView progress_percent;

        public UploadViewHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            img_product = (ImageView) itemView.findViewById(R.id.img_product);
            progress_percent = (TextView) itemView.findViewById(R.id.progress_percent);
        }

        public void onBind(final OrderItem orderItem, int position) {
            // The item's path is turned into a file URI, so getPath must be non-null or the File
            // constructor throws.
            final Uri IMAGE_URI = Uri.fromFile(new File(orderItem.getPath()));
            // Both position and item id must match, so a report does not appear on a different
            // item at that position.
            if (position == selectedPostion && selectedOrderId == orderItem.getItemId()) {
                if (isComplete) {
                    progressBar.setProgress(100);
                    progress_percent.setText("100%");
                } else {
                    // Neither complete nor in progress is treated as a failed upload: the bar
                    // resets to 0 and a snackbar names the row one-based (position 0 shows 1). The
                    // percent text is left unchanged, and the snackbar appears again each time
                    // this row is rebound while the report stands.
                    if (!isComplete && !isPregress) {
                        progressBar.setProgress(0);
                        Utils.showSnackBar(progressBar, context, String.format(context.getString(R.string.uploaded_unsuccessfully_position), position + 1));
                    } else {
                        if (isPregress) {
                            progressBar.setProgress(progress);
                            progress_percent.setText(progress + "%");
                        }
                    }
                }
            } else {
                // Rows without a matching report fall back to the item's stored completion state.
                if (orderItem.isUploadCompleted()) {
                    progressBar.setProgress(100);
                    progress_percent.setText("100%");
                } else {
                    progressBar.setProgress(0);
                    progress_percent.setText("0%");
                }
            }
            Log.d("progressAndUpload", "handleProgress: " + "holder.getProgressBar()>>> " + orderItem.getItemId());

            // Picasso center-crops the file into the row; if that load fails, Glide loads the same
            // URI into the same view.
            Picasso.with(context).load(IMAGE_URI).fit().centerCrop().into(img_product, new Callback() {
                @Override
                public void onSuccess() {
                    Log.d("progressAndUpload", "onSuccess: AlbumAdapet >>>> " + IMAGE_URI.getPath());
                }

                @Override
                public void onError() {
                    Log.d("progressAndUpload", "onError: AlbumAdapet>>>>> " + IMAGE_URI.getPath());
                    if (context != null)
                        Glide.with(context).load(IMAGE_URI).into(img_product);
                }
            });

        }
    }
}
