/*
 * Shows an "about us" page by loading a fixed URL into a WebView, with support for fetching the
 * same content from the API. onCreateView inflates the layout, takes the shared GetApi from the
 * application, logs analytics, and then calls initView to load the page. getDataFromServer and
 * refreshToken form a retry cycle. A 401 from the about-us call triggers a token refresh, and a
 * successful refresh stores the new tokens and repeats the fetch. Every callback checks isAdded
 * before touching views, because the response can arrive after the fragment has left its activity.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.PreferenceDTO;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;

import java.lang.reflect.Field;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AboutUsFragment extends Fragment {

    /**
     * Tag used for every Log call in this fragment, taken from the class's simple name.
     */
    private static final String TAG = AboutUsFragment.class.getSimpleName();
    private GetApi getApi;
    private WebView tv_about_us;
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;
    /**
     * Root view kept after inflation so onDestroyView can release it and the network callbacks
     * have an anchor for snackbars.
     */
    private View view;
    /**
     * Key under which getDataFromServer stores the fetched about-us text in LocalCache.
     */
    private final static String ABOUT_US_CACHE = "about-us-cache";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // The null check covers teardown when onCreateView never assigned the root view.
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the support library's child fragment manager via reflection.
        try {
            // The field is looked up on Fragment itself, not on this subclass, because
            // getDeclaredField only sees fields declared directly on that class. If it is absent
            // or not writable, the exception is printed and detach still completes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the visit three times: a Google Analytics screen view named "AboutUs", a matching GA
     * event, and an Answers content-view event. It needs an attached activity whose application is
     * Tarikkhooneh.
     */
    private void sendScreenView() {
        Log.d(TAG, "sendScreenView() called");
        Tracker mTracker;
        // Obtain the shared Tracker instance.
        Tarikkhooneh application = (Tarikkhooneh) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("AboutUs");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AboutUs")
                .setAction("packageDetail"+"  "+"AboutUs")
                .setLabel("AboutUs")
                .build());
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("AboutUs"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_about_us, container, false);
        // The application context is cast to Tarikkhooneh to reach the shared GetApi. This must
        // happen before getDataFromServer or refreshToken is used.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        tv_about_us = (WebView) view.findViewById(R.id.tv_about_us);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        // Runs on every view creation, so a view rebuilt from the back stack is logged again.
        sendScreenView();
        initView();
        return view;
    }

    private void initView() {
        // The loading layout is hidden straight away, because the WebView shows its own page
        // rather than waiting on an API response.
        linear_layout_loading.setVisibility(View.GONE);
        tv_about_us.loadUrl("https://app.example/static/public_pages/about_us/index.htm");
    }

    private void getDataFromServer() {
        getApi.getAboutUs().enqueue(new Callback<PreferenceDTO>() {
            @Override
            public void onResponse(Call<PreferenceDTO> call, Response<PreferenceDTO> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                // A 2xx reply with result true reloads the page and caches the returned text. A
                // 2xx reply with result false shows the server's detail message instead.
                if (response != null && response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {
                        if (response.body().isResult()) {
                            initView();
                            LocalCache.put(ABOUT_US_CACHE, response.body().getData().getText());
                        } else
                            Utils.showSnackBar(view, getContext(), response.body().getDetail());
                    }
                }else if (response != null && !response.isSuccessful() && isAdded()) {
                    // A 401 with a stored token pair starts a refresh, which re-runs this method
                    // once it succeeds. Without stored tokens, the user is asked to sign in again.
                    if(response.code() == 401){
                        RegisterDetail registerDetail = Utils.getTokenList();
                        if(registerDetail != null){
                            refreshToken(registerDetail.getToken(),registerDetail.getRefreshToken());
                        }else {
                            Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                        }
                    }else {
                        // Any other error status swaps the loading layout for the server-error
                        // text.
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<PreferenceDTO> call, Throwable t) {
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                // Transport failures, such as no connection or a timeout, show the same error text
                // but only while the fragment is attached.
                if (isAdded() && getActivity() != null) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sends the old access and refresh tokens together with the advertising id as device id, and
     * expects a RegisterDto carrying the new token details.
     */
    private void refreshToken(String accessToken,String refreshToken){
        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(accessToken);
        registerDetail.setDevice_id(Utils.getAdvertsimentId());
        getApi.postRefreshToken(registerDetail).enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            // The new token details are serialized with Gson under "token_list"
                            // before the about-us request is retried, so the retry runs after the
                            // save.
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            getDataFromServer();
                        }
                    } else {
                        if (isAdded() && getActivity() != null)
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                    }
                } else if (response != null && !response.isSuccessful()) {
                    // A non-2xx refresh reply only shows a generic server error, and the about-us
                    // request is not retried.
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    // A network failure during refresh also ends with the generic server-error
                    // snackbar.
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }
}
