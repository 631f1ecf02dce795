/*
 * Shows product categories in a two-column grid and opens a CategoryListFragment for a chosen
 * category inside a child container. onCreateView shows the list cached in LocalCache under
 * PACKAGES_CACHE, or fetches it from the server and caches the result. It then opens the category
 * named by the catId argument or, failing that, the last one clicked. A 401 reply triggers a token
 * refresh that stores the new tokens and repeats the fetch. Destroying the view also sends the
 * host activity back unless its state is saved.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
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
import com.tallenex.tarikkhooneh.callback.CategoryCallBack;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.CategoryDto;
import com.tallenex.tarikkhooneh.model.CategoryModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.CategoryAdapter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryContainerFragment extends Fragment implements CategoryCallBack {

    private static final String TAG = CategoryContainerFragment.class.getSimpleName();
    private View view;
    private GetApi getApi;
    private LinearLayout linear_layout_loading;
    private RelativeLayout main_view;
    private TextView txt_server_error;
    /**
     * Category id from the arguments, as text; empty means none was requested.
     */
    private String catId = "";

    /**
     * LocalCache key for the fetched category list, so later views skip the network call.
     */
    public static final String PACKAGES_CACHE = "packages-cache";
    public static final String FRAGMENT_NAME = CategoryContainerFragment.class.getName();

    /**
     * @return a new instance of {@link CategoryContainerFragment}
     */

    public static CategoryContainerFragment newInstance(String catId) {
        Bundle arguments = new Bundle();
        arguments.putString("catId", catId);
        CategoryContainerFragment fragment = new CategoryContainerFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The category to open once the view is made; it goes into the arguments that onCreateView
     * reads.
     */
    public void setCatId(String catId) {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putString("catId", catId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // Frees resources held by the inflated view tree through ViewUtils.
        super.onDestroyView();
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        // Destroying this view also triggers back navigation in the host activity, but not once
        // its state is saved (rotation, or the system taking the activity), where back would
        // finish the activity.
        if (!isStateSaved())
            getActivity().onBackPressed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the support Fragment's private child manager field by reflection after
            // detach; if the field is absent in the library in use, the exception is printed and
            // detach carries on.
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

        view = inflater.inflate(R.layout.fragment_cate_container, container, false);
        // The API client comes from the application object, which must be a Tarikkhooneh instance.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();

        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        // A cached non-empty list is shown at once; otherwise the loading view stays until
        // getProductsFromServer answers.
        List<CategoryModel> mList = (List<CategoryModel>) LocalCache.get(PACKAGES_CACHE);

        if (mList != null && mList.size() > 0) {
            initView(mList);
            linear_layout_loading.setVisibility(View.GONE);
        } else {
            getProductsFromServer();
        }
        // A numeric catId opens that category at once. An empty one reopens the last clicked
        // category held in Config.CATEGORY_CLICK, where 0 means none. Integer.parseInt throws on
        // non-numeric text.
        if (getArguments() != null) {
            Bundle b = getArguments();
            if (b.containsKey("catId")) {
                catId = b.getString("catId");
                if (!catId.isEmpty()) {
                    onCategoryClicked(Integer.parseInt(catId));
                } else if (Config.CATEGORY_CLICK != 0) {
                    onCategoryClicked(Config.CATEGORY_CLICK);
                }

            }
        }
        return view;
    }

    /**
     * Requests the first 100 categories. Each callback checks isAdded, because the reply can
     * arrive after the fragment has left its activity. Success shows and caches the results, a 401
     * refreshes the stored tokens, and other failures show the server error text.
     */
    private void getProductsFromServer() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("offset", 0);
        map.put("limit", 100);

        getApi.getCateroryList(map).enqueue(new Callback<CategoryDto>() {
            @Override
            public void onResponse(Call<CategoryDto> call, Response<CategoryDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (response.body().getData().getResults() != null) {
                        if (isAdded()) {
                            initView(response.body().getData().getResults());
                            LocalCache.put(PACKAGES_CACHE, response.body().getData().getResults());
                            linear_layout_loading.setVisibility(View.GONE);
                        }

                    } else {
                        // A successful reply without results shows the error text plus the
                        // server's detail message.
                        if (isAdded()) {
                            linear_layout_loading.setVisibility(View.GONE);
                            txt_server_error.setVisibility(View.VISIBLE);
                            Utils.showSnackBar(view, getContext(), response.body().getDetail());
                        }

                    }

                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded()) {
                        // With stored tokens a refresh runs and then refetches; without them the
                        // user is asked to sign in again while the loading view stays.
                        if (response.code() == 401) {
                            RegisterDetail registerDetail = Utils.getTokenList();
                            if (registerDetail != null) {
                                refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken());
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
            public void onFailure(Call<CategoryDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Sends the current token, the refresh token and the advertising device id. When the server
     * reports a result, the new detail is saved as JSON under "token_list" and the category fetch
     * runs again; a false result only shows the server message.
     */
    private void refreshToken(String token, String refreshToken) {
        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refreshToken);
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
                            getProductsFromServer();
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
     * Looks up rv_products in the current view on each call, so it must run after onCreateView has
     * inflated it; the adapter reports taps to onCategoryClicked.
     */
    private void initView(List<CategoryModel> models) {
        RecyclerView list = (RecyclerView) view.findViewById(R.id.rv_products);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(new CategoryAdapter(models, getContext(), this));

    }


    /**
     * Records the id in Config.CATEGORY_CLICK, so a later view with an empty catId reopens it. It
     * then puts the category's list fragment into main_view_cat with a back stack entry. Any
     * exception from the transaction, such as a commit after state is saved, is ignored.
     */
    @Override
    public void onCategoryClicked(int categoryId) {
        Log.d(TAG, "onCategoryClicked() called with: model = [" + categoryId + "]");
        Config.CATEGORY_CLICK = categoryId;
        try {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_view_cat, CategoryListFragment.newInstance(categoryId), CategoryListFragment.FRAGMENT_NAME)
                    .addToBackStack(CategoryListFragment.FRAGMENT_NAME)
                    .commit();
        } catch (Exception e) {

        }
    }
}
