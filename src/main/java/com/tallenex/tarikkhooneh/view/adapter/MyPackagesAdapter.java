/*
 * Shows the user's packages as rows in a RecyclerView, each with the package name and either the
 * days left or an expired message. The adapter keeps its own list. The constructor fills it,
 * addNew grows it and removeAll empties it, and getItemCount and onBindViewHolder both read that
 * same list. Tapping a row wraps the bound package with Parceler and asks the hosting HomeActivity
 * to open the package detail layout with it.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.MyPackageData;
import com.tallenex.tarikkhooneh.view.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class MyPackagesAdapter extends RecyclerView.Adapter<MyPackagesAdapter.ViewHolder> {

    /**
     * Serves two roles: it resolves string resources during binding, and the click handler casts
     * it to HomeActivity to navigate, so it must be that activity.
     */
    private Context context;
    private List<MyPackageData> dataList = new ArrayList<>();

    public MyPackagesAdapter(List<MyPackageData> dataList, Context context) {
        // Copies the given items into the adapter's own list, so later changes to the caller's
        // list do not show up here.
        this.dataList.addAll(dataList);
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.my_packages_row_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final MyPackageData myPackageData = dataList.get(position);
        holder.getTv_title().setText(myPackageData.getPackageName());
        // Only a value of 0 counts as expired. For 5 the row reads the use-package string, then 5,
        // then the day string, joined by spaces.
        if (myPackageData.getDaysLeft() != 0) {
            holder.getTv_remian().setText(context.getString(R.string.use_package) + " " + myPackageData.getDaysLeft() + " " + context.getString(R.string.day));
        } else {
            holder.getTv_remian().setText(context.getString(R.string.expire_packge));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The detail screen receives the wrapped package under this key.
                bundle.putParcelable("mypackeData", Parcels.wrap(myPackageData));
                ((HomeActivity) context).navigate(R.layout.fragment_my_package_detail, bundle, "");
            }
        });

    }

    /**
     * Appends the items in order and ignores null or empty input. It sends no change notification,
     * so the caller must notify the RecyclerView before new rows appear.
     */
    public void addNew(List<MyPackageData> list) {
        if (list != null && list.size() > 0) {
            for (MyPackageData data : list
                    ) {
                dataList.add(data);
            }
        }
    }

    /**
     * Empties the list without notifying the RecyclerView.
     */
    public void removeAll() {
        dataList.clear();
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_title;
        TextView tv_remian;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            tv_remian = (TextView) itemView.findViewById(R.id.tv_remian);

        }

        public TextView getTv_title() {
            return tv_title;
        }

        public void setTv_title(TextView tv_title) {
            this.tv_title = tv_title;
        }

        public TextView getTv_remian() {
            return tv_remian;
        }

        public void setTv_remian(TextView tv_remian) {
            this.tv_remian = tv_remian;
        }

    }
}
