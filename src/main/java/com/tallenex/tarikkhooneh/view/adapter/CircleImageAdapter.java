package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.AnalyticEventCallBack;
import com.tallenex.tarikkhooneh.model.Slider;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal row of round images, each with its slider's title. Image loading, the tap routing
 * by type and the analytics are MultiImageAdapter's; only the row layout and the title are added
 * here.
 */
public class CircleImageAdapter extends MultiImageAdapter {

    private List<Slider> items = new ArrayList<>();

    public CircleImageAdapter(List<Slider> items, Context context, String from, AnalyticEventCallBack callBack) {
        super(items, context, from, callBack);
        this.items.addAll(items);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.circle_pic_row, parent, false);
        return new CircleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ((CircleViewHolder) holder).txt_title.setText(items.get(position).getTitle());
    }

    /**
     * The row holds img_icon and progres for MultiImageAdapter's holder, plus the title.
     */
    public class CircleViewHolder extends ViewHolder {
        TextView txt_title;

        public CircleViewHolder(@NonNull View itemView) {
            super(itemView);
            txt_title = itemView.findViewById(R.id.txt_title);
        }
    }
}
