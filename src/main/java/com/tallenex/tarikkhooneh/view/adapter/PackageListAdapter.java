/*
 * Shows available packages as rows with a title and an image, and opens a package's detail screen
 * when its row is tapped. The list is copied once in the constructor, and no method changes it
 * afterwards. Binding reads the package's avatar JSON for its "xhdpi" URL and loads that URL with
 * Glide. A tap records an Adjust event, then passes the package id as a string in a Bundle to the
 * hosting HomeActivity's navigate.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.PackageModel;
import com.tallenex.tarikkhooneh.view.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageListAdapter extends RecyclerView.Adapter<PackageListAdapter.ViewHolder> {

    private Context context;
    private List<PackageModel> packageModelList = new ArrayList<>();

    /**
     * Takes a copy of the given packages. The context serves both Glide and navigation, and the
     * tap handler casts it to HomeActivity.
     */
    public PackageListAdapter(List<PackageModel> packageModelList, Context context) {
        this.packageModelList.addAll(packageModelList);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.packages_row_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final PackageModel product = packageModelList.get(position);
        holder.getTv_product_title().setText(product.getTitle());

        JsonObject avatar = product.getAvatar();
        // The Gson JsonObject is turned into text and parsed again as an org.json JSONObject so
        // that getString can read the field.
        String avatarDetail = avatar.toString();
        String image = "";

        try {
            JSONObject jsonObject = new JSONObject(avatarDetail);
            // If "xhdpi" is missing, getString throws JSONException and the catch absorbs it. The
            // image stays empty, so no load starts.
            image = jsonObject.getString("xhdpi");
            Log.d("avatarDetail", "onBindViewHolder: " + image);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a non-empty URL starts a Glide load into the row's image view.
        if (!TextUtils.isEmpty(image))
            Glide.with(context)
                    .load(image)
                    .into(holder.getImg_product());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // Records an Adjust tracking event with this token before navigating.
                AdjustEvent event = new AdjustEvent("5dt4mf");
                Adjust.trackEvent(event);
                // The detail screen receives only the id, as a string under "packageId", not the
                // whole package.
                bundle.putString("packageId", String.valueOf(product.getId()));
                ((HomeActivity) context).navigate(R.layout.fragment_package_detail, bundle, "");

            }
        });

    }

    @Override
    public int getItemCount() {
        return packageModelList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_product_title;
        ImageView img_product;
        TextView tv_product_description;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_product_title = (TextView) itemView.findViewById(R.id.tv_product_title);
            img_product = (ImageView) itemView.findViewById(R.id.img_product);
            tv_product_description = (TextView) itemView.findViewById(R.id.tv_product_description);

        }

        public TextView getTv_product_title() {
            return tv_product_title;
        }

        public void setTv_product_title(TextView tv_product_title) {
            this.tv_product_title = tv_product_title;
        }

        public ImageView getImg_product() {
            return img_product;
        }

        public void setImg_product(ImageView img_product) {
            this.img_product = img_product;
        }

        public TextView getTv_product_description() {
            return tv_product_description;
        }

        public void setTv_product_description(TextView tv_product_description) {
            this.tv_product_description = tv_product_description;
        }
    }
}
