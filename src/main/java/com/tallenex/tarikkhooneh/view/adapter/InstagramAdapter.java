/*
 * Shows a grid of picture thumbnails that the user taps to pick or unpick. The picked URLs are
 * kept in the shared static list Config.albumPath, not in the adapter. The constructor copies the
 * given models into its own list. addNew and removeAll change that list without notifying the
 * RecyclerView, so callers must trigger the refresh. Each bind wires a click that first reports to
 * the InstagramAdapterCallback and then toggles the path in Config.albumPath, capped at limit when
 * limit is nonzero; selection is drawn by the card's selected state plus the visibility of the
 * mark overlay.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.InstagramAdapterCallback;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.InstagramUrlModel;
import com.tallenex.tarikkhooneh.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class InstagramAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter's own copy of the models; the constructor replaces it with a new list, so the
     * caller's list is not shared.
     */
    private List<InstagramUrlModel> paths = new ArrayList<>();
    Context context;
    List<String> savedPath = new ArrayList<>();
    List<Integer> pos = new ArrayList<>();
    private InstagramAdapterCallback callBack;
    private List<String> draftPath;
    /**
     * The most paths Config.albumPath may hold after a tap here; 0 means no cap.
     */
    private int limit=0;

    public List<String> getSavedPath() {
        return savedPath;
    }

    public void setSavedPath(List<String> savedPath) {
        this.savedPath = savedPath;
    }

    public InstagramAdapter(Context context, List<InstagramUrlModel> models, List<String>draftPath, InstagramAdapterCallback instagramAdapterCallback, int limit) {
        this.context = context;
        this.callBack = instagramAdapterCallback;
        this.paths = new ArrayList<>();
        this.paths.addAll(models);
        this.draftPath=draftPath;
        this.limit=limit;
    }

    /**
     * Appends in order and skips null or empty input; duplicates are kept, and no notify call is
     * made.
     */
    public void addNew(List<InstagramUrlModel> targets) {
        if (targets != null && targets.size() > 0)
            for (InstagramUrlModel t : targets) {
                paths.add(t);
            }
    }

    public void removeAll() {
        paths.clear();
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false);

        return new InstagramAdapterViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    private InstagramUrlModel getItem(int position) {
        return paths.get(position);
    }


    /**
     * Rows whose model or thumbnail is null are left unbound, keeping whatever listener and
     * selection the holder had before.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItem(position) != null && getItem(position).getThumbnail()!=null)
            ((InstagramAdapterViewHolder) holder).onBind(getItem(position).getThumbnail(), position, getItem(position));

    }



    /**
     * Returning the position gives each row its own view type, so a holder is only reused for the
     * same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class InstagramAdapterViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        CardView linear_background;
        RelativeLayout mark;

        @SuppressLint("WrongConstant")
        public InstagramAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.imageview);
            linear_background = itemView.findViewById(R.id.linear_background);
            mark = itemView.findViewById(R.id.mark);
        }

        @SuppressLint("WrongConstant")
        public void onBind(String path, final int position, InstagramUrlModel instagramUrlModel) {

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The list is static and may not exist before the first tap, so it is created
                    // here on demand.
                    if (Config.albumPath==null) {
                       Config.albumPath=new ArrayList<>();
                    }

                    // The callback runs before the toggle, so it sees Config.albumPath as it was
                    // before this tap.
                    callBack.click(linear_background, mark, path, position,instagramUrlModel);
                    if (limit!=0) {
                        if (Config.albumPath != null && Config.albumPath.size() >= 0) {
                            if (Config.albumPath.contains(path)) {
                                Config.albumPath.remove(path);
                                linear_background.setSelected(false);
                                mark.setVisibility(View.INVISIBLE);
                            } else if(Config.albumPath.size()<limit){
                                Config.albumPath.add(path);
                                linear_background.setSelected(true);
                                mark.setVisibility(View.VISIBLE);
                            }
                        }
                    }else {
                        // With no cap, the toggle always runs, the first tap on an empty list too.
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
            // Each draft entry is compared, ignoring case, with Utils.toDecimal of the thumbnail;
            // every iteration overwrites the state set by the one before it.
            if (draftPath!=null && draftPath.size()>0){
                for (int i=0;i<draftPath.size();i++) {
                    if (draftPath.get(i).equalsIgnoreCase(Utils.toDecimal(instagramUrlModel.getThumbnail()))) {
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
                // Runs after the draft check and sets both states in either branch, so membership
                // of the path in Config.albumPath decides what the row finally shows.
                if (Config.albumPath!=null && Config.albumPath.contains(path)){
                    linear_background.setSelected(true);
                    mark.setVisibility(View.VISIBLE);
                } else {
                    linear_background.setSelected(false);
                    mark.setVisibility(View.INVISIBLE);
                }

            // An empty path skips loading and leaves whatever image the recycled view held.
            if (!TextUtils.isEmpty(path)) {
                Picasso.with(context).load(path).fit().centerCrop().into(img);
            }
        }
    }



}
