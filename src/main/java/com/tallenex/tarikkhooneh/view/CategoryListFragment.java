/*
 * Shows the packages of one category as a vertical list. newInstance stores the category id in the
 * arguments, and onCreateView reads it back. onCreateView then fills the list from LocalCache
 * under PACKAGES_CACHE plus that id, or asks GetApi for up to 100 items starting at offset 0. A
 * successful reply fills the RecyclerView and is cached. A 401 leads to refreshToken, which saves
 * the new token set and repeats the request; other failures hide the loading panel and show the
 * error text.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.PackageDto;
import com.tallenex.tarikkhooneh.model.PackageModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.PackageListAdapter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Use the {@link CategoryListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CategoryListFragment extends Fragment {
    public static final String FRAGMENT_NAME = CategoryListFragment.class.getName();
    private static final String TAG = CategoryListFragment.class.getSimpleName();
    /**
     * Prefix of the cache key, with the category id appended to it, so category 7 is stored under
     * packagesList-cache7.
     */
    public static final String PACKAGES_CACHE = "packagesList-cache";
    /**
     * Category id taken from the "cat" argument; it stays 0 when the argument is absent, so that
     * fragment uses packagesList-cache0 and requests category 0.
     */
    private int catId;
    private RelativeLayout main_view;
    private GetApi getApi;
    private LinearLayout linear_layout_loading;
    /**
     * Root view inflated in onCreateView; initView finds the RecyclerView in it, and the callbacks
     * pass it to Utils.showSnackBar.
     */
    private View view;
    private TextView txt_server_error;


    public CategoryListFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // Skipped when no view was ever inflated for this instance.
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the support Fragment's private mChildFragmentManager field by reflection after
        // detaching. If the field is not present in the library in use, the exception is only
        // printed and detaching still completes.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_category_list, container, false);
        // The application object must be a Tarikkhooneh, and the fragment must be attached so that
        // getActivity() is non-null.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        // getArguments() is non-null only when arguments were set, as newInstance does; with the
        // bare constructor this call has no bundle to read.
        if (getArguments().containsKey("cat")) {
            catId = getArguments().getInt("cat");
        }
        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);

        // Unchecked cast: the entry under this key is assumed to be the PackageModel list that
        // getProductsFromServer stores.
        List<PackageModel> list = (List<PackageModel>) LocalCache.get(PACKAGES_CACHE + catId);

        // A missing list and an empty list both count as a miss and trigger a network request.
        if (list != null && list.size() > 0) {
            initView(list);
            linear_layout_loading.setVisibility(View.GONE);
        } else {
            getProductsFromServer(catId);
        }
        return view;
    }

    /**
     * Stores the category id under "cat", the same key onCreateView reads.
     */
    public static CategoryListFragment newInstance(int cat) {
        Bundle bundle = new Bundle();
        bundle.putInt("cat", cat);
        CategoryListFragment fragment = new CategoryListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void getProductsFromServer(int catId) {
        // Query parameters are the category, offset 0 and limit 100, so only the first 100 items
        // of a category are requested here.
        Map<String, Integer> map = new HashMap<>();
        map.put("cat", catId);
        map.put("offset", 0);
        map.put("limit", 100);

        getApi.getCateroryListItems(map).enqueue(new Callback<PackageDto>() {
            @Override
            public void onResponse(Call<PackageDto> call, Response<PackageDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    // A successful HTTP reply with null results is handled as a refusal: the error
                    // text is shown, and the body's detail message appears in a snackbar.
                    if (response.body().getData().getResults() != null) {
                        // The reply can arrive after the fragment has left its activity; in that
                        // case nothing is shown and nothing is cached.
                        if (isAdded()) {
                            initView(response.body().getData().getResults());
                            LocalCache.put(PACKAGES_CACHE + catId, response.body().getData().getResults());
                            linear_layout_loading.setVisibility(View.GONE);
                        }
                    } else {
                        if (isAdded()) {
                            linear_layout_loading.setVisibility(View.GONE);
                            txt_server_error.setVisibility(View.VISIBLE);
                            Utils.showSnackBar(view, getContext(), response.body().getDetail());
                        }
                    }
                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded()) {
                        // With a stored token set, refreshToken is called and repeats this request
                        // if the refresh succeeds. With none, only a sign-in-again snackbar
                        // appears and the loading panel stays visible.
                        if (response.code() == 401) {
                            RegisterDetail registerDetail = Utils.getTokenList();
                            if (registerDetail != null) {
                                refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken(), catId);
                            } else {
                                Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                            }

                        } else {
                            linear_layout_loading.setVisibility(View.GONE);
                            txt_server_error.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<PackageDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Sends the current token, refresh token and device id to postRefreshToken. An accepted
     * refresh shows the server message, saves the new details as JSON under "token_list" and sends
     * the category request again. A refused refresh shows the message only; an HTTP error shows
     * the error text; a network failure shows a server-error snackbar.
     */
    private void refreshToken(String token, String refereshToken, int catId) {
        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refereshToken);
        registerDetail.setToken(token);
        registerDetail.setDevice_id(Utils.getAdvertsimentId());
        getApi.postRefreshToken(registerDetail).enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            getProductsFromServer(catId);
                        }
                    } else {
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                        }
                    }

                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }



    /**
     * Builds a new layout manager and adapter on every call, so a second call replaces the list
     * instead of appending to it.
     */
    private void initView(List<PackageModel> list) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_products);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        PackageListAdapter packageListAdapter = new PackageListAdapter(list, getContext());
        recyclerView.setAdapter(packageListAdapter);
    }

}
