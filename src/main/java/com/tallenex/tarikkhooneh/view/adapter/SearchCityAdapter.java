/*
 * Lists cities in a RecyclerView for a search screen and returns the chosen one to the caller. Its
 * list is a CopyOnWriteArrayList: the constructor fills it, addNewCity extends it and removeAll
 * empties it, and none of these notifies the RecyclerView. On a tap, if the given activity is a
 * SearchCitiesActivity, the adapter puts the city name and id both into a result Intent and into
 * LocalCache. It then sets the result code Config.Search_ADDRESSES and finishes the activity.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.CityModel;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.SearchCitiesActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SearchCityAdapter extends RecyclerView.Adapter<SearchCityAdapter.ViewHolder> {
    private static final String TAG = "SearchCityAdapter";

    private Context context;
    private Activity activity;
    /**
     * Copy-on-write gives each iteration a snapshot, so reading the list while it changes does not
     * throw ConcurrentModificationException.
     */
    private List<CityModel> cities = new CopyOnWriteArrayList<>();

    /**
     * Copies the cities. The activity is kept separately because only it can receive the result
     * and be finished.
     */
    public SearchCityAdapter(List<CityModel> cities, Context context, Activity activity) {
        this.cities.addAll(cities);
        this.context = context;
        this.activity = activity;
    }

    /**
     * Appends the cities in order and skips null or empty input. Duplicates are kept, and the
     * caller must notify the RecyclerView.
     */
    public void addNewCity(List<CityModel> list) {
        if (list != null && list.size() > 0) {
            for (CityModel model : list
                    ) {
                cities.add(model);
            }
        }
    }

    /**
     * Clears every city without notifying the RecyclerView.
     */
    public void removeAll(){
        cities.clear();
    }

    @Override
    public SearchCityAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.search_row_layout, parent, false);
        return new SearchCityAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final CityModel cityModel = cities.get(position);
        holder.getTv_city().setText(cityModel.getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With any other kind of activity, the tap does nothing.
                if (activity instanceof SearchCitiesActivity) {
                    Intent intent = new Intent();
                    intent.putExtra("cityname", cityModel.getName());
                    intent.putExtra("cityId",cityModel.getId());
                    // The same name and id are also stored in LocalCache alongside the Intent
                    // extras.
                    LocalCache.put("cityname", cityModel.getName());
                    LocalCache.put("cityId", cityModel.getId());
                    // The result code is Config.Search_ADDRESSES rather than RESULT_OK, so the
                    // caller has to check for that value.
                    activity.setResult(Config.Search_ADDRESSES, intent);
                    activity.finish();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_city;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_city = (TextView) itemView.findViewById(R.id.tv_city);

        }

        public TextView getTv_city() {
            return tv_city;
        }

        public void setTv_city(TextView tv_city) {
            this.tv_city = tv_city;
        }
    }
}
