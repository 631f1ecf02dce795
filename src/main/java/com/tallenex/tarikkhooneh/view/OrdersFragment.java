/*
 * Lists the user's orders in a RecyclerView, fetching pages of 30 by offset and limit. All fetched
 * orders build up in LocalCache under ORDERS_CACHE, and a later view of this screen shows that
 * list without a request. The page index ("orderLastIndex") and the end-of-list flag
 * ("orderLastIndexEndOfList") live in the same cache. The loading field lets the scroll listener
 * start only one request at a time. A 401 answer triggers a token refresh, after which the same
 * page is requested again. Each time the view is created, an analytics screen view and event are
 * sent.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.GetOrderDto;
import com.tallenex.tarikkhooneh.model.OrderData;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.OrdersAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OrdersFragment extends Fragment {
    private static final String TAG = OrdersFragment.class.getSimpleName();
    public static final String ORDERS_CACHE = "orders-cache";
    private OrdersAdapter mAdapter;
    private RecyclerView rv_orders;
    private LinearLayout linear_layout_loading;
    private LinearLayout progressBar_loadmore;
    private RelativeLayout main_view;
    private TextView txt_server_error;
    private View view;
    /**
     * Page size. It is the request limit, the offset multiplier, the threshold below which a page
     * ends the list, and the minimum item count before scrolling can load more.
     */
    private int ORDER_COUNT = 30;
    /**
     * Holds the index the scroll listener last read. Inside getOrdersFromServer the parameter of
     * the same name hides it.
     */
    private int lastIndex = 0;
    private GetApi getApi;
    /**
     * True means a scroll may start a request. It turns false when a request starts and true again
     * after a full page, an error code or a network failure.
     */
    private boolean loading = true;

    public OrdersFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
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

    private void sendScreenView() {
        Log.d(TAG, "sendScreenView() called");
        // The tracker comes from the Tarikkhooneh application. The screen name is set first so the
        // screen-view hit carries it.
        Tracker tracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("OrdersFragment : ");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("OrdersFragment")
                .setAction("OrdersFragment")
                .setLabel("OrdersFragment")
                .build());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_my_orders, container, false);
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        sendScreenView();
        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        progressBar_loadmore = (LinearLayout) view.findViewById(R.id.progressBar_loadmore);
        // A non-empty cached list is shown with no request, and a cached but empty list shows the
        // empty-orders message. Only a missing cache fetches page 0.
        List<OrderData> ordersCache = (List<OrderData>) LocalCache.get(ORDERS_CACHE);

        progressBar_loadmore = (LinearLayout) view.findViewById(R.id.progressBar_loadmore);
        if (ordersCache != null && ordersCache.size() > 0) {
            initView(ordersCache);
            linear_layout_loading.setVisibility(View.GONE);
        } else if (ordersCache != null && ordersCache.size() == 0) {
            txt_server_error.setVisibility(View.VISIBLE);
            // Same fixed message as the empty first page in getOrdersFromServer.
            txt_server_error.setText("سفارشی ثبت نشده است.");
            linear_layout_loading.setVisibility(View.GONE);
        } else {
            getOrdersFromServer(0);
        }
        return view;
    }

    /**
     * Requests page lastIndex, for example lastIndex 2 gives offset 60 and limit 30. Nothing is
     * sent once the stored end-of-list flag is true.
     */
    private void getOrdersFromServer(final int lastIndex) {

        if (getEndofList() == false) {
            Map<String, Integer> params = new HashMap<String, Integer>();
            params.put("offset", ORDER_COUNT * lastIndex);
            params.put("limit", ORDER_COUNT);
            getApi.getOrders(params).enqueue(new Callback<GetOrderDto>() {
                @Override
                public void onResponse(Call<GetOrderDto> call, Response<GetOrderDto> response) {

                    Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                    Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                    if (response != null && response.isSuccessful()) {
                        if (isAdded() && getActivity() != null) {
                            linear_layout_loading.setVisibility(View.GONE);
                            progressBar_loadmore.setVisibility(View.GONE);
                            // The page's results are appended to the cached list, or to a new list
                            // when the cache is missing or empty, and the list is stored back. The
                            // cache therefore grows with every page.
                            List<OrderData> ordersCache = (List<OrderData>) LocalCache.get(ORDERS_CACHE);
                            if (ordersCache != null && ordersCache.size() > 0) {

                                for (OrderData orderData : response.body().getData().getResults()) {
                                    ordersCache.add(orderData);
                                }
                            } else {
                                ordersCache = new ArrayList<OrderData>();
                                for (OrderData orderData : response.body().getData().getResults()) {
                                    ordersCache.add(orderData);
                                }
                            }
                            LocalCache.put(ORDERS_CACHE, ordersCache);
                            // The empty message appears only when the first page comes back with
                            // no orders.
                            if (lastIndex == 0 && ordersCache.size() == 0) {
                                txt_server_error.setVisibility(View.VISIBLE);
                                txt_server_error.setText("سفارشی ثبت نشده است.");
                            }
                            // A further page joins the shown list, which keeps its place.
                            if (lastIndex > 0 && mAdapter != null) {
                                mAdapter.addNew(response.body().getData().getResults());
                                mAdapter.notifyDataSetChanged();
                            } else {
                                // The first page, or a page arriving with no adapter yet, rebuilds
                                // the RecyclerView from the whole cached list.
                                initView(ordersCache);
                            }

                            // A short page ends paging. For example, 12 results set the flag, and
                            // getOrdersFromServer sends no more requests. A page of exactly 30
                            // goes to the next branch.
                            if (response.body().getData().getResults().size() < ORDER_COUNT) {
                                setEndOfList(true, "orderLastIndexEndOfList");
                            } else if (response.body().getData().getResults() != null && response.body().getData().getResults().size() > 0) {
                                int newListSize = response.body().getData().getResults().size();
                                if (ORDER_COUNT > newListSize) {
                                    setEndOfList(true, "orderLastIndexEndOfList");
                                    setLastIndex(1);
                                    loading = false;
                                } else {
                                    // A full page: the next scroll asks for the page after it
                                    // (after page 0, the stored index's default 1 is that page).
                                    if (lastIndex > 0) {
                                        // Traced values: with no stored index, a full page 1
                                        // stores 1 + 1 = 2, and a full page 2 then stores 3.
                                        setLastIndex(1);
                                    }
                                    loading = true;
                                }
                            } else {
                                setEndOfList(false, "orderLastIndexEndOfList");
                                setLastIndex(1);
                                loading = true;
                            }

                        }

                    } else if (response != null && !response.isSuccessful()) {
                        if (isAdded()) {
                            // A 401 reads the saved token pair. If one exists, it is refreshed and
                            // the same page is retried; otherwise a sign-in-again snackbar is
                            // shown.
                            if (response.code() == 401) {
                                RegisterDetail tokenList = Utils.getTokenList();
                                if (tokenList != null) {
                                    refreshToken(tokenList.getToken(), tokenList.getRefreshToken(), lastIndex);
                                } else {
                                    Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                                }
                            } else {
                                // Any other error code hides the loaders and shows the server error
                                // text; scrolling may ask for the page again.
                                linear_layout_loading.setVisibility(View.GONE);
                                progressBar_loadmore.setVisibility(View.GONE);
                                loading = true;
                                txt_server_error.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetOrderDto> call, Throwable t) {
                    // A network failure hides both loaders, shows the error text and lets the next
                    // scroll try again.
                    Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                    if (isAdded() && getActivity() != null) {
                        linear_layout_loading.setVisibility(View.GONE);
                        progressBar_loadmore.setVisibility(View.GONE);
                        loading = true;
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Posts the old token, the refresh token and the advertising id. A true result saves the
     * returned detail as JSON under "token_list" and repeats getOrdersFromServer with the same
     * index. A false result shows the server's message, and an HTTP error or a network failure
     * shows server_error.
     */
    private void refreshToken(String token, String refreshToken, int lastIndex) {
        final RegisterDetail refreshTokenObj = new RegisterDetail();
        refreshTokenObj.setRefreshToken(refreshToken);
        refreshTokenObj.setToken(token);
        refreshTokenObj.setDevice_id(Utils.getAdvertsimentId());
        getApi.postRefreshToken(refreshTokenObj).enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            getOrdersFromServer(lastIndex);
                        }
                    } else {
                        if (isAdded() && getActivity() != null)
                            Utils.showSnackBar(main_view, getContext(), response.body().getMessage());
                    }
                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {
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
     * Each call looks up the RecyclerView, gives it a new vertical layout manager and the paging
     * scroll listener, and swaps in a new adapter over the given list, so earlier scroll position
     * is not kept.
     */
    private void initView(List<OrderData> orderList) {
        progressBar_loadmore.setVisibility(View.GONE);
        linear_layout_loading.setVisibility(View.GONE);
        rv_orders = (RecyclerView) view.findViewById(R.id.rv_orders);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rv_orders.setLayoutManager(mLayoutManager);
        rv_orders.setItemAnimator(new DefaultItemAnimator());
        rv_orders.addOnScrollListener(mRecyclerViewOnScrollListener);
        mAdapter = new OrdersAdapter(orderList, getContext());
        rv_orders.setAdapter(mAdapter);
    }

    private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager mLayoutManager = (LinearLayoutManager) rv_orders.getLayoutManager();
            // Upward or purely horizontal scrolls never trigger paging.
            if (dy > 0) // Scrolling down
            {
                int visibleItemCount = mLayoutManager.getChildCount();
                int totalItemCount = mLayoutManager.getItemCount();
                int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();


                if (loading) {
                    // Loads when the last visible item is within two of the end. For example, 30
                    // items, first visible 22 and 6 visible give 28 >= 28.
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount - 2) {
                        // A list shorter than one full page never pages. A first visible position
                        // of -1, meaning no item is laid out, is also excluded.
                        if (pastVisibleItems >= 0 && totalItemCount >= ORDER_COUNT) {
                            progressBar_loadmore.setVisibility(View.VISIBLE);
                            // Cleared before the request, so further scroll events cannot send the
                            // same page again until a callback restores it.
                            loading = false;
                            // With nothing stored, this is 1, so the first scroll load asks for
                            // offset 30.
                            lastIndex = getLastIndex();
                            Log.v("lastIndex= ", "onScrolled " + lastIndex+"");
                            getOrdersFromServer(lastIndex);
                        }
                    }
                }

            }
        }
    };

    /**
     * Adds step to the stored page index. A missing value counts as 1, so the first call with 1
     * stores 2.
     */
    private void setLastIndex(int step) {
        int newLastIndex = getLastIndex() + step;
        LocalCache.put("orderLastIndex", newLastIndex);
        Log.v(TAG, "lastIndex= setLastIndex=  " + newLastIndex);
    }

    private int getLastIndex() {
        // The cached value is unboxed to int; a missing entry counts as page 1.
        if (LocalCache.get("orderLastIndex") != null) {
            int lastIndex = (int) LocalCache.get("orderLastIndex");
            Log.v(TAG, "lastIndex= getLastIndex= acche is not null " + lastIndex);
            return lastIndex;
        } else {
            Log.v(TAG, "lastIndex= getLastIndex= acche is null " + 1 + "");
            return 1;

        }
    }

    /**
     * Stores the flag only under a non-empty key. getEndofList reads just
     * "orderLastIndexEndOfList", so only that key affects paging.
     */
    private void setEndOfList(boolean isEndOfList, String key) {
        Log.d(TAG, "set end of list: " + isEndOfList + " ");
        Log.d(TAG, "put endOfList in key: " + key + " ");

        if (Boolean.TRUE.equals(isEndOfList) || Boolean.FALSE.equals(isEndOfList)) {
            if (!TextUtils.isEmpty(key)) {
                LocalCache.put(key, isEndOfList);
            }
        }

    }

    private boolean getEndofList() {
        // A missing flag counts as false, so a fresh cache allows requests.
        if (LocalCache.get("orderLastIndexEndOfList") != null) {
            return (boolean) LocalCache.get("orderLastIndexEndOfList");
        } else {
            return false;
        }

    }
}
