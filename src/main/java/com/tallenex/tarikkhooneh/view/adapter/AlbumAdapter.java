/*
 * Shows local image files in a grid and lets the user toggle each path in the shared static list
 * Config.albumPath. A tap first creates that list if needed and reports the tap to
 * AlbumAdaperCallBack. It then removes a path that is already selected, or adds it if the limit
 * allows. Binding marks the row from the draft names and then from Config.albumPath, and loads the
 * file with Picasso, trying Glide when Picasso fails. Because the selection is static, it is kept
 * across adapter instances and stays until other code clears it.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.AlbumAdaperCallBack;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AlbumAdapter.class.getSimpleName();
    private List<String> imagesPath;
    /**
     * Names of draft images, compared case-insensitively with Utils.toDecimal of each file's name.
     */
    private List<String> draftPath;
    private Context context;
    private AlbumAdaperCallBack callBack;
    /**
     * Maximum number of selected paths. A value of 0 means no cap.
     */
    private int limit;

    public AlbumAdapter(List<String> images,
                        Context context,
                        List<String> draftPath,
                        AlbumAdaperCallBack callBack, int limit) {
        Log.d(TAG, "AlbumAdapter() called with: images = [" + images + "], context = [" + context + "], draftPath = [" + draftPath + "], callBack = [" + callBack + "]");
        // The adapter keeps its own list of the image paths, so later changes to the caller's list
        // do not shift positions.
        imagesPath = new ArrayList<>();
        imagesPath.addAll(images);
        this.context = context;
        this.draftPath = draftPath;
        this.callBack = callBack;
        this.limit = limit;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false);
        return new AlbumAdapterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AlbumAdapterViewHolder albumAdapterViewHolder = (AlbumAdapterViewHolder) holder;
        albumAdapterViewHolder.onBind(getItem(position), position);
    }

    private String getItem(int position) {
        return imagesPath.get(position);
    }

    @Override
    public int getItemCount() {
        return imagesPath.size();
    }


    private class AlbumAdapterViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        RelativeLayout mark;
        CardView linear_background;

        public AlbumAdapterViewHolder(View view) {
            super(view);
            Log.d(TAG, "AlbumAdapterViewHolder() called with: view = [" + view + "]");
            thumbnail = (ImageView) view.findViewById(R.id.imageview);
            linear_background = (CardView) view.findViewById(R.id.linear_background);
            mark = (RelativeLayout) view.findViewById(R.id.mark);
        }

        public void onBind(final String path, final int pos) {
            Log.d(TAG, "onBind() called with: path = [" + path + "], position = [" + pos + "]");
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Config.albumPath == null) {
                        Config.albumPath = new ArrayList<>();
                    }
                    // The callback runs before the toggle, so it sees the selection as it was
                    // before this tap. It is called even when the tap is rejected.
                    callBack.click(linear_background, mark, path, pos);
                    // With limit 3 and three paths chosen, tapping a fourth path changes nothing.
                    // Tapping a chosen path still removes it.
                    if (limit != 0) {
                        if (Config.albumPath != null && Config.albumPath.size() >= 0) {
                            if (Config.albumPath.contains(path)) {
                                Config.albumPath.remove(path);
                                linear_background.setSelected(false);
                                mark.setVisibility(View.INVISIBLE);
                            } else if (Config.albumPath.size() < limit) {
                                Config.albumPath.add(path);
                                linear_background.setSelected(true);
                                mark.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (Config.albumPath != null && Config.albumPath.size() >= 0) {
                            if (Config.albumPath.contains(path)) {
                                Config.albumPath.remove(path);
                                linear_background.setSelected(false);
                                mark.setVisibility(View.INVISIBLE);
                            } else {
                                Config.albumPath.add(path);
                                linear_background.setSelected(true);
                                mark.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            });

            if (draftPath != null && draftPath.size() > 0) {
                for (int i = 0; i < draftPath.size(); i++) {
                    // The file name is everything after the last "/", so "/a/b/c.jpg" gives
                    // "c.jpg" before it is converted and compared.
                    if (draftPath.get(i).equalsIgnoreCase(Utils.toDecimal(path.substring(path.lastIndexOf("/") + 1, path.length())))) {
                        linear_background.setSelected(true);
                        mark.setVisibility(View.VISIBLE);
                    } else {
                        linear_background.setSelected(false);
                        mark.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                linear_background.setSelected(false);
                mark.setVisibility(View.INVISIBLE);
            }

            // This check runs after the draft check, so the shared selection decides how the row
            // is finally marked.
            if (Config.albumPath != null && Config.albumPath.contains(path)){
                linear_background.setSelected(true);
                mark.setVisibility(View.VISIBLE);
            }else {
                linear_background.setSelected(false);
                mark.setVisibility(View.INVISIBLE);
            }

            // An empty path skips loading entirely.
            if (!TextUtils.isEmpty(path)) {
                // A file Uri lets Picasso read the local image. fit().centerCrop() scales it to
                // the view's measured size.
                Uri uri = Uri.fromFile(new File(path));
                Picasso.with(context)
                        .load(uri)
                        .fit().centerCrop().into(thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d("xiaomiIssuse","onSuccess: AlbumAdapet >>>> "+uri.getPath());
                    }

                    @Override
                    public void onError() {
                        // On a Picasso error, Glide loads the same Uri into the same view. Any
                        // exception it throws is swallowed, and no load is tried once context is
                        // null.
                        Log.d("xiaomiIssuse","onError: AlbumAdapet>>>>> "+uri.getPath());
                        try {
                            if (context != null) {
                                Glide.with(context).load(uri).into(thumbnail);
                            }
                        } catch (Exception e) {

                        }

                    }
                });
            }
        }
    }
}
