/*
 * Shows a list of packages in a vertical RecyclerView, taking it from LocalCache under
 * PACKAGES_CACHE when a non-empty list is stored there, otherwise requesting it from the server. A
 * successful request shows the results and stores them under the same key, so a later onCreateView
 * can skip the network. A 401 answer starts one token refresh; an accepted refresh saves the
 * returned detail and repeats the package request. Each network callback checks isAdded before
 * touching the view fields, because answers can arrive after the fragment has left its activity.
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

public class DiscountsFragment extends Fragment {

    private GetApi getApi;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh
    private RelativeLayout main_view;
    private static final String TAG = DiscountsFragment.class.getSimpleName();
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;
    private View view;
    /**
     * Key used both to read the list in onCreateView and to store it after a successful server
     * response.
     */
    public static final String PACKAGES_CACHE = "packages-cache";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // view is only assigned in onCreateView, so it is null-checked before its resources are
        // released.
        if(view!=null)
            ViewUtils.releaseResourse(view);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Clears the support Fragment's private child fragment manager by reflection after
            // detaching, so the instance does not keep a child manager from the detached activity;
            // if the field is absent or inaccessible, the exception is only printed and detaching
            // goes on.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_products, container, false);
        // The cast requires the application object to be Tarikkhooneh; getApi must be set here
        // before getProductsFromServer runs.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();

        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        // Unchecked cast from the cache; an empty cached list is handled like a missing one, so it
        // still leads to a server request.
        List<PackageModel> packageList = (List<PackageModel>) LocalCache.get(PACKAGES_CACHE);
        if (packageList != null && packageList.size()>0) {
            initView(packageList);
            // Cached data is shown at once, so the loading indicator is hidden without any network
            // call.
            linear_layout_loading.setVisibility(View.GONE);
        } else {
            // Get Products
            getProductsFromServer();
        }


        return view;
    }

    private void getProductsFromServer() {
        /**
         *  Server side logic for products/services
         */
        Map<String, Integer> params = new HashMap<String, Integer>();
        // Only the first page is requested: offset 0 with a limit of 50, and no further pages are
        // fetched.
        params.put("offset", 0);
        params.put("limit", 50);

        Call<PackageDto> call = getApi.getPackages(params);
        call.enqueue(new Callback<PackageDto>() {
            @Override
            public void onResponse(Call<PackageDto> call, final Response<PackageDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    // A successful status with null results is treated as a server error, showing
                    // the error text and the body's detail message.
                    if (response.body().getData().getResults() != null) {
                        // The callback can run after the fragment is detached; without this check
                        // the view fields and getContext would belong to a gone screen.
                        if (isAdded()) {
                            initView(response.body().getData().getResults());
                            // Stored after the list is shown, so the next onCreateView finds it
                            // and skips the request.
                            LocalCache.put(PACKAGES_CACHE, response.body().getData().getResults());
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
                        // Only 401 leads to a token refresh; any other failing status ends loading
                        // and shows the error text.
                        if (response.code() == 401) {
                            RegisterDetail registerDetail = Utils.getTokenList();
                            if (registerDetail != null && !tokenRefreshed) {
                                // Set before the refresh starts, so the retried request cannot
                                // refresh again: first 401, refresh, retry, second 401, then the
                                // sign-in-again message.
                                tokenRefreshed = true;
                                refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken());
                            } else {
                                // With no stored tokens, or after one refresh, nothing is retried; the loading indicator
                                // stays and the user is asked to sign in again.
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
     * Sends the current token, refresh token and device id. On an accepted result it saves the
     * returned detail and reloads the products; a rejected result only shows the server message,
     * and an error status ends the loading with the error text.
     */
    private void refreshToken(String token, String refreshToken) {


        // Builds the refresh request from the stored token pair plus this device's id.
        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(token);
        registerDetail.setDevice_id(Utils.getDeviceId(getContext()));
        Call<RegisterDto> call = getApi.postRefreshToken(registerDetail);
        call.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, final Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            Gson gson = new Gson();
                            String json = gson.toJson(response.body().getDetail());
                            // The returned detail is saved as JSON under the "token_list" key
                            // before the package request is repeated.
                            SharePrefUtility.SaveConfig("token_list", json);
                            // Repeats the package request; because tokenRefreshed is already true,
                            // another 401 ends in the sign-in message rather than a loop.
                            getProductsFromServer();
                        }
                    } else {
                        // A rejected refresh only shows the server message; the loading indicator
                        // stays visible and nothing is retried.
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                        }
                    }
                } else if (response != null && !response.isSuccessful()) {
                    // An error status from the refresh endpoint ends loading and shows the error
                    // text, like a failed package request.
                    if (isAdded()) {
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                }

            }


            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                // A network failure of the refresh only shows the generic server error; the
                // loading indicator is left as it is.
                if (isAdded() && getActivity() != null) {
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }

    private void initView(List<PackageModel> packageList) {
        // Used by both the cache path and the server success path; each call sets a new layout
        // manager, animator and adapter on the same RecyclerView, replacing any list shown before.
        RecyclerView rv_products = (RecyclerView) view.findViewById(R.id.rv_products);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        //set layout
        rv_products.setLayoutManager(layoutManager);
        rv_products.setItemAnimator(new DefaultItemAnimator());
        //set adapter
        PackageListAdapter mAdapter = new PackageListAdapter(packageList, getContext());
        rv_products.setAdapter(mAdapter);
    }


}
