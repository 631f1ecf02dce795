/*
 * Lists addresses page by page and lets the user start adding a new one. Each page of 30 comes
 * from getApi.getAddresses with an offset and limit, is appended to a list kept in LocalCache
 * under "address-cache", and that whole list is then passed to initView. The next page number
 * lives under "addressLastIndex" and an end-of-list flag under "addressLastIndexEndOfList". The
 * scroll listener asks for the next page near the bottom, and the loading flag stops it from
 * asking again while its request is pending. A 401 leads to one token refresh, and refreshToken
 * then repeats the page request; the add button loads cities first and opens the add-address
 * screen, whose return reloads the list from page 0.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.AddressDto;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.CityModelDto;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.AddressAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "AddressActivity";

    private GetApi getApi;
    /**
     * Page size used for both limit and offset, and also the threshold for deciding a page was the
     * last one; page index 2 gives offset 60, limit 30.
     */
    private int ADDRESS_COUNT = 30;
    /**
     * Page index most recently requested by the scroll listener, read from "addressLastIndex" just
     * before the request.
     */
    private int lastIndex = 0;
    /**
     * True while the scroll listener may start another page request; it is set false when one
     * starts and set true again after a full page or a failure.
     */
    private boolean loading = true;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh
    private int addressId = 0;

    /**
     * Sent with every page request as "packageId"; stays the empty string when the intent carries
     * no such extra.
     */
    private String packageId="";

    private RecyclerView rv_addresses;
    private TextView txt_server_error;
    private RelativeLayout main_view;
    private AddressAdapter mAdapter;
    /**
     * linear_layout_loading is only ever hidden in this class; progressBar_loadmore is made
     * visible by the scroll listener and hidden on every response path.
     */
    private LinearLayout linear_layout_loading;
    private LinearLayout progressBar_loadmore;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: called");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every later resource and layout lookup in this activity goes through the context
        // returned by RtlContextWraper.wrap.
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addresses);
        Log.d(TAG, "onCreate: called");

        Toolbar toolbar = findViewById(R.id.toolbar);

        TextView titleview = toolbar.findViewById(R.id.toolbar_title);
        titleview.setText(getString(R.string.my_addresses2));

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        IconDrawable toolbarIcon = new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right)
                .colorRes(R.color.white)
                .actionBarSize();
        // The arrow icon replaces the default up indicator; tapping it reaches
        // onOptionsItemSelected with android.R.id.home.
        actionBar.setHomeAsUpIndicator(toolbarIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);


        // View.setElevation exists only from API 21, so older devices keep the toolbar flat.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            toolbar.setElevation(8);
        }
        // getStringExtra returns null when the extra is absent, which keeps packageId at its empty
        // default.
        if(getIntent().getStringExtra("packageId")!=null){
            packageId=getIntent().getStringExtra("packageId");
        }

        // The Retrofit service comes from the application object, so each request in this class
        // goes through that shared instance.
        getApi = ((Tarikkhooneh) getApplicationContext()).getApi();
        FloatingActionButton fab = findViewById(R.id.fab_add);

