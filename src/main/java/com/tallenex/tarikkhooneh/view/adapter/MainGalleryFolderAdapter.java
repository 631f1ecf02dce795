/*
 * Lists photo albums as rows of a cover image and a "name(qty)" label, and reports a tapped album
 * through MainGalleryFolderAdapterCallback. The constructor copies the albums into its own list,
 * and nothing changes that list afterwards. The cover is read from the local file path in the
 * model's thumbnail, first with Picasso and, if that load fails, with Glide.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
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
import com.tallenex.tarikkhooneh.callback.MainGalleryFolderAdapterCallback;
import com.tallenex.tarikkhooneh.model.AlbumModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainGalleryFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<AlbumModel> images = new ArrayList<>();
    private Context context;
    private final MainGalleryFolderAdapterCallback callback;

    public MainGalleryFolderAdapter(List<AlbumModel> images, Context context, MainGalleryFolderAdapterCallback callback) {
        this.callback = callback;
        // A new list, so later edits to the caller's list do not reach the adapter.
        this.images = new ArrayList<>();
        this.images.addAll(images);
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_layouts, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((AlbumViewHolder) holder).onBind(getItem(position));
    }

    private AlbumModel getItem(int position) {
        return images.get(position);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    private class AlbumViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumbnail;

        private final TextView txt_name;




        AlbumViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            txt_name = itemView.findViewById(R.id.txt_name);
        }

        void onBind(final AlbumModel model) {



            // The listener is replaced on each bind, so a recycled row reports the album it now
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onAlbumClicked(model);
                }
            });

            // An empty thumbnail skips loading and leaves whatever image the recycled view held.
            if (!TextUtils.isEmpty(model.getThumbnail())) {

                // The thumbnail is treated as a file path and turned into a file Uri, which both
                // image loaders accept.
                final Uri uri = Uri.fromFile(new File(model.getThumbnail()));

                Picasso.with(context).load(uri).fit().centerCrop().into(thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Success and failure are logged under the same tag with the resolved
                        // path, so loads can be traced per file.
                        Log.d("xiaomiIssuse", "onSuccess: MainGallery >>>> "+uri.getPath());
                    }

                    @Override
                    public void onError() {
                        Log.d("xiaomiIssuse", "onError: MainGallery>>>>> "+ uri.getPath());
                        // Fall back to Glide when Picasso fails to load the file
                        try {
                            // Glide is tried only while a context exists; any exception it throws
                            // is swallowed, leaving the view as Picasso left it.
                            if (context!=null) {
                                Glide.with(context).load(uri).into(thumbnail);
                            }
                        } catch (Exception e) {
                        }

                    }
                });

            }

            // For an album named Camera with qty 12 the label reads Camera(12).
            txt_name.setText(model.getName() + "(" + model.getQty() + ")");


        }
    }
}
