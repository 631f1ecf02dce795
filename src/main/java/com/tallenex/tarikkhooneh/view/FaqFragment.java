/*
 * Shows the FAQ as an expandable list in which each question row opens to its answer. onCreateView
 * uses a list already stored in LocalCache under FAQ_CACHE; if there is none, getDataFromServer
 * requests it, renders it through initView and caches it. A 401 from the server calls
 * refreshToken, which saves the new token detail and runs getDataFromServer again. The
 * tokenRefreshed flag allows only one such refresh per fragment instance. Other failures hide the
 * loading panel and show the server error text.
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
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.FaqDto;
import com.tallenex.tarikkhooneh.model.FaqModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.SubCategoryExpandableRecyclerAdapter;
import com.tallenex.tarikkhooneh.view.adapter.SubcategoryChildListItem;
import com.tallenex.tarikkhooneh.view.adapter.SubcategoryParentListItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FaqFragment extends Fragment {

    private static final String TAG = FaqFragment.class.getSimpleName();
    /**
     * Cache key written after a successful fetch and read in onCreateView. Once a list is cached,
     * recreating the view renders it without a network call.
     */
    private static final String FAQ_CACHE = "faq-cache";
    private View view;
    private RecyclerView re_faq;
    private GetApi getApi;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;

    public FaqFragment() {
        // Required empty public constructor
    }

    /**
     * Called from initView, so the screen view and event are sent on every render: from the cache,
     * from the server, or when the empty message is shown.
     */
    private void sendScreenView() {
        Log.d(TAG, "sendScreenView() called");
        Tracker mTracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        // Set screen name.
        mTracker.setScreenName("FaqFragment : ");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("FaqFragment")
                .setAction("FaqFragment")
                .setLabel("FaqFragment")
                .build());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // The inflated view is passed to ViewUtils before the superclass tears it down; the null
        // check covers a view that was never created.
        if (view != null)
            ViewUtils.releaseResourse(view);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears Fragment's private mChildFragmentManager through reflection. If the field is
        // missing or cannot be accessed, the exception is only printed and detaching still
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_faq, container, false);
        // getApi must be set before getDataFromServer runs, which can happen a few lines below in
        // this same method.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        re_faq = (RecyclerView) view.findViewById(R.id.re_faq);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        re_faq.setLayoutManager(layoutManager);
        re_faq.setItemAnimator(new DefaultItemAnimator());
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);

        // Only a results list from a successful response is ever put under this key. A hit hides
        // the loading panel at once; a miss leaves it visible until a network callback hides it.
        List<FaqModel> faqModels = (List<FaqModel>) LocalCache.get(FAQ_CACHE);
        if (faqModels != null) {
            linear_layout_loading.setVisibility(View.GONE);
            initView(faqModels);
        } else getDataFromServer();

        return view;
    }

    private void initView(List<FaqModel> resultItemModel) {
        sendScreenView();
        // A null or empty list puts the empty_faq text into the error TextView instead of setting
        // an adapter.
        if (resultItemModel != null && resultItemModel.size() > 0) {
            List<ParentListItem> parentListItems = new ArrayList<>();
            List<SubcategoryParentListItem> searchItems = new ArrayList<>();
            for (int i = 0; i < resultItemModel.size(); i++) {
                // Each FaqModel becomes one parent titled with the question and exactly one child
                // holding the answer. For example, 3 FAQs give 3 rows, each expanding to a single
                // answer line.
                SubcategoryParentListItem iParentListItem = new SubcategoryParentListItem();
                iParentListItem.setmTitle(resultItemModel.get(i).getQuestion());
                List<SubcategoryChildListItem> iChildListItems = new ArrayList<>();
                SubcategoryChildListItem iChildListItem = new SubcategoryChildListItem();
                iChildListItem.setmTitle(resultItemModel.get(i).getAnswer());
                iChildListItems.add(iChildListItem);
                iParentListItem.setChildItemList(iChildListItems);
                searchItems.add(iParentListItem);
                parentListItems.add(iParentListItem);
            }
            SubCategoryExpandableRecyclerAdapter adapter = new SubCategoryExpandableRecyclerAdapter(getContext(), parentListItems);
            re_faq.setAdapter(adapter);
        } else {
            txt_server_error.setVisibility(View.VISIBLE);
            txt_server_error.setText(getString(R.string.empty_faq));
        }
    }


    private void getDataFromServer() {

        // Requests only the first page: offset 0, up to 50 entries. No later pages are fetched.
        Map<String, Integer> map = new HashMap<>();
        map.put("offset", 0);
        map.put("limit", 50);
        getApi.getFaq(map).enqueue(new Callback<FaqDto>() {

            @Override
            public void onResponse(Call<FaqDto> call, Response<FaqDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {

                    // The callback can arrive after the fragment has left its activity, so views
                    // and getContext are only touched while it is still added.
                    if (isAdded() && getActivity() != null) {
                        // When result is false, the server's detail text is shown in a snackbar
                        // and the loading panel stays visible.
                        if (response.body().isResult()) {
                            linear_layout_loading.setVisibility(View.GONE);
                            initView(response.body().getData().getResults());
                            // Caching happens after rendering and is skipped only for null
                            // results. An empty list is cached too, so later views show the empty
                            // message without asking again.
                            if (response.body().getData().getResults() != null)
                                LocalCache.put(FAQ_CACHE, response.body().getData().getResults());
                        } else Utils.showSnackBar(view, getContext(), response.body().getDetail());
                    }
                } else if (response != null && !response.isSuccessful() && isAdded()) {
                    // A 401 triggers a token refresh using the stored tokens; a successful refresh
                    // re-runs this request. With no stored tokens, or on a 401 after the refresh,
                    // the user is asked to sign in again.
                    if (response.code() == 401) {
                        RegisterDetail iRegisterDetail = Utils.getTokenList();
                        if (iRegisterDetail != null && !tokenRefreshed) {
                            // tokenRefreshed is never reset, so a second 401 from the retried
                            // request falls through to the sign-in message instead of looping
                            // refreshes.
                            tokenRefreshed = true;
                            refreshToken(iRegisterDetail.getToken(), iRegisterDetail.getRefreshToken());

                        } else Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                    } else {
                        // Any other HTTP error hides the loader and shows the server error text
                        // without retrying.
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<FaqDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                // Network or parse failures end the same way as a non-401 HTTP error, but only if
                // the fragment is still attached.
                if (isAdded() && getActivity() != null) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Sends the current token, the refresh token and the advertising id together. A successful
     * refresh stores the new detail and retries getDataFromServer once per refresh. A retry that
     * gets 401 again asks the user to sign in again.
     */
    private void refreshToken(String token, String refreshToken) {
        // Builds the refresh request from the stored token pair plus the advertising id as the
        // device id.
        RegisterDetail iRegisterDetail = new RegisterDetail();
        iRegisterDetail.setRefreshToken(refreshToken);
        iRegisterDetail.setToken(token);
        iRegisterDetail.setDevice_id(Utils.getAdvertsimentId());

        getApi.postRefreshToken(iRegisterDetail).enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {

                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            // The new detail is saved as JSON under token_list before
                            // getDataFromServer sends the FAQ request again.
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            getDataFromServer();
                        }

                    } else if (isAdded() && getActivity() != null) {
                        // The refresh was answered but rejected: the server message is shown and
                        // the FAQ request is not retried.
                        Utils.showSnackBar(view, getContext(), response.body().getMessage());

                    }
                } else if (response != null && !response.isSuccessful() && isAdded() && getActivity() != null) {
                    // HTTP errors and failures of the refresh call only show server_error. The
                    // loading panel is left as it was.
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }
}
