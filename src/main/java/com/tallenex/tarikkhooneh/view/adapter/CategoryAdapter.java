/*
 * Shows categories as rows with an avatar image and a title, and reports a tapped row's id through
 * CategoryCallBack. Each bind loads the avatar URL with Picasso into a fitted, center-cropped
 * view; if Picasso fails, Glide loads the same URL. The list is copied once in the constructor,
 * and no method here adds or removes entries.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.CategoryCallBack;
import com.tallenex.tarikkhooneh.model.CategoryModel;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CategoryModel> categories = new ArrayList<>();
    private Context context;
    private CategoryCallBack callBack;

    public CategoryAdapter(List<CategoryModel> categories, Context context, CategoryCallBack callBack) {
        // The categories are copied into the adapter's own list, so changes to the caller's list
        // do not affect the rows.
        this.categories.addAll(categories);
        this.context = context;
        this.callBack = callBack;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_layouts, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        albumViewHolder.onBind(getItem(position));
    }

    private CategoryModel getItem(int position) {
        return categories.get(position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }


    /**
     * Holds the thumbnail and name views of one category row.
     */
    private class AlbumViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final TextView txt_name;

        public AlbumViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            txt_name = (TextView) view.findViewById(R.id.txt_name);
        }

        public void onBind(final CategoryModel model) {
            // The listener is set on each bind so a recycled row reports the id of the category it
            // now shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callBack.onCategoryClicked(model.getId());
                }
            });
            // A null or empty avatar skips the image load.
            if (!TextUtils.isEmpty(model.getAvatar())) {
                Picasso.with(context)
                        .load(model.getAvatar())
                        .fit().centerCrop().into(thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d("xiaomiIssuse","onSuccess: MainGallery >>>> "+model.getAvatar());
                    }

                    @Override
                    public void onError() {
                        // If Picasso fails, Glide tries the same URL. Its exceptions are
                        // swallowed, and nothing is tried once context is null.
                        Log.d("xiaomiIssuse","onError: MainGallery>>>>> "+model.getAvatar());

                        try {
                            if (context != null) {
                                Glide.with(context).load(model.getAvatar()).into(thumbnail);
                            }
                        } catch (Exception e) {

                        }

                    }
                });
            }
            // The title is set whether or not an avatar was loaded.
            txt_name.setText(model.getTitle());
        }
    }
}
