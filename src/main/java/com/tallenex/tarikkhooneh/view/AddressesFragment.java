/*
 * Shows the addresses returned by the server as a paged list that loads 30 items at a time as the
 * user scrolls, and opens the add-address screen after fetching the city list. Pages are requested
 * by page index, and LocalCache holds the pages so far under ADDRESS_CACHE, together with the next
 * page index and an end-of-list flag. initView then shows the whole accumulated list. The scroll
 * listener clears loading before it asks for a page, and the callbacks set it again, so scrolls in
 * between send no request. A 401 answer triggers one token refresh, followed by a retry of the
 * same page.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.AddressDto;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.CityModelDto;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.AddressAdapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressesFragment extends Fragment {

    private static final String TAG = "AddressesFragment" ;
    public static final String ADDRESS_CACHE = "address-cache" ;
    private View view;
    /**
     * Page size. Each request asks for this many items, and the offset sent is this value times
     * the page index, so page 2 starts at item 60. A result shorter than this marks the end of the
     * list. Scroll loading starts only once the list holds at least this many items.
     */
    private int ADDRESS_COUNT = 30;
    /**
     * Page index last read from the "addressLastIndex" cache entry by the scroll listener and
     * passed to getAddressesFromServer.
     */
    private int lastIndex = 0;
    /**
     * True when the scroll listener may request another page. It is cleared before a scroll
     * request and set again by a full page or a failure, so a short last page leaves it as it was.
     */
    private boolean loading = true;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh
    private GetApi getApi;
    private RecyclerView rv_addresses;
    private LinearLayout progressBar_loadmore ;
    private RelativeLayout main_view ;
    private TextView txt_server_error ;
    private LinearLayout linear_layout_loading;
    /**
     * Kept across pages so initView can refill the adapter already shown instead of creating a new
     * one.
     */
    private AddressAdapter mAdapter ;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // The root view is null when onCreateView never ran. When set, it is passed to
        // ViewUtils.releaseResourse before the framework tears the view down.
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the private mChildFragmentManager field of the support Fragment by reflection. If
        // the field is absent or inaccessible, the exception is only printed and detaching goes on
        // normally.
        try {
            Field childFragmentManager = Fragment.class
                    .getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_address, container, false);

        // The Retrofit API comes from the application object, so the app's application class must
        // be Tarikkhooneh or the cast fails.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();

        FloatingActionButton fab_add = (FloatingActionButton) view.findViewById(R.id.fab_add);
        fab_add.setImageDrawable(new IconDrawable(getContext(), MaterialIcons.md_add).colorRes(R.color.white).actionBarSize());
        fab_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The city list is fetched first; navigation to the add-address screen happens
                // only after it arrives.
                getCitiesFromServer();
            }
        });

        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading) ;
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error) ;
        CopyOnWriteArrayList<AddressModel> addressModelArrayList = (CopyOnWriteArrayList<AddressModel>) LocalCache.get(ADDRESS_CACHE) ;
        progressBar_loadmore = (LinearLayout) view.findViewById(R.id.progressBar_loadmore);
        // Clears the accumulated list and the end-of-list flag, so each new view starts again from
        // page 0 with a fresh list. The "addressLastIndex" entry is not removed here; a full page
        // 0 overwrites it.
        LocalCache.remove(ADDRESS_CACHE);
        LocalCache.remove("addressLastIndexEndOfList");
        getAddressesFromServer(0) ;
        return view;
    }

    private void getCitiesFromServer() {
        // A non-cancelable indeterminate dialog covers the screen until the city request answers.
        // Each callback dismisses it only while the fragment is still added.
        final ProgressDialog mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        Call<CityModelDto> getCitiesCall = getApi.getCities();
        getCitiesCall.enqueue(new Callback<CityModelDto>() {
            @Override
            public void onResponse(Call<CityModelDto> call, Response<CityModelDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // The cities are stored as JSON under "cities_list" in preferences before
                        // switching to the add-address layout. The cast means the host activity
                        // must be a HomeActivity.
                        SharePrefUtility.SaveConfig("cities_list", new Gson().toJson(response.body().getData()));
                        ((HomeActivity) getActivity()).navigate(R.layout.fragment_add_address, null , "");
                    }
                } else if (isAdded() && getActivity() != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<CityModelDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Loads the next page when the user scrolls down close to the end of the list.
     */
    private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView , dx , dy);

            LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv_addresses.getLayoutManager();

            if (dy > 0) //check for scroll down
            {
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    if (totalItemCount >= ADDRESS_COUNT) {

                        // Example: with 30 items, 8 children laid out and the first visible at
                        // position 21, 8 + 21 = 29 ≥ 28, so the next page is requested. The
                        // pastVisiblesItems check skips the case where no position is found (-1).
                        if (visibleItemCount + pastVisiblesItems >= totalItemCount - 2 && pastVisiblesItems >= 0) {
                            progressBar_loadmore.setVisibility(View.VISIBLE);
                            // Clearing loading before the request keeps further scroll events from
                            // sending the same page again while this one is pending.
                            loading = false;
                            // getLastIndex falls back to 1 when nothing is stored, which is the
                            // page after page 0.
                            lastIndex = getLastIndex();
                            Log.v("lastIndex= " , "onScrolled "+lastIndex);
                            getAddressesFromServer(lastIndex);
                        }

                    }
                }
            }
        }
    };

    /**
     * offset is a page index, not an item offset. Results are appended to the cached list and
     * shown; the next page index and the end-of-list flag are updated from the page size.
     */
    private void getAddressesFromServer(final int offset) {
        // Once a short page has set the end-of-list flag, no request is made and the add-address
        // hint is shown instead.
        if(!getEndofList()) {
            Map<String, String> getAddressMap = new HashMap<>();
            // Example: page index 2 sends offset 60 with limit 30.
            getAddressMap.put("offset", String.valueOf(ADDRESS_COUNT * offset));
            getAddressMap.put("limit", String.valueOf(ADDRESS_COUNT));
            getAddressMap.put("packageId", "");
            final Call<AddressDto> getAddressCall = getApi.getAddresses(getAddressMap);
            getAddressCall.enqueue(new Callback<AddressDto>() {
                @Override
                public void onResponse(Call<AddressDto> call, Response<AddressDto> response) {
                    Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                    Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                    if (response != null && response.isSuccessful()) {
                        if (isAdded() && getActivity() != null) {
                            // A successful page resets tokenRefreshed, so a later 401 may again be
                            // answered by one refresh.
                            tokenRefreshed = false;
                            linear_layout_loading.setVisibility(View.GONE);
                            progressBar_loadmore.setVisibility(View.GONE);

                            // New results are appended to the list cached by earlier pages. When
                            // no list, or an empty one, is cached, a new list is started, so page
                            // 0 after onCreateView builds a fresh list.
                            CopyOnWriteArrayList<AddressModel> addressModelArrayList = (CopyOnWriteArrayList<AddressModel>) LocalCache.get(ADDRESS_CACHE);
                            if (addressModelArrayList != null && addressModelArrayList.size() > 0) {
                                for (int i = 0; i < response.body().getData().getResults().size(); i++) {
                                    addressModelArrayList.add(response.body().getData().getResults().get(i));
                                }
                            } else {
                                addressModelArrayList = new CopyOnWriteArrayList<AddressModel>();
                                for (int i = 0; i < response.body().getData().getResults().size(); i++) {
                                    addressModelArrayList.add(response.body().getData().getResults().get(i));
                                }
                            }
                            LocalCache.put(ADDRESS_CACHE , addressModelArrayList);

                            // Shows the whole accumulated list, in the same adapter after the first page.
                            initView(addressModelArrayList);

                            // A page shorter than 30 items is the last one, and its flag stops
                            // every later request. Example: 12 results set the flag, and the
                            // scroll listener never asks again.
                            if (response.body().getData().getResults().size() < ADDRESS_COUNT) {
                                setEndOfList(true, "addressLastIndexEndOfList");
                            } else {
                                if(response.body().getData().getResults() != null && response.body().getData().getResults().size() > 0) {
                                    int mSize = response.body().getData().getResults().size();
                                    if (ADDRESS_COUNT > mSize) {
                                        setEndOfList(true , "addressLastIndexEndOfList");
                                        setLastIndex(1);
                                        loading = false ;
                                    } else {
                                        // A full page: the next scroll asks for the page after it.
                                        LocalCache.put("addressLastIndex", offset + 1);
                                        // Example: page 0 returning 30 items stores 1, so the next
                                        // scroll sends offset 30.
                                        loading = true ;
                                    }
                                } else {
                                    setEndOfList(false , "addressLastIndexEndOfList");
                                    setLastIndex(1);
                                    loading = true ;
                                }
                            }
                        }
                    }  else {
                        if (response != null && !response.isSuccessful()) {
                            if (isAdded() && getActivity() != null) {
                                // On 401 the stored tokens are refreshed and the same page is
                                // requested again. With no stored tokens the user is asked to sign
                                // in again. Other error codes end the loading as a failure does.
                                if (response.code() == 401) {
                                    RegisterDetail registerDetail = Utils.getTokenList();
                                    // tokenRefreshed allows a single refresh until a page
                                    // succeeds. A second 401 in that time shows the sign-in
                                    // message instead of refreshing again.
                                    if (registerDetail != null && !tokenRefreshed) {
                                        tokenRefreshed = true;
                                        refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken(), offset);
                                    } else {
                                        Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                                    }
                                } else {
                                    // Routing other codes through onFailure reuses its view
                                    // updates; the IOException only carries the status code into
                                    // the log line.
                                    onFailure(call, new IOException("status " + response.code()));
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<AddressDto> call, Throwable t) {
                    Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                    // A network failure hides the loading views and shows the error text; no retry
                    // is made, but a later scroll may ask for the page again.
                    if (isAdded() && getActivity() != null) {
                        linear_layout_loading.setVisibility(View.GONE);
                        progressBar_loadmore.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                        loading = true ;
                    }
                }
            });
        } else {
            // Reached once the end-of-list flag is set. The error text view is reused for the
            // add-address hint.
            progressBar_loadmore.setVisibility(View.GONE);
            txt_server_error.setVisibility(View.VISIBLE);
            txt_server_error.setText(getString(R.string.add_address));
        }
    }

    /**
     * Sends the current token, the refresh token and the device id from Utils.getAdvertsimentId to
     * the refresh endpoint. offset is carried through so the same page can be requested after a
     * successful refresh.
     */
    private void refreshToken(String token , String refreshToken , final int offset) {

        RegisterDetail registerDetail = new RegisterDetail() ;
        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(token);
        registerDetail.setDevice_id(Utils.getAdvertsimentId());

        Call<RegisterDto> postRequest = getApi.postRefreshToken(registerDetail);
        postRequest.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    // A successful HTTP answer can still report failure in its body. In that case
                    // the server's message is shown and the page is not retried.
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            // The new token details replace the "token_list" preference as JSON
                            // before the page is requested again.
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));

                            getAddressesFromServer(offset);
                        }
                    } else {
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(main_view, getContext(), response.body().getMessage());
                        }
                    }
                } else {
                    // A failed HTTP answer here, or a network failure, shows the generic server
                    // error. In neither case is the page requested again, and loading is left
                    // unchanged.
                    if (response != null && !response.isSuccessful() && isAdded() && getActivity() != null) {
                        Utils.showSnackBar(main_view, getContext(), getString(R.string.server_error));
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    Utils.showSnackBar(main_view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }

    /**
     * Adds the argument to the stored page index, starting from 1 when none is stored. Example:
     * with nothing stored, an argument of 1 stores 2.
     */
    private void setLastIndex(int lastIndex) {
        int mLastIndex = getLastIndex();
        mLastIndex = mLastIndex + lastIndex;
        LocalCache.put("addressLastIndex", mLastIndex);
        Log.v(TAG ,"lastIndex= "+ "setLastIndex=  "+mLastIndex);
    }

    /**
     * Returns the stored next page index, or 1 when the cache has none.
     */
    private int getLastIndex() {
        int lastIndex = 1 ;
        if (null != LocalCache.get("addressLastIndex")) {
            lastIndex = (Integer) LocalCache.get("addressLastIndex");
            Log.v(TAG, "lastIndex= " + "getLastIndex= " + "acche is not null " + lastIndex);
        } else {
            Log.v(TAG , "lastIndex= "+ "getLastIndex= "+ "acche is null "+lastIndex +"");
        }
        return lastIndex;
    }

    /**
     * The two Boolean checks together accept either value, so the flag is stored whenever key is
     * non-empty. A null or empty key stores nothing.
     */
    private void setEndOfList(boolean endOfList, String key) {
        Log.d(TAG, "set end of list: " + endOfList + " ");
        Log.d(TAG, "put endOfList in key: " + key + " ");
        if (Boolean.TRUE.equals(endOfList) || Boolean.FALSE.equals(endOfList)) {
            if (!TextUtils.isEmpty(key)) {
                LocalCache.put(key, endOfList);
            }
        }
    }

    /**
     * Reads the end-of-list flag; an absent entry counts as more pages remaining.
     */
    private boolean getEndofList() {
        boolean endOfList = false;
        if(null != LocalCache.get("addressLastIndexEndOfList")) {
            endOfList = (Boolean) LocalCache.get("addressLastIndexEndOfList") ;
        }
        return endOfList;
    }

    /**
     * Shows the accumulated list. It refills the adapter already attached, or on first use sets up
     * the RecyclerView with a vertical layout, an animator, the scroll listener and a new adapter.
     */
    private void initView(CopyOnWriteArrayList<AddressModel> addressModelArrayList) {

        progressBar_loadmore.setVisibility(View.GONE);

        rv_addresses = (RecyclerView) view.findViewById(R.id.rv_addresses);
        // A further page goes into the shown adapter, so the list keeps its place.
        if (mAdapter != null && rv_addresses.getAdapter() == mAdapter) {
            // Clearing and then adding the whole accumulated list rebinds every row on each page,
            // not only the new ones.
            mAdapter.removeAll();
            mAdapter.addNewAddresses(addressModelArrayList);
            mAdapter.notifyDataSetChanged();
        } else {
            LinearLayoutManager mgr = new LinearLayoutManager(getContext() , LinearLayoutManager.VERTICAL , false) ;
            rv_addresses.setLayoutManager(mgr);
            rv_addresses.setItemAnimator(new DefaultItemAnimator());

            // The listener is added only in this branch, so refilling on later pages does not
            // register it twice.
            rv_addresses.addOnScrollListener(mRecyclerViewOnScrollListener);

            // The adapter also receives the API, the error text view and the activity; the cast
            // requires an AppCompatActivity host.
            mAdapter = new AddressAdapter(addressModelArrayList, getContext() , getApi , txt_server_error , (AppCompatActivity) getActivity());
            rv_addresses.setAdapter(mAdapter);
        }

        // An empty result with nothing accumulated shows the add-address hint in place of the
        // list.
        if (addressModelArrayList.size() == 0) {
            txt_server_error.setVisibility(View.VISIBLE);
            txt_server_error.setText(getString(R.string.add_address));
        }
    }
}
