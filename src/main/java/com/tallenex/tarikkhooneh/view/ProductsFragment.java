/*
 * Shows a vertical list of products, taken from an in-memory cache when one is present and
 * otherwise fetched from the server. onCreateView binds the views and picks the source.
 * getProductsFromServer handles the fetch result and, on an HTTP 401, hands over to refreshToken,
 * which stores the new token and calls getProductsFromServer again. initView builds the
 * RecyclerView from whichever list arrives. Every network callback checks isAdded before touching
 * views or resources, because it can arrive after the fragment has left its activity.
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
import com.tallenex.tarikkhooneh.model.ProductParent;
import com.tallenex.tarikkhooneh.model.ProductsDto;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.ProductListAdapter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductsFragment extends Fragment {

    /**
     * Key for the product list in LocalCache. onCreateView reads it and a successful fetch writes
     * it, so a recreated fragment skips the network while the cache holds a non-empty list.
     */
    public static final String PRODUCTS_CACHE = "product-cache";
    private static final String TAG = "ProductsFragment";
    /**
     * Root view inflated in onCreateView; initView looks up the RecyclerView in it and every snack
     * bar is anchored to it.
     */
    private View view;
    private RelativeLayout main_view;
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;
    /**
     * Set in onCreateView, so both network methods depend on the view having been created first.
     */
    private GetApi getApi;

    public ProductsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDestroyView() {
        // Releases the inflated hierarchy through ViewUtils before the framework tears the view
        // down; the null check covers a destroy without a prior inflate.
        if (view != null)
            ViewUtils.releaseResourse(view);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Sets the support Fragment's private mChildFragmentManager to null by reflection; if the
        // field is missing or inaccessible, the exception is only printed and detach still
        // completes.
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
        view = inflater.inflate(R.layout.fragment_products, container, false);
        // The application context must be a Tarikkhooneh instance, or this cast throws
        // ClassCastException.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout)view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);

        // Unchecked cast of whatever is stored under the key; a missing entry and an empty list
        // both lead to a server fetch, so the loader stays visible until that fetch answers.
        List<ProductParent> lst_products = (List<ProductParent>) LocalCache.get(PRODUCTS_CACHE);
        if (lst_products != null && lst_products.size() > 0) {
            initView(lst_products);
            linear_layout_loading.setVisibility(View.GONE);
        } else {
            getProductsFromServer();

        }

        return view;
    }

    private void getProductsFromServer() {
        // Asks for the first page only: offset 0 with at most 100 items, so a product beyond the
        // 100th is never requested here.
        Map<String, Integer> params = new HashMap<>();
        params.put("offset", 0);
        params.put("limit", 100);

        getApi.getProducts(params)
                .enqueue(new Callback<ProductsDto>() {
                             @Override
                             public void onResponse(Call<ProductsDto> call, Response<ProductsDto> response) {
                                 Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                                 Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " " + "message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                                 // Success means an HTTP 2xx code; a 2xx reply whose results list
                                 // is null is handled as a server-side error and shows the body's
                                 // detail message.
                                 if (response != null && response.isSuccessful()) {
                                     if (response.body().getData().getResults() != null) {
                                         if (isAdded()) {
                                             initView(response.body().getData().getResults());
                                             // The same list is kept twice: in LocalCache for this
                                             // process, and as JSON in shared preferences under
                                             // "product_list".
                                             LocalCache.put(PRODUCTS_CACHE, response.body().getData().getResults());
                                             SharePrefUtility.SaveConfig("product_list", new Gson().toJson(response.body().getData().getResults()));
                                             linear_layout_loading.setVisibility(View.GONE);
                                         }
                                     } else {
                                         if (isAdded()) {
                                             linear_layout_loading.setVisibility(View.GONE);
                                             txt_server_error.setVisibility(View.VISIBLE);
                                             Utils.showSnackBar(view, getContext(), response.body().getDetail());
                                         }
                                     }
                                 } else {
                                     if (response != null && !response.isSuccessful()) {
                                         if (isAdded()) {
                                             // A 401 keeps the loader showing and attempts a token
                                             // refresh. With no stored token pair, the user is
                                             // only asked by snack bar to sign in again.
                                             if (response.code() == 401) {
                                                 // Token expired: try to refresh it and reload the products
                                                 RegisterDetail tokenList = Utils.getTokenList();
                                                 if (tokenList != null) {
                                                     refreshToken(tokenList.getToken(), tokenList.getRefreshToken());
                                                 } else {
                                                     Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                                                 }
                                             } else {
                                                 // Any other non-2xx code ends loading and shows the
                                                 // static server-error text.
                                                 linear_layout_loading.setVisibility(View.GONE);
                                                 txt_server_error.setVisibility(View.VISIBLE);
                                             }
                                         }
                                     }
                                 }
                             }

                             @Override
                             public void onFailure(Call<ProductsDto> call, Throwable t) {
                                 Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());

                                 // Network or parsing failure: the same error state as a non-401
                                 // HTTP error, with no snack bar.
                                 if (isAdded()) {
                                     linear_layout_loading.setVisibility(View.GONE);
                                     txt_server_error.setVisibility(View.VISIBLE);
                                 }
                             }
                         }

                );
    }

    private void refreshToken(String token, String refreshToken) {
        // Request body for the refresh: the current token, the refresh token and the advertising
        // id as device id.
        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(token);
        registerDetail.setDevice_id(Utils.getAdvertsimentId());
        getApi.postRefreshToken(registerDetail)
                .enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " " + "message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                // Only a 2xx reply is acted on; a non-2xx reply to the refresh is logged and
                // otherwise ignored.
                if (response != null && response.isSuccessful()) {
                    // The body's own result flag decides success; with false, only the server's
                    // message is shown.
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            // Stores the new token detail as JSON under "token_list" before
                            // retrying, so the retry reads the new token. A retry that again gets
                            // 401 enters this refresh once more.
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            getProductsFromServer();
                        }

                    } else {
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                        }

                    }
                }

            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());

                // A transport failure on the refresh shows a generic server error; the products
                // are not requested again.
                if (isAdded() && getActivity() != null) {
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }

            }
        });
    }

    /**
     * Called once from the cache path or once per successful fetch; each call installs a new
     * layout manager, animator and adapter, replacing any earlier list.
     */
    private void initView(List<ProductParent> listProducts) {
        ///region | recycler view initializition |

        RecyclerView rv_products = (RecyclerView) view.findViewById(R.id.rv_products);
        rv_products.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rv_products.setItemAnimator(new DefaultItemAnimator());
        ProductListAdapter adapter = new ProductListAdapter(listProducts, getContext());
        rv_products.setAdapter(adapter);
        ///endregion |recycler view initializition


    }


}
