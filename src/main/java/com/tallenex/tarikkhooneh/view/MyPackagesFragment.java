/*
 * Shows the user's bought packages as a list that loads from the server in pages of PACKAGE_COUNT
 * rows and keeps them in LocalCache under MY_PACKAGES_CACHE. onCreateView shows a cached list at
 * once, shows a fixed message for a cached empty list, or else asks the server for page 0; after
 * that, the scroll listener asks for the next page near the bottom. Each successful response is
 * appended to the cached list and then either rebuilds the adapter (page 0) or is added to the
 * existing adapter. The next page index and an end-of-list flag are also kept in LocalCache, so
 * they outlive this fragment, and the loading flag stops a second request while one is running.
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
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.BuyPackageDto;
import com.tallenex.tarikkhooneh.model.MyPackageData;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.MyPackagesAdapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyPackagesFragment extends Fragment {
    public static final String MY_PACKAGES_CACHE = "mypackages-cache";
    private static final String TAG = MyPackagesFragment.class.getSimpleName();
    private View view;
    private RecyclerView rv_mypackes;
    /**
     * Set by initView. A later page adds its rows to it only when it is not null; otherwise the
     * whole list is rebuilt.
     */
    private MyPackagesAdapter mAdapter;
    private RelativeLayout main_view;
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;
    private GetApi getApi;
    /**
     * Page size, used as the request limit, as the offset step, and as the smallest item count at
     * which scrolling fetches more.
     */
    private int PACKAGE_COUNT = 30;
    private LinearLayout progressBar_loadmore;
    /**
     * True while a scroll may start a request. The listener clears it before asking, and a full
     * page or a failure sets it back.
     */
    private boolean loading = true;
    /**
     * Page index the scroll listener last requested, read from LocalCache just before each
     * request.
     */
    private int lastIndex = 0;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // View resources are released before the parent teardown runs.
        if (view != null){
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Reflection sets the support Fragment's private child fragment manager to null after
            // detach; any error is only printed.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void sendScreenView()
    {
        Log.d(TAG, "sendScreenView() called");
        // The tracker comes from the Tarikkhooneh application. A screen view hit and then an event
        // hit are sent on every onCreateView.
        Tracker mTracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();

        mTracker.setScreenName("MypackageFragment : ");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Mypackage")
                .setAction("Mypackage")
                .setLabel("Mypackage")
                .build());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_packages, container, false);
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        sendScreenView();
        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);

        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        progressBar_loadmore = (LinearLayout) view.findViewById(R.id.progressBar_loadmore);
        // The cached list decides how the screen starts: while the cache holds any list, even an
        // empty one, no request is made here.
        List<MyPackageData> myPackageDataList = (List<MyPackageData>) LocalCache.get(MY_PACKAGES_CACHE);

        progressBar_loadmore = (LinearLayout) view.findViewById(R.id.progressBar_loadmore);
        if (myPackageDataList != null && myPackageDataList.size() > 0) {

            initView(myPackageDataList);
            linear_layout_loading.setVisibility(View.GONE);

        }else if(myPackageDataList != null && myPackageDataList.size() == 0){
            txt_server_error.setVisibility(View.VISIBLE);
            linear_layout_loading.setVisibility(View.GONE);
            txt_server_error.setText("هیچ بسته ای در لیست شما موجود نیست.");
        } else {//download from the server
            // Nothing is cached, so page 0 is fetched with offset 0.
            getMyPackagesFromServer(0);

        }
        return view;
    }

    private void getMyPackagesFromServer(int lastIndex) {
        // Once a short page has stored the end-of-list flag in LocalCache, no further request is
        // made, even from a new instance of this fragment.
        if (!getEndofList()) {

            Map<String, Integer> user = new HashMap<>();
            // The offset is page index times page size, so page 2 asks for rows 60 to 89.
            user.put("offset", PACKAGE_COUNT * lastIndex);
            user.put("limit", PACKAGE_COUNT);

            getApi.getUserPackages(user).enqueue(new Callback<BuyPackageDto>() {
                @Override
                public void onResponse(Call<BuyPackageDto> call, Response<BuyPackageDto> response) {
                    Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                    Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                    // The UI is touched only while the fragment is still added to an activity, so
                    // a reply that arrives after leaving the screen is dropped.
                    if (response != null && response.isSuccessful() && isAdded() && getActivity() != null) {

                        linear_layout_loading.setVisibility(View.GONE);
                        progressBar_loadmore.setVisibility(View.GONE);
                        List<MyPackageData> myPackageDataList = (List<MyPackageData>) LocalCache.get(MY_PACKAGES_CACHE);
                        // Results are appended to the list held in the cache, or to a new list
                        // when there is none, and the list is then put back under the same key.
                        if (myPackageDataList != null && myPackageDataList.size() > 0) {
                            for (MyPackageData myPackageData : response.body().getData().getResults()) {
                                myPackageDataList.add(myPackageData);
                            }
                        } else {
                            myPackageDataList = new ArrayList<>();
                            for (MyPackageData myPackageData : response.body().getData().getResults()) {
                                myPackageDataList.add(myPackageData);
                            }
                        }

                        // Here lastIndex is the requested page, not the field. An empty first page
                        // shows the same message as a cached empty list.
                        if (lastIndex == 0 && myPackageDataList.size() == 0) {
                            txt_server_error.setVisibility(View.VISIBLE);
                            linear_layout_loading.setVisibility(View.GONE);
                            txt_server_error.setText("هیچ بسته ای در لیست شما موجود نیست.");
                        }
                        LocalCache.put(MY_PACKAGES_CACHE, myPackageDataList);
                        // A later page joins the rows already shown, so the list keeps its place.
                        if (lastIndex > 0 && mAdapter != null) {
                            mAdapter.addNew(response.body().getData().getResults());
                            mAdapter.notifyDataSetChanged();
                        } else {
                            initView(myPackageDataList);
                        }
                        // A page shorter than PACKAGE_COUNT is the last one. The end flag is
                        // stored, and getMyPackagesFromServer then refuses every later call.
                        if (response.body().getData().getResults().size() < PACKAGE_COUNT) {
                            setEndOfList(true, "myPackagesLastIndexEndOfList");
                        } else {
                            if (response.body().getData().getResults() != null && response.body().getData().getResults().size() > 0) {
                                int lastsize = response.body().getData().getResults().size();
                                if (PACKAGE_COUNT > lastsize) {
                                    setEndOfList(true, "myPackagesLastIndexEndOfList");
                                    setLastIndex(1);
                                    loading = false;
                                } else {
                                    // A full page: the next scroll asks for the page after it.
                                    // Page 0 leaves the stored index at its default of 1.
                                    if (lastIndex > 0)
                                        setLastIndex(1);
                                    // After page 1, setLastIndex(1) stores 1 + 1 = 2, so the next
                                    // scroll asks for offset 60. Setting loading back to true lets
                                    // that scroll fire.
                                    loading = true;
                                }
                            } else {
                                setEndOfList(false, "myPackagesLastIndexEndOfList");
                                setLastIndex(1);
                                loading = true;
                            }
                        }
                    } else if (response != null && !response.isSuccessful()) {
                        // An error status ends the loading as a failure does.
                        onFailure(call, new IOException("status " + response.code()));
                    }
                }

                @Override
                public void onFailure(Call<BuyPackageDto> call, Throwable t) {
                    // Both loading views are hidden and the error text view is shown with whatever
                    // text it holds, for the first page and for later pages alike.
                    Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                    if (isAdded() && getActivity() != null) {

                        linear_layout_loading.setVisibility(View.GONE);
                        progressBar_loadmore.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                        // A scroll may ask for the page again.
                        loading = true;
                    }

                }
            });
        }
    }

    private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Only downward scrolls are checked.
            final LinearLayoutManager layoutManager = ((LinearLayoutManager) rv_mypackes.getLayoutManager());
            if (dy > 0) { //check for scroll down
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    // Fires when the last visible row is within two of the end and the list holds
                    // at least one full page. With 30 rows, 8 visible and the first visible at 20,
                    // 8 + 20 = 28 reaches 30 - 2, so the next page is requested.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount - 2 && pastVisiblesItems >= 0 && totalItemCount >= PACKAGE_COUNT) {
                        progressBar_loadmore.setVisibility(View.VISIBLE);

                        // Cleared before the request so that further scroll events do not send it
                        // twice.
                        loading = false;
                        lastIndex = getLastIndex();
                        Log.v("lastIndex= ", "onScrolled " + lastIndex);
                        getMyPackagesFromServer(lastIndex);
                    }
                }

            }
        }
    };

    /**
     * Called for the cache and the first page. Each call builds a fresh layout manager and adapter
     * over the full list and hides both loading views; later pages are added to that adapter.
     */
    private void initView(List<MyPackageData> MyPackagesFromCache) {
        progressBar_loadmore.setVisibility(View.GONE);
        linear_layout_loading.setVisibility(View.GONE);
        // The RecyclerView is looked up here, so the scroll listener can use rv_mypackes only
        // after the first initView.
        rv_mypackes = (RecyclerView) view.findViewById(R.id.rv_mypackes);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rv_mypackes.setLayoutManager(mLayoutManager);
        rv_mypackes.setItemAnimator(new DefaultItemAnimator());
        rv_mypackes.addOnScrollListener(mRecyclerViewOnScrollListener);

        mAdapter = new MyPackagesAdapter(MyPackagesFromCache, getContext());
        rv_mypackes.setAdapter(mAdapter);
    }

    private void setLastIndex(int lastIndex) {
        // The step is added to the stored index, or to 1 when none is stored, so the first call
        // with 1 stores 2.
        int newLastIndex = getLastIndex() + lastIndex;
        LocalCache.put("packageLastIndex", newLastIndex);
        Log.v(TAG, "lastIndex= setLastIndex=  " + newLastIndex);
    }

    private int getLastIndex() {
        if (LocalCache.get("packageLastIndex") != null) {
            // A missing key yields 1, the page after page 0, so the first scroll asks for offset
            // 30.
            int lastIndex = (int) LocalCache.get("packageLastIndex");
            Log.v(TAG, "lastIndex= getLastIndex= acche is not null " + lastIndex);
            return lastIndex;
        } else {
            Log.v(TAG, "lastIndex= getLastIndex= acche is null " + 1 + "");
            return 1;
        }
    }

    private void setEndOfList(boolean end, String type_LastIndexEndOfList) {
        Log.d(TAG, "set end of list: " + end + " ");
        Log.d(TAG, "put endOfList in key: " + type_LastIndexEndOfList + " ");

        // end is a primitive boolean boxed for this check, so either value passes; only an empty
        // key stops the write.
        if ((Boolean.TRUE.equals(end) || Boolean.FALSE.equals(end)) && !TextUtils.isEmpty(type_LastIndexEndOfList)) {
            LocalCache.put(type_LastIndexEndOfList, end);
        }
    }

    private boolean getEndofList() {
        // A missing flag counts as not at the end, so a first load always goes ahead.
        if (LocalCache.get("myPackagesLastIndexEndOfList") != null) {
            return (boolean) LocalCache.get("myPackagesLastIndexEndOfList");
        } else {
            return false;
        }
    }
}
