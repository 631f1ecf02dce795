/*
 * Shows the rules text in a TextView, taken from the LocalCache entry under RULES_CACHE when one
 * exists and otherwise fetched with getApi.getRules(). A successful fetch both fills the view and
 * stores the text in the cache, so a later view of this fragment needs no request. A 401 from the
 * rules call leads to refreshToken(), which saves the new token detail and calls
 * getDataFromServer() again; tokenRefreshed allows this only once per fragment instance. Every
 * network callback checks isAdded() before touching views, because a response can arrive after the
 * fragment has left its activity. Each onCreateView also reports a screen view and an event to
 * analytics.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class RulesFragment extends Fragment {
    private static final String TAG = RulesFragment.class.getSimpleName();
    /**
     * Key for the rules text in LocalCache, read in onCreateView before any request is made and
     * written only after a successful fetch.
     */
    private static final String RULES_CACHE = "rules-cache";
    private View view;
    private TextView tv_about_us;
    private GetApi getApi;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh

    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;

    public RulesFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDestroyView() {
        // view stays null if onCreateView never ran, so there is nothing to release.
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try{
            // Clears the support Fragment's private child-manager field by name through
            // reflection; if that field does not exist, the exception is only printed and
            // detaching goes on.
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_rules, container, false);
        // The API object comes from the application, cast to Tarikkhooneh, so this needs an
        // attached activity; sendScreenView below needs one too.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        tv_about_us = (TextView) view.findViewById(R.id.tv_about_us);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        // A missing entry gives null, which TextUtils.isEmpty treats like empty text, so both
        // cases lead to a server fetch.
        String cachedRules = (String) LocalCache.get(RULES_CACHE);
        //Set Tracker
        sendScreenView();

        // On a cache hit the loading indicator is hidden and no request is sent; on a miss it
        // stays visible until a callback hides it.
        if (!TextUtils.isEmpty(cachedRules)) {
            linear_layout_loading.setVisibility(View.GONE);
            initView(cachedRules);

        } else {
            getDataFromServer();
        }


        return view;
    }

    private void initView(String text) {
        // Concatenating with "" means a null text is shown as the four letters null instead of
        // being passed to setText as null.
        tv_about_us.setText("" + text);
    }
    private void getDataFromServer(){
        // Retrofit runs the call asynchronously, so either callback can arrive after this
        // fragment's view has gone.
        getApi.getRules().enqueue(new Callback<PreferenceDTO>() {
            @Override
            public void onResponse(Call<PreferenceDTO> call, Response<PreferenceDTO> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    // Checked before any view is touched, since the response may come back after
                    // the fragment was removed.
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }
                    // The body's result flag picks the path: true shows and caches the text; false
                    // shows the server's detail in a snackbar and leaves the loading indicator
                    // visible.
                    if (response.body().isResult()) {
                        linear_layout_loading.setVisibility(View.GONE);
                        initView(response.body().getData().getText());
                        // The cache is filled only here, so a failed fetch is tried again the next
                        // time the view is created.
                        LocalCache.put(RULES_CACHE, response.body().getData().getText());

                    } else {
                        Utils.showSnackBar(view, getContext(), response.body().getDetail());


                    }


                } else if (response != null && !response.isSuccessful()) {
                    if (!isAdded()) {
                        return;
                    }
                    // A 401 starts a token refresh with the saved tokens, after which the rules
                    // request is sent again. With no saved tokens, or on a 401 after the refresh,
                    // the user is asked to sign in again.
                    if (response.code() == 401) {
                        RegisterDetail registerDetail = Utils.getTokenList();
                        if(registerDetail!=null && !tokenRefreshed) {
                            // The flag is set before the refresh starts, so a 401 on the repeated
                            // request goes to the sign-in snackbar instead of starting another
                            // refresh; the flag is never cleared, so this holds for the life of
                            // the instance.
                            tokenRefreshed = true;
                            refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken());
                        } else
                            Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));


                    } else{
                        // Any error code other than 401 swaps the loading indicator for the
                        // server-error text.
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);

                    }


                }
            }

            @Override
            public void onFailure(Call<PreferenceDTO> call, Throwable t) {
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                // A transport failure is shown the same way as a non-401 error code.
                linear_layout_loading.setVisibility(View.GONE);
                txt_server_error.setVisibility(View.VISIBLE);


            }

        });

    }
    /**
     * Sends the current token, the refresh token and the advertising id. On a true result the new
     * detail is saved and getDataFromServer() runs again; a new 401 on that retry asks the user to
     * sign in again.
     */
    private void refreshToken(String token, String refreshToken) {

        // The request body carries the saved token pair and the advertising id as device id.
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
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        // The new detail is stored as JSON under the "token_list" config key
                        // before the rules request is sent again.
                        SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                        getDataFromServer();
                    } else {
                        if (!isAdded() || getActivity() == null) {
                            return;
                        }
                        Utils.showSnackBar(view, getContext(), response.body().getMessage());
                    }
                } else if (response != null && !response.isSuccessful() && isAdded() && getActivity() != null) {
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                Utils.showSnackBar(view, getContext(), getString(R.string.server_error));

            }
        });
    }
    /**
     * Called from onCreateView on every view creation, so both cache hits and fetches are counted;
     * it sends one screen view and one event whose category, action and label are all
     * "RulesFragment".
     */
    private void sendScreenView() {
        Log.d(TAG, "sendScreenView() called");
        // Get tracker.
        Tracker tracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        // Set screen name.
        tracker.setScreenName("RulesFragment : ");

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("RulesFragment")
                .setAction("RulesFragment")
                .setLabel("RulesFragment")
                .build());

    }

}
