/*
 * Shows the signed-in user's profile in a fragment and lets the user verify a new phone number. On
 * creation the profile comes from an in-memory cache, or else from the network through
 * getProfileData, and initView fills the layout either way. A 401 on the profile call triggers
 * refreshToken, which stores new tokens and calls getProfileData again. The phone flow chains its
 * calls: the change-number link opens a phone dialog, postRegisterByPhone sends the number,
 * showDialogEnterCode collects the code, and postVerifyCode confirms it and updates the stored
 * token list. Every network callback checks isAdded before touching views.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.ProfileData;
import com.tallenex.tarikkhooneh.model.ProfileDto;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.utils.components.MobileNumber;

import java.io.IOException;
import java.lang.reflect.Field;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountFragment extends Fragment {
    private static final String TAG = "AccountFragment";
    private RelativeLayout main_view;
    private GetApi getApi;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;
    /**
     * Public key string, also reachable from outside this class; nothing in this fragment reads or
     * writes it.
     */
    public static final String SUBSCRIPTION_CACHE = "Subscription-cache";
    /**
     * Key under which LocalCache holds the ProfileData; onCreateView reads it and a successful
     * getProfileData writes it.
     */
    private static final String PROFILE_CACHE = "profile-cache";
    /**
     * Root of the inflated layout, used by initView for lookups and as the anchor for every
     * snackbar; it is kept so onDestroyView can release it.
     */
    private View view;
    /**
     * Both are assigned only in initView and later changed by postVerifyCode, so they are null
     * until initView has run once.
     */
    TextView tv_phone;
    TextView tv_change_number;

    public AccountFragment() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // The view is null if onCreateView never ran, so release is skipped in that case.
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Sets the support Fragment's private mChildFragmentManager field to null after detach. If
        // the field is missing under that name or can't be written, the exception is printed and
        // detach carries on unchanged.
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

        view = inflater.inflate(R.layout.fragment_my_account, container, false);
        // The API client comes from the application object, so this cast assumes the app's
        // Application class is Tarikkhooneh.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        TextView tv_edit_profile = (TextView) view.findViewById(R.id.tv_edit_profile);
        tv_edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeActivity) getActivity()).navigate(R.layout.fragment_edit_account, null, "");
            }
        });

        // A cache hit skips the network entirely. initView also sends a screen view, so this path
        // reports it twice, and the loading layout is hidden only after the fields are filled.
        ProfileData cachedProfile = (ProfileData) LocalCache.get(PROFILE_CACHE);
        if (cachedProfile != null) {
            initView(cachedProfile);
            sendScreenView("");
            linear_layout_loading.setVisibility(View.GONE);
        } else {
            getProfileData();
        }


        return view;
    }

    private void sendScreenView(String title) {
        Log.d(TAG, "sendScreenView() called");
        Tracker mTracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        // With an empty title the screen name is "AccountFragment : ", and the action below
        // becomes "AccountFragment" followed by two spaces.
        mTracker.setScreenName("AccountFragment : " + title);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("AccountFragment")
                .setAction("AccountFragment " + " " + title)
                .setLabel(title)
                .build());
        // The same screen view is also logged to Crashlytics Answers as a content view.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("AccountFragment " + title));
    }

    /**
     * Fetches the profile asynchronously; results arrive on Retrofit's callback after the fragment
     * may have left its activity, which is why each branch checks isAdded.
     */
    private void getProfileData() {
        Call<ProfileDto> call = getApi.getProfile();
        call.enqueue(new Callback<ProfileDto>() {
            @Override
            public void onResponse(Call<ProfileDto> call, Response<ProfileDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() +
                        " message : " + response.message() +
                        " code : " + response.code() +
                        " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    // On success the profile is shown, kept in LocalCache for the next
                    // onCreateView, and saved as JSON under the "profile" preference key.
                    if (AccountFragment.this.isAdded() && AccountFragment.this.getActivity() != null) {

                        linear_layout_loading.setVisibility(View.GONE);
                        initView(response.body().getData());
                        LocalCache.put(PROFILE_CACHE, response.body().getData());
                        Gson gson = new Gson();
                        String json = gson.toJson(response.body().getData());
                        SharePrefUtility.SaveConfig("profile", json);

                    }
                }
                // A non-2xx answer only shows a snackbar; the loading layout stays visible because
                // only the success and failure paths hide it.
                if (response != null && !response.isSuccessful()) {
                    if (AccountFragment.this.isAdded()) {

                        // A 401 answer triggers one token refresh with the stored tokens, and a
                        // successful refresh calls getProfileData again. A 401 after that asks the
                        // user to sign in again, as no stored tokens do.
                        if (response.code() == 401) {
                            RegisterDetail userInfo = Utils.getTokenList();
                            // tokenRefreshed is set and never cleared here, so one fragment
                            // instance tries at most one refresh; a second 401 falls to the
                            // sign-in message.
                            if (userInfo != null && !tokenRefreshed) {
                                tokenRefreshed = true;
                                refreshToken(userInfo.getToken(), userInfo.getRefreshToken());
                            } else {
                                if (AccountFragment.this.isAdded()) {
                                    Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));

                                }
                            }

                        } else {
                            // Any other non-2xx code, such as 500, gets the generic server-error
                            // snackbar.
                            if (AccountFragment.this.isAdded()) {
                                Utils.showSnackBar(view, getContext(), getString(R.string.server_error));

                            }
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                // A transport failure, with no HTTP answer at all, swaps the loading layout for
                // the server-error text instead of a snackbar.
                if (AccountFragment.this.isAdded() && AccountFragment.this.getActivity() != null) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sends the stored token pair together with the device's advertising id to get new tokens,
     * then retries the profile call on success.
     */
    private void refreshToken(String token, String refreshToken) {

        final RegisterDetail data = new RegisterDetail();
        data.setRefreshToken(refreshToken);
        data.setToken(token);
        data.setDevice_id(Utils.getAdvertsimentId());
        Call<RegisterDto> call = getApi.postRefreshToken(data);

        call.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() +
                        " message : " + response.message() +
                        " code : " + response.code() +
                        " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    // HTTP success is not enough: the body's result flag decides whether the new
                    // tokens are accepted or the server's message is shown instead.
                    if (response.body().isResult()) {
                        if (AccountFragment.this.isAdded() && AccountFragment.this.getActivity() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            Gson gson = new Gson();
                            String json = gson.toJson(response.body().getDetail());
                            // The new token detail replaces the stored "token_list" JSON before
                            // getProfileData runs, so the retried profile request can pick up the
                            // new tokens.
                            SharePrefUtility.SaveConfig("token_list", json);

                            getProfileData();


                        }
                    } else {
                        if (AccountFragment.this.isAdded() && getContext() != null) {
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());

                        }

                    }

                }
                // For non-2xx answers the raw error body text is shown as the snackbar message;
                // reading it can throw IOException, which is printed and leaves no snackbar.
                if (response != null && !response.isSuccessful() && AccountFragment.this.isAdded()) {
                    try {
                        Utils.showSnackBar(view, getContext(), response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                // On a transport failure the generic server-error snackbar is shown, but only
                // while the fragment is attached.
                if (AccountFragment.this.isAdded() && getContext() != null) {
                    Log.d(TAG, "onFailure: refreshToken " + t.getStackTrace().toString() + " " + t.getMessage());
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));

                }

            }
        });
    }

    /**
     * Fills the profile fields from data and wires the change-number link. It is called from both
     * the cache path and the network path, so it may run more than once per view and replaces the
     * click listener each time.
     */
    private void initView(ProfileData data) {

        TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_phone = (TextView) view.findViewById(R.id.tv_phone);
        TextView tv_email = (TextView) view.findViewById(R.id.tv_email);
        TextView nick_name = (TextView) view.findViewById(R.id.nick_name);
        TextView tv_birthday = (TextView) view.findViewById(R.id.tv_birthday);

        // Dashes become slashes before formatting, so "1990-05-12" is passed as "1990/05/12"; with
        // no birth date the field keeps its layout text.
        if (data.getBirthDate() != null)
            tv_birthday.setText(Utils.getFormetedDate(data.getBirthDate().replaceAll("-", "/")));


        tv_change_number = (TextView) view.findViewById(R.id.tv_change_number);
        tv_change_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh dialog is built on every tap, reusing the register-by-phone layout with
                // its nickname field hidden.
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.register_by_phone_dialog);

                final MobileNumber et_mobile = (MobileNumber) dialog.findViewById(R.id.mobile_number);
                final EditText et_nick_name_phone = (EditText) dialog.findViewById(R.id.et_nick_name);
                et_nick_name_phone.setVisibility(View.GONE);
                Button btn_register = (Button) dialog.findViewById(R.id.btn_register);

                btn_register.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        Utils.hideKeyboard(getActivity());
                        // Only a number that passes the MobileNumber widget's own validation is
                        // sent, and the dialog closes right away without waiting for the server's
                        // reply.
                        if (et_mobile.validate()) {
                            postRegisterByPhone(Utils.getMobileNumber(et_mobile.getMobileNumber()), et_nick_name_phone.getText().toString());
                            dialog.dismiss();
                        } else {

                            // The snackbar is anchored to the tapped button inside the dialog
                            // rather than to the fragment's view, so it shows within the dialog.
                            Utils.showSnackBar(v1, getContext(), getString(R.string.invalid_mobile));

                        }
                    }
                });


                dialog.show();

            }
        });

        // Null name parts become empty strings, so a null first name with last name "Smith" shows
        // " Smith".
        tv_name.setText((data.getFirstName() != null ? data.getFirstName() : "") + " " + (data.getLastName() != null ? data.getLastName() : ""));
        // The change-number link is offered only while the server reports the phone number as not
        // yet active.
        if (!data.isPhoneNumberIsActive())
            tv_change_number.setVisibility(View.VISIBLE);
        else
            tv_change_number.setVisibility(View.GONE);

        if (data.getPhoneNumber() != null)
            tv_phone.setText("" + data.getPhoneNumber());

        if (data.getNickName() != null)
            nick_name.setText(data.getNickName());
        if (data.getEmail() != null)
            tv_email.setText(data.getEmail());

        // The analytics title carries none of the user's details. The try keeps any analytics
        // failure from interrupting the view setup above.
        try {
            sendScreenView("");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to attach phone_number to the profile through editProfile with only the
     * phone field set; a non-cancelable progress dialog blocks input until the answer arrives.
     */
    private void postRegisterByPhone(String phone_number, String nick_name) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ProfileData data = new ProfileData();
        data.setPhoneNumber(phone_number);
        Call<ProfileDto> call = getApi.editProfile(data);


        call.enqueue(new Callback<ProfileDto>() {
            @Override
            public void onResponse(Call<ProfileDto> call, final Response<ProfileDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() +
                        " message : " + response.message() +
                        " code : " + response.code() +
                        " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (AccountFragment.this.isAdded() && AccountFragment.this.getActivity() != null) {

                        // On success the progress dialog is closed and the code-entry dialog opens
                        // for the same number, continuing the verification chain.
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Utils.hideKeyboard(getActivity());
                        showDialogEnterCode("", phone_number);


                    }
                }
                // Like the success branch, an HTTP error closes the progress dialog, then shows
                // the server's raw error body.
                if (response != null && !response.isSuccessful() && AccountFragment.this.isAdded()) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                        Utils.showSnackBar(view, getContext(), response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onFailure(Call<ProfileDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                // On a transport failure the progress dialog is closed with no message, so the
                // user simply returns to the profile screen.
                if (AccountFragment.this.isAdded() && AccountFragment.this.getActivity() != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Utils.hideKeyboard(getActivity());
                }
            }
        });
    }

    /**
     * Collects the verification code in a non-cancelable dialog. It closes through the cancel
     * button, a non-empty code, or the two-minute timer below.
     */
    private void showDialogEnterCode(String isRegister, final String phoneNumber) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.enter_verify_code_dialog);
        dialog.setCancelable(false);
        final EditText et_code = (EditText) dialog.findViewById(R.id.et_code);
        Button btn_register = (Button) dialog.findViewById(R.id.btn_register);
        Button cancel = (Button) dialog.findViewById(R.id.cancel);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final TextView timer = (TextView) dialog.findViewById(R.id.timer);
        // Ticks once a second for 120000 ms. For 95000 ms left, minutes is 1 and seconds is 95,
        // and seconds % 60 gives 35, so the label reads 1:35 after its prefix.
        new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {
                long millis = millisUntilFinished;
                //Convert milliseconds into minutes and seconds
                long minutes = millis / (1000 * 60);
                long seconds = millis / 1000;

                timer.setText("زمان باقیمانده: " + minutes + ":" + seconds % 60);
            }

            public void onFinish() {
                // When the two minutes run out the dialog closes, and the user must tap the
                // change-number link again to get a new code.
                dialog.dismiss();

            }
        }.start();

        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                // Only emptiness is checked here; the server decides whether the code is right.
                if (!TextUtils.isEmpty(et_code.getText().toString())) {
                    // The dialog closes before the request is sent, so a wrong code leaves the
                    // user with only the error snackbar.
                    dialog.dismiss();
                    postVerifyCode(et_code.getText().toString(), "", phoneNumber);
                } else {
                    Utils.showSnackBar(v, getContext(), getString(R.string.invalid_code));
                }


            }
        });

        dialog.show();
    }

    /**
     * Sends the phone number together with the code through the same editProfile endpoint that
     * postRegisterByPhone uses; the added code field is what turns the call into a verification.
     */
    private void postVerifyCode(String code, String isRegister, final String phoneNumber) {

        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ProfileData data = new ProfileData();
        data.setPhoneNumber(phoneNumber);
        data.setVeryfiCode(code);

        Call<ProfileDto> call = getApi.editProfile(data);


        call.enqueue(new Callback<ProfileDto>() {
            @Override
            public void onResponse(Call<ProfileDto> call, final Response<ProfileDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() +
                        " message : " + response.message() +
                        " code : " + response.code() +
                        " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (AccountFragment.this.isAdded() && AccountFragment.this.getActivity() != null) {

                        if (progressDialog.isShowing())
                            progressDialog.dismiss();

                        // On success the screen shows the verified number and hides the
                        // change-number link without reloading the profile.
                        tv_phone.setText("" + phoneNumber);
                        tv_change_number.setVisibility(View.GONE);
                        Gson gson = new Gson();
                        String json = SharePrefUtility.getConfig("token_list", "");
                        // Only an existing token list is updated: it is parsed from JSON, its
                        // finotoken is set from the response's fino value, and it is saved back.
                        // With no stored list nothing is written.
                        if (!TextUtils.isEmpty(json)) {
                            RegisterDetail tokenlist = gson.fromJson(json, new TypeToken<RegisterDetail>() {
                            }.getType());
                            tokenlist.setFinotoken(response.body().getData().getFino());
                            SharePrefUtility.SaveConfig("token_list", gson.toJson(tokenlist));
                        }


                    }
                }
                // An HTTP error closes the progress dialog and shows the server's raw error body;
                // an IOException while reading it is printed and leaves no snackbar.
                if (response != null && !response.isSuccessful() && AccountFragment.this.isAdded()) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    try {
                        Utils.showSnackBar(view, getContext(), response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


            }

            @Override
            public void onFailure(Call<ProfileDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                // As in postRegisterByPhone, a transport failure only closes the progress dialog
                // and hides the keyboard.
                if (AccountFragment.this.isAdded() && AccountFragment.this.getActivity() != null) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Utils.hideKeyboard(getActivity());
                }
            }
        });
    }
}
