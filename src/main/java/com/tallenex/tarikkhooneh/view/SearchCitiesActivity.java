package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.CityModel;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.view.adapter.SearchCityAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cities saved under "cities_list" and filters them by name as the user types. A tap on
 * a city is handled by SearchCityAdapter, which returns it (result code 213) and finishes.
 */
public class SearchCitiesActivity extends AppCompatActivity {

    private List<CityModel> cities;
    private SearchCityAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_cities);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.search_cities_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // A right-pointing arrow is the back direction in a right-to-left layout.
        actionBar.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right)
                .colorRes(R.color.white).actionBarSize());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // setElevation exists only from API 21.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            toolbar.setElevation(8);
        }

        // Written as JSON by AddressActivity and AddressesFragment before the add-address screens open.
        Type type = new TypeToken<ArrayList<CityModel>>() {
        }.getType();
        cities = new Gson().fromJson(SharePrefUtility.getConfig(SharePrefUtility.CITIES_LIST, ""), type);
        if (cities == null) {
            cities = new ArrayList<>();
        }

        RecyclerView rv_cities = (RecyclerView) findViewById(R.id.rv_cities);
        rv_cities.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SearchCityAdapter(cities, getApplicationContext(), this);
        rv_cities.setAdapter(adapter);

        EditText et_search = (EditText) findViewById(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim();
                List<CityModel> found = new ArrayList<>();
                for (CityModel city : cities) {
                    if (city.getName() != null && city.getName().contains(query)) {
                        found.add(city);
                    }
                }
                adapter.removeAll();
                adapter.addNewCity(found);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
