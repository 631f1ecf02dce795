/*
 * Shows a strip of sample images and, when any one is tapped, opens SampleImagesActivity with the
 * URLs of all of them. It holds two sources: product images, each holding JSON with an "xhdpi"
 * URL, and plain package image URLs. Whenever product images exist, they alone drive the row
 * count, the binding and the list sent on tap. The package URLs are used only when there are no
 * product images. Rows are drawn with Picasso, fitted and center-cropped, and a failed package-URL
 * load falls back to Glide.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.ProductImage;
import com.tallenex.tarikkhooneh.view.SampleImagesActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleImageAdapter extends RecyclerView.Adapter<SampleImageAdapter.ViewHolder> {

    /**
     * Filled by copying the constructor argument, so this list is independent of the caller's
     * list.
     */
    private ArrayList<ProductImage> images = new ArrayList<>();
    private Context context;
    private List<String> packageImages;

    /**
     * Both lists are copied with addAll, so neither argument may be null.
     */
    public SampleImageAdapter(ArrayList<ProductImage> images, Context context, List<String> packageImages) {
        this.images.addAll(images);
        this.context = context;
        this.packageImages = new ArrayList<>();
        this.packageImages.addAll(packageImages);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.image_layouts, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Uses the same choice of source as getItemCount, so position indexes the list that set
        // the row count.
        if (images != null && images.size() > 0) {

            JsonObject avatar = images.get(position).getImage();
            String avatarDetail = avatar.toString();
            String image = "";

            try {
                JSONObject jsonObject = new JSONObject(avatarDetail);
                // If "xhdpi" is missing, getString throws and the row gets no image load.
                image = jsonObject.getString("xhdpi");
                Log.d("avatarDetail", "onBindViewHolder: " + image);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(image)) {

                // The anonymous callback can only read a final variable, so the URL is copied into
                // one.
                final String finalUrl = image;
                Picasso.with(context)
                        .load(image)
                        .fit().centerCrop()
                        .into(holder.getImg_product(), new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.d("picasso", "onSuccess: " + finalUrl);
                            }

                            @Override
                            public void onError() {

                            }
                        });
            }
        } else if (packageImages != null && packageImages.size() > 0) {
            // Each element of this list is already a URL, so there is no JSON to parse.
            final String finalUrl = packageImages.get(position);
            if (!TextUtils.isEmpty(finalUrl)) {
                Picasso.with(context)
                        .load(finalUrl)
                        .fit().centerCrop()
                        .into(holder.getImg_product(), new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            // fall back to Glide when Picasso fails to load the image
                            @Override
                            public void onError() {
                                if (context != null) {
                                    Glide.with(context)
                                            .load(finalUrl)
                                            .into(holder.getImg_product());
                                }
                            }
                        });
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Collects the URLs of every image in the active source, not just the tapped one.
                // The tapped position is not passed to the viewer.
                ArrayList<String> stringArrayList = new ArrayList<>();
                if (images != null && images.size() > 0) {
                    for (int i = 0; i < images.size(); i++) {
                        JsonObject avatar = images.get(i).getImage();
                        String avatarDetail = avatar.toString();
                        String image = "";

                        try {
                            JSONObject jsonObject = new JSONObject(avatarDetail);
                            image = jsonObject.getString("xhdpi");

                            // Empty URLs are left out, so the list sent can be shorter than the
                            // number of rows.
                            if (!TextUtils.isEmpty(image)) {
                                stringArrayList.add(image);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                } else if (packageImages != null && packageImages.size() > 0) {
                    // Package URLs are copied as they are, empty ones included.
                    for (int j = 0; j < packageImages.size(); j++) {
                        stringArrayList.add(packageImages.get(j));
                    }

                }


                // The viewer is started from the adapter's context with the collected URLs under
                // "images".
                Intent intent = new Intent(context, SampleImagesActivity.class);
                intent.putStringArrayListExtra("images", stringArrayList);
                context.startActivity(intent);
            }
        });

    }

    /**
     * Picks the source the same way binding does. With 3 product images and 5 package URLs the
     * count is 3; with no product images and 5 URLs it is 5; with both lists empty it is 0.
     */
    @Override
    public int getItemCount() {
        if (images != null && images.size() > 0) {
            return images.size();
        } else if (packageImages != null && packageImages.size() > 0) {
            return packageImages.size();
        } else {
            return 0;
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView img_product;

        public ViewHolder(View itemView) {
            super(itemView);
            img_product = (ImageView) itemView.findViewById(R.id.img_icon);
        }

        public ImageView getImg_product() {
            return img_product;
        }

        public void setImg_product(ImageView img_product) {
            this.img_product = img_product;
        }

    }
}