// set icon to fab
        IconDrawable iconDrawable = new IconDrawable(getApplicationContext(), MaterialIcons.md_add)
                .colorRes(R.color.white)
                .actionBarSize();
        fab.setImageDrawable(iconDrawable);
        fab.setOnClickListener(this);

        main_view = findViewById(R.id.main_view);
        linear_layout_loading = findViewById(R.id.linear_layout_loading);
        txt_server_error = findViewById(R.id.txt_server_error);
        rv_addresses = findViewById(R.id.rv_addresses);

        CopyOnWriteArrayList<AddressModel> addressesCache = (CopyOnWriteArrayList<AddressModel>) LocalCache.get("address-cache");
        progressBar_loadmore = findViewById(R.id.progressBar_loadmore);
        // Removing the cached list makes the first response start a new list instead of appending
        // to pages left from an earlier visit.
        LocalCache.remove("address-cache");

        // Clearing the end flag is required before the call below, because getAddressesFromServer
        // makes no request while that flag is true.
        LocalCache.remove("addressLastIndexEndOfList");
        getAddressesFromServer(0);
    }

    private void getAddressesFromServer(final int lastIndex) {
        // Once the end flag is stored, no request is sent; the else branch reuses the error text
        // view to show the add-address prompt.
        if (!getEndofList()) {
            Map<String, String> params = new HashMap<>();
            // Offset is page index times page size, so pages never overlap: index 0 covers items 0
            // to 29, index 1 covers 30 to 59.
            params.put("offset", String.valueOf(ADDRESS_COUNT * lastIndex));
            params.put("limit", String.valueOf(ADDRESS_COUNT));
            params.put("packageId",packageId);

            getApi.getAddresses(params).enqueue(new Callback<AddressDto>() {

                @Override
                public void onResponse(Call<AddressDto> call, Response<AddressDto> response) {
                    Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                    Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                    if (null != response && response.isSuccessful()) {
                        if (getApplicationContext() != null) {
                            // Resetting the flag after any successful page lets a later 401
                            // trigger a fresh token refresh.
                            tokenRefreshed = false;
                            linear_layout_loading.setVisibility(View.GONE);
                            progressBar_loadmore.setVisibility(View.GONE);
                            CopyOnWriteArrayList<AddressModel> addressesCache = (CopyOnWriteArrayList<AddressModel>) LocalCache.get("address-cache");
                            // Results are appended to the list under "address-cache", so it holds
                            // every page received since the cache was last cleared; a missing or
                            // empty list is replaced by a new one.
                            if (addressesCache != null && addressesCache.size() > 0) {
                                for (int i = 0; i < response.body().getData().getResults().size(); i++) {
                                    addressesCache.add(response.body().getData().getResults().get(i));

                                }

                            } else {
                                addressesCache = new CopyOnWriteArrayList<AddressModel>();
                                for (int i = 0; i < response.body().getData().getResults().size(); i++) {
                                    addressesCache.add(response.body().getData().getResults().get(i));

                                }
                            }

                            // Putting the list back is needed for the newly created one; the
                            // appended one is the same object already stored.
                            LocalCache.put("address-cache", addressesCache);
                            initView(addressesCache);
                            // A page with fewer than 30 results, such as 12, is treated as the
                            // last one, so the end flag blocks every later page request.
                            if (response.body().getData().getResults().size() < ADDRESS_COUNT) {

                                setEndOfList(true, "addressLastIndexEndOfList");


                            } else {
                                if (response.body().getData().getResults() != null && response.body().getData().getResults().size() > 0) {
                                    int curSize = response.body().getData().getResults().size();


                                    if (ADDRESS_COUNT > curSize) {

                                        setEndOfList(true, "addressLastIndexEndOfList");
                                        AddressActivity.this.setLastIndex(1);
                                        AddressActivity.this.loading = false;


                                    } else {
                                        // A full page: the next scroll asks for the page after it.
                                        LocalCache.put("addressLastIndex", lastIndex + 1);
                                        // Turning loading back on lets the scroll listener ask for
                                        // the page stored just above.
                                        AddressActivity.this.loading = true;
                                    }


                                } else {

                                    setEndOfList(false, "addressLastIndexEndOfList");
                                    AddressActivity.this.setLastIndex(1);
                                    AddressActivity.this.loading = true;


                                }


                            }
                        }
                    } else if (null != response && !response.isSuccessful()) {
                        // On 401 the stored tokens are refreshed, and refreshToken then requests
                        // the same page again. If no token list is stored, or that page is refused
                        // again, the user is only told to sign in again.
                        if (response.code() == 401) {
                            RegisterDetail registerDetail = Utils.getTokenList();
                            // tokenRefreshed is set before the refresh call, so a 401 on the
                            // retried page falls to the else branch instead of refreshing again.
                            if (registerDetail != null && !tokenRefreshed) {
                                tokenRefreshed = true;
                                refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken(), lastIndex);
                            }else{
                                Utils.showSnackBar(main_view,getApplicationContext(),getString(R.string.signin_again));
                            }

                        } else {
                            // Other error codes end the loading as a failure does.
                            onFailure(call, new IOException("status " + response.code()));
                        }
                    }
                }

                @Override
                public void onFailure(Call<AddressDto> call, Throwable t) {
                    // A failed request hides both progress views and shows the server-error text; a
                    // later scroll may ask for the page again.
                    Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                    if (getApplicationContext() != null) {
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                        progressBar_loadmore.setVisibility(View.GONE);
                        // Turning loading back on lets the scroll listener ask for the same stored
                        // page index again.
                        loading = true;
                    }
                }
            });
        } else {
            progressBar_loadmore.setVisibility(View.GONE);
            txt_server_error.setVisibility(View.VISIBLE);
            txt_server_error.setText(getString(R.string.add_address));
        }
    }


    private void refreshToken(String token, String refreshToken, final int lastIndex) {
        // The request body carries both stored tokens plus the device id from
        // Utils.getAdvertsimentId.
        RegisterDetail registerDetail = new RegisterDetail();

        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(token);

        registerDetail.setDevice_id(Utils.getAdvertsimentId());

        // On success the new token detail is saved under "token_list" first, and the same page is
        // requested afterwards. If the result flag is false, only the server message is shown and
        // nothing is retried; an error status ends the loading with the server error message.
        getApi.postRefreshToken(registerDetail).enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (null != response && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (getApplicationContext() != null) {
                            Utils.showSnackBar(main_view, getApplicationContext(), response.body().getMessage());
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            // The retry uses the same page index, and tokenRefreshed stays true
                            // until a page succeeds.
                            getAddressesFromServer(lastIndex);
                        }
                    } else {
                        if (getApplicationContext() != null) {
                            Utils.showSnackBar(main_view, getApplicationContext(), response.body().getMessage());
                        }

                    }
                } else if (null != response && !response.isSuccessful()) {
                    if (getApplicationContext() != null) {
                        Utils.showSnackBar(main_view, getApplicationContext(), getString(R.string.server_error));
                        // Only the progress views are hidden here; loading and tokenRefreshed keep
                        // their values.
                        linear_layout_loading.setVisibility(View.GONE);
                        progressBar_loadmore.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
                if (getApplicationContext() != null) {
                    // A network failure of the refresh call only shows the server-error snackbar.
                    Utils.showSnackBar(main_view, getApplicationContext(), getString(R.string.server_error));
                }
            }
        });
    }


    /**
     * Returns the stored next page index, or 1 when none is stored; after a full first page the
     * stored value is 1.
     */
    private int getLastIndex() {
        if (LocalCache.get("addressLastIndex") != null) {
            int lastIndex = ((int) LocalCache.get("addressLastIndex"));

            Log.v(TAG, "lastIndex= getLastIndex= acche is not null " + lastIndex);
            return lastIndex;
        } else {
            Log.v(TAG, "lastIndex= getLastIndex= acche is null " + 1 + "");
            return 1;
        }
    }

    /**
     * Adds to the stored index rather than replacing it: stored 3 plus 1 gives 4, and with nothing
     * stored 1 plus 1 gives 2.
     */
    private void setLastIndex(int index) {
        int lastIndex = getLastIndex() + index;
        LocalCache.put("addressLastIndex", lastIndex);
        Log.v(TAG, "lastIndex= setLastIndex=  " + lastIndex);
    }

    private void setEndOfList(boolean endOfList, String keyEndOfList) {
        Log.d(TAG, "set end of list: " + endOfList + " ");
        Log.d(TAG, "put endOfList in key: " + keyEndOfList + " ");
        // A null or empty key stores nothing, leaving any earlier flag in place.
        if ((Boolean.TRUE.equals(endOfList) || Boolean.FALSE.equals(endOfList)) && !TextUtils.isEmpty(keyEndOfList)) {
            LocalCache.put(keyEndOfList, endOfList);

        }
    }

    private boolean getEndofList() {


        // A missing flag counts as false, so after the cache is cleared requests are allowed
        // again; a stored value must be a Boolean for the cast.
        if (LocalCache.get("addressLastIndexEndOfList") != null) {
            return (boolean) LocalCache.get("addressLastIndexEndOfList");

        } else {
            return false;
        }
    }

    private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView,
                                         int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv_addresses.getLayoutManager();

            // Only downward scrolls can trigger loading; upward scrolls and layout passes with dy
            // of zero are ignored.
            if (dy > 0) //check for scroll down
            {
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisiblesItems = linearLayoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    // Triggers when the last visible item is within five of the end: 30 items, 8
                    // visible starting at position 17 gives 25, which meets 30 minus 5. A first
                    // position of -1 means nothing is laid out, so no request is made.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 5 && pastVisiblesItems >= 0) {

                        // A list shorter than one page never asks for more through scrolling.
                        if (totalItemCount >= ADDRESS_COUNT) {
                            //total number of item in one request api

                            progressBar_loadmore.setVisibility(View.VISIBLE);
                            // loading is cleared before the request so further scroll events
                            // during it do not start a second one.
                            loading = false;
                            lastIndex = getLastIndex();
                            Log.v("lastIndex= ", "onScrolled " + lastIndex);
                            getAddressesFromServer(lastIndex);

                        }

                    }
                }
            }
        }
    };

    /**
     * Called after every page. The first builds the layout manager and adapter over the list; later
     * ones hand the full accumulated list to that adapter. It shows the add-address prompt when that
     * list is empty.
     */
    private void initView(CopyOnWriteArrayList<AddressModel> addresses) {
        progressBar_loadmore.setVisibility(View.GONE);

        linear_layout_loading.setVisibility(View.GONE);
        progressBar_loadmore.setVisibility(View.GONE);
        txt_server_error.setVisibility(View.GONE);
        // The recycler view is looked up again here, so it is set even if initView runs before
        // anything else assigns it.
        rv_addresses = (RecyclerView) findViewById(R.id.rv_addresses);
        // Because addresses holds every page received so far, the adapter is emptied with
        // removeAll and given the whole list, not only the newest page.
        if (mAdapter != null) {
            mAdapter.removeAll();
            mAdapter.addNewAddresses(addresses);
            mAdapter.notifyDataSetChanged();
        } else {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);

            rv_addresses.setLayoutManager(linearLayoutManager);

            rv_addresses.setItemAnimator(new DefaultItemAnimator());
            // The scroll listener is added only with the first adapter, so repeated pages do not
            // register it more than once.
            rv_addresses.addOnScrollListener(mRecyclerViewOnScrollListener);

            mAdapter = new AddressAdapter(addresses, getApplicationContext(), getApi, txt_server_error, AddressActivity.this);
            rv_addresses.setAdapter(mAdapter);
        }




        // An empty first page shows the add-address prompt in the error text view that was hidden
        // above.
        if (addresses.size() == 0) {
            txt_server_error.setVisibility(View.VISIBLE);
            txt_server_error.setText(getString(R.string.add_address));
        }


    }





    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Handles the up arrow configured in onCreate by closing this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab_add:

                // The add screen opens only after cities are loaded, from the callback in
                // getCitiesFromServer.
                getCitiesFromServer();

            default:
        }
    }

    private void getCitiesFromServer() {
        // The dialog cannot be cancelled by the user, so each callback path must dismiss it.
        final ProgressDialog mProgressDialog = new ProgressDialog(this);

        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        getApi.getCities().enqueue(new Callback<CityModelDto>() {
            @Override
            public void onResponse(Call<CityModelDto> call, Response<CityModelDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                if (null != response && response.isSuccessful()) {
                    if (getApplicationContext() != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // The city list is saved as JSON under "cities_list" before the add screen
                        // starts.
                        SharePrefUtility.SaveConfig("cities_list", new Gson().toJson(response.body().getData()));

                        Intent intent=new Intent(AddressActivity.this,AddAdressesActivity.class);

                        // The result comes back to onActivityResult with Config.ADD_ADDRESSES as
                        // request code.
                        startActivityForResult(intent,Config.ADD_ADDRESSES);



                    }
                } else if (mProgressDialog.isShowing()) {
                    // the dialog is not cancelable, so close it on an unsuccessful response too
                    mProgressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<CityModelDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                // A failed city request only closes the dialog; the add screen is not opened.
                if (getApplicationContext() != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Any result for this request code, whatever resultCode is, reloads the list.
            case Config.ADD_ADDRESSES:

                // Clearing the list and end flag makes the reload from page 0 replace the shown
                // addresses instead of appending to them.
                LocalCache.remove("address-cache");

                LocalCache.remove("addressLastIndexEndOfList");
                getAddressesFromServer(0);


                break;
        }
    }
}
