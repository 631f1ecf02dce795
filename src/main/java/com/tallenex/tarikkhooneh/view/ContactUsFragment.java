/*
 * Shows the contact-us text and reports it to Google Analytics each time it is displayed.
 * onCreateView uses the text cached in LocalCache under CONTACT_US_CACHE when that text is
 * non-empty. Otherwise getDataFromServer fetches the text, then shows and caches it on success. A
 * 401 leads to refreshToken, which saves the new token set and calls getDataFromServer again. The
 * tokenRefreshed flag lets that happen only once per instance.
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

public class ContactUsFragment extends Fragment {
    /**
     * Fixed key, so every instance of this fragment reads and writes the same cached text.
     */
    private static final String CONTACT_US_CACHE = "contact-us-cache";
    private TextView tv_about_us;
    private static final String TAG = ContactUsFragment.class.getSimpleName();
    private GetApi getApi;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;
    private View view;

    public ContactUsFragment() {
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
        // Clears the support Fragment's private mChildFragmentManager field by reflection; if the
        // field does not exist, the exception is only printed.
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

        view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        // The application object must be a Tarikkhooneh, and getActivity() must be non-null here.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        tv_about_us = (TextView) view.findViewById(R.id.tv_about_us);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        String contactText = (String) LocalCache.get(CONTACT_US_CACHE);

        // TextUtils.isEmpty treats both a missing entry (null) and "" as a miss, so an empty
        // cached text is fetched again.
        if (!TextUtils.isEmpty(contactText)) {
            initView(contactText);
        } else {
            getDataFromServer();
        }

        return view;
    }

    /**
     * Sets the screen name on the application's default tracker. It then sends one screen-view hit
     * and one event whose category, action and label are all the class's simple name.
     */
    private void sendScreenView() {
        Log.d(TAG, "sendScreenView() called");
        Tracker aTracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        aTracker.setScreenName("ContactUsFragment : ");
        aTracker.send(new HitBuilders.ScreenViewBuilder().build());
        aTracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction(TAG)
                .setLabel(TAG)
                .build());
    }

    private void initView(String text) {
        sendScreenView();
        // Concatenating "" turns a null text into the string "null" instead of passing null to
        // setText.
        tv_about_us.setText(text + "");
    }

    private void getDataFromServer() {
        getApi.getContactUs().enqueue(new Callback<PreferenceDTO>() {
            @Override
            public void onResponse(Call<PreferenceDTO> call, Response<PreferenceDTO> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {
                        // isResult() false means the server answered but declined; only its detail
                        // message is shown, and the loading panel stays visible.
                        if (response.body().isResult()) {
                            linear_layout_loading.setVisibility(View.GONE);
                            initView(response.body().getData().getText());
                            // Cached only after display, so the next onCreateView of any instance
                            // skips the request.
                            LocalCache.put(CONTACT_US_CACHE, response.body().getData().getText());
                        } else {
                            Utils.showSnackBar(view, getContext(), response.body().getDetail());
                        }
                    }

                } else if (response != null && !response.isSuccessful()) {
                    // 401 means the stored token was rejected. Refresh it and repeat the request,
                    // once; with no stored token, or after that, the user is asked to sign in again.
                    if (response.code() == 401) {
                        RegisterDetail registerDetail = Utils.getTokenList();
                        // tokenRefreshed is never cleared in this class, so the single refresh
                        // holds for the whole life of the instance, including after its view is
                        // recreated.
                        if (registerDetail != null && !tokenRefreshed) {
                            tokenRefreshed = true;
                            refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken());
                        } else if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                        }
                    } else {
                        // Any other HTTP status replaces the loading panel with the error text.
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<PreferenceDTO> call, Throwable t) {
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Sends the current token, refresh token and device id to postRefreshToken. Unlike the
     * category screen, an accepted refresh shows no message, and an HTTP error shows a
     * server-error snackbar instead of the error text.
     */
    private void refreshToken(String token, String refereshToken) {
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
                            // Saved before getDataFromServer runs again; if that retry also gets a
                            // 401, tokenRefreshed is already set, so the user is asked to sign in.
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            getDataFromServer();
                        }
                    } else {
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                        }
                    }
                } else if (response != null && !response.isSuccessful() && isAdded() && getActivity() != null) {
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
