/*
 * Shows a login dialog that signs a user in either by phone number plus a verification code or by
 * Google account. The phone path runs postRegisterByPhone, which opens showDialogEnterCode when
 * the server's result flag is true; that dialog's submit button calls postVerifyCode. The Google
 * path builds a GoogleApiClient and starts the sign-in activity, and onActivityResult passes the
 * ID token and email to postGoogleTokenToServer. Both final steps, on a positive server result,
 * save the response detail and its profile as JSON in shared preferences, log login events, call
 * the host's init callback and dismiss this fragment. Fields shared across these steps are the
 * inflated view used as the snackbar anchor, the GetApi client set in onCreateView, and the Google
 * client and its progress dialog, which the lifecycle callbacks release.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.InitDrawerCallback;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.RegisterBodyModel;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.components.MobileNumber;

import java.lang.reflect.Field;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginDialogFragment extends DialogFragment {
    private static final String TAG = "LoginDialogFragment";
    /**
     * Root of the inflated layout, set in onCreateView; every network callback uses it as the
     * snackbar anchor, and onDestroyView releases its resources.
     */
    private    View view;
    private Dialog dialogCode;
    /**
     * Set in onCreateView, so each post method assumes onCreateView has already run.
     */
    private GetApi getApi;
    TextView tv_login_google;
    /**
     * Set only when the host is HomeActivity; for any other host it stays null, which is why every
     * init() call is null-checked.
     */
    private InitDrawerCallback callback;
    /**
     * Null until the Google button is tapped, and a new client is built on each tap; each
     * lifecycle method checks for null before releasing it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Shown by the Google button and kept open through the sign-in activity; only onActivityResult
     * on failure or the postGoogleTokenToServer callbacks dismiss it.
     */
    private ProgressDialog mProgressDialog;
    String from="";

    public LoginDialogFragment() {

    }

    @Override
    public void onStop() {
        super.onStop();

        // stopAutoManage undoes the enableAutoManage registration on the activity before
        // disconnecting. The same release runs in onPause and onDestroyView, so the client is
        // dropped as soon as the fragment pauses; onActivityResult reads the result from the
        // intent through the static Auth helper, not through this client.
        if (mGoogleApiClient != null){
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mGoogleApiClient != null){
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any exception while releasing views or the client is printed and not rethrown, so the
        // view teardown still completes.
        try {
            if (view != null) {
                ViewUtils.releaseResourse(view);
            }

            if (mGoogleApiClient != null){
                mGoogleApiClient.stopAutoManage(getActivity());
                mGoogleApiClient.disconnect();
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        // The cast assumes HomeActivity implements InitDrawerCallback; this is the only place
        // callback is assigned.
        if (context instanceof HomeActivity) {
            this.callback = (InitDrawerCallback) context;
        }

        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the private child fragment manager field of the support Fragment by
            // reflection after detaching. If the field is not found or cannot be written, the
            // exception is printed and detaching carries on normally.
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
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the window gets content, which the base DialogFragment
        // adds later from onCreateView's view; it removes the dialog's title bar.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Sends one screen view and one event to the application's analytics tracker, with the same
     * fixed string as screen name, category, action and label.
     */
    private void sendScreenView() {
        Tracker mTracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("LoginDialogFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("LoginDialogFragment")
                .setAction("LoginDialogFragment")
                .setLabel("LoginDialogFragment")
                .build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view into its dialog
        // itself.
        view = inflater.inflate(R.layout.login_register_dialog, container, false);
        getApi = ((Tarikkhooneh)getActivity().getApplicationContext()).getApi();
        sendScreenView();

        TextView tv_login_phone=view.findViewById(R.id.tv_login);
        // setCompoundDrawables uses the drawable's current bounds, so the icon's size comes from
        // actionBarSize() rather than from intrinsic bounds.
        tv_login_phone.setCompoundDrawables(new IconDrawable(getContext(), MaterialIcons.md_phone_android).colorRes(R.color.white).actionBarSize(),null,null,null);

        TextView tv_google=view.findViewById(R.id.tv_login_google);
        // The WithIntrinsicBounds variant sizes the drawable from its own intrinsic width and
        // height.
        tv_google.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.google),null,null,null);

        tv_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not cancelable, so the user cannot close it; it waits for the sign-in result
                // and, on success, for the server's reply.
                mProgressDialog = new ProgressDialog(getContext());
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // requestIdToken with the server client id makes getIdToken() on the returned
                // account carry a token for the backend, and requestEmail makes getEmail()
                // available; both are passed to postGoogleTokenToServer.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getString(R.string.server_client_id))
                        .requestEmail()
                        .build();

                // enableAutoManage ties connect and disconnect to the activity's lifecycle and
                // reports failures only to the log here.
                mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                        .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                Log.d(TAG, "onConnectionFailed() called with: connectionResult = [" + connectionResult + "]");
                            }
                        })
                        .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                        .build();

                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with Config.RC_SIGN_IN as request code.
                startActivityForResult(signInIntent, Config.RC_SIGN_IN);
            }
        });

        tv_login_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain Dialog rather than a fragment, so it is not restored after a
                // configuration change.
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.register_by_phone_dialog);
                final MobileNumber et_mobile = dialog.findViewById(R.id.mobile_number);
                final EditText et_nick_name_phone = dialog.findViewById(R.id.et_nick_name);
                Button btn_register = dialog.findViewById(R.id.btn_register);
                btn_register.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception in this handler is caught and ignored, leaving the phone
                        // dialog as it is.
                        try {
                            Utils.hideKeyboard(getActivity());
                            if (et_mobile.validate()) {
                                    // postRegisterByPhone uses getContext() and getString(), which
                                    // need the fragment attached; when it is not, nothing is sent
                                    // and the phone dialog stays open.
                                    if (isAdded()) {
                                        postRegisterByPhone(Utils.getMobileNumber(et_mobile.getMobileNumber()), et_nick_name_phone.getText().toString());
                                        // Dismissed only after the request is queued; on an
                                        // invalid number the dialog stays open with a snackbar
                                        // instead.
                                        dialog.dismiss();
                                    }
                            } else {
                                Utils.showSnackBar(v, getContext(), getString(R.string.invalid_mobile));
                            }

                        }catch (Exception ex){

                        }
                    }
                });

                dialog.show();
            }
        });
        return view;
    }

    /**
     * Queues a registration request for the phone number and, on a positive result, opens the code
     * dialog; every outcome closes the local progress dialog only if the fragment is still added.
     */
    private void postRegisterByPhone(String mobile, String nick_name) {

        // Local and final so the callback below can close exactly this dialog, independent of
        // mProgressDialog.
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final RegisterBodyModel registerModel = new RegisterBodyModel();
        registerModel.setPhoneNumber(mobile);
        // An empty nickname is left unset, so the model keeps whatever default it has.
        if (!TextUtils.isEmpty(nick_name))
            registerModel.setNickName(nick_name);
        registerModel.setDeviceId(Utils.getAdvertsimentId());
        registerModel.setDeviceModel(Utils.getDeviceName());
        registerModel.setGcmId(Utils.getGcmId());

        // enqueue runs the call asynchronously; Retrofit on Android delivers the callbacks on the
        // main thread, so UI work in them is allowed.
        Call<RegisterDto> call = getApi.postRegisterByPhone(registerModel);

        call.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                // Outcomes: HTTP success with result true opens the code dialog, HTTP success with
                // result false shows the server's message, an HTTP error shows the wrong-mobile
                // text, and a network failure goes to onFailure.
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        // The response can arrive after the fragment is removed; the isAdded check
                        // keeps getContext() and getString() from being used then.
                        if (isAdded()) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            // The nickname and phone number are read back from the request model
                            // so the verification call sends the same values.
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            //open code dialog
                            showDialogEnterCode(registerModel.getNickName(),registerModel.getPhoneNumber());
                        }
                    } else {
                        if (isAdded()) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                        }
                    }

                } else {
                    if (response != null && !response.isSuccessful()) {
                        if (isAdded()) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            Utils.showSnackBar(view, getContext(), getString(R.string.wrong_mobile));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                // Network failure or an exception while building or parsing the call; the user
                // sees the generic server-error text.
                Log.d(TAG, "onFailure: postRegisterByPhone " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });

    }
    /**
     * Opens a non-cancelable dialog for the code with a two-minute countdown; it closes on the
     * cancel button, when the timer finishes, or on submit with a non-empty code.
     */
    private void showDialogEnterCode(final String nick_name, final String mobile) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.enter_verify_code_dialog);
        dialog.setCancelable(false);
        final EditText et_code = dialog.findViewById(R.id.et_code);
        Button btn_submit = dialog.findViewById(R.id.btn_register);

        Button btn_cancel = dialog.findViewById(R.id.cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


        final TextView text = dialog.findViewById(R.id.timer);
        // Runs for 120000 ms, ticking every 1000 ms. With 95000 ms left, sec is 95 and the label
        // ends with 95/60 = 1 and 95%60 = 35, giving "1:35"; seconds are not zero-padded, so 65000
        // ms shows "1:5".
        CountDownTimer     mCountDownTimer = new CountDownTimer(120000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

                final long sec = millisUntilFinished / 1000;
                text.setText("زمان باقیمانده: " + sec / 60 + ":" + sec % 60);
            }

            @Override
            public void onFinish() {
                try {
                    // Closes the code dialog when time runs out, if the fragment is still added
                    // and the dialog is still showing; exceptions are printed.
                    if (isAdded() && dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        mCountDownTimer.start();


        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideKeyboard(getActivity());
                // Only emptiness is checked here; the server decides whether the code is right.
                // The snackbar is anchored to the button, since the parameter named view hides the
                // field.
                if (!TextUtils.isEmpty(et_code.getText().toString())) {
                    // The code dialog is closed before the request, so a rejected code leaves only
                    // a snackbar and no open code dialog.
                    dialog.dismiss();
                    if (isAdded())
                        postVerifyCode(et_code.getText().toString(), nick_name, mobile);
                } else
                    Utils.showSnackBar(view, getContext(), getString(R.string.invalid_code));
            }
        });

        dialog.show();

    }

    /**
     * Sends the entered code with the phone number and, on a positive result, stores the login
     * data and closes this fragment; unlike postRegisterByPhone, it sets no GCM id.
     */
    private void postVerifyCode(String verify_code, String nick_name, String mobile) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final RegisterBodyModel model = new RegisterBodyModel();
        model.setVerifyCode(verify_code);
        model.setPhoneNumber(mobile);
        if (!TextUtils.isEmpty(nick_name))
            model.setNickName(nick_name);
        model.setDeviceId(Utils.getAdvertsimentId());
        model.setDeviceModel(Utils.getDeviceName());
        Call<RegisterDto> call = getApi.postVerifyCode(model);

        call.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded()) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            Gson gson = new Gson();
                            // The whole detail object is stored as JSON under "token_list" and its
                            // profile separately under "profile"; both calls assume getDetail() is
                            // not null on a positive result.
                            SharePrefUtility.SaveConfig("token_list",gson.toJson(response.body().getDetail()));
                            SharePrefUtility.SaveConfig("profile",gson.toJson(response.body().getDetail().getProfile()));
                            try {
                                // The event token string is passed to the library unchanged; any
                                // exception from the tracking calls is printed so the login still
                                // completes.
                                AdjustEvent adjustEvent = new AdjustEvent("iq3cn8");
                                Adjust.trackEvent(adjustEvent);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                Answers.getInstance().logLogin(new LoginEvent());
                            }catch (Exception e){
                                e.printStackTrace();
                            }


                            // Called after the preferences are saved, then the fragment dismisses
                            // itself.
                            if (callback != null)
                                callback.init();

                            // dismiss() throws IllegalStateException if the host's state has
                            // already been saved; it is caught and printed so the callback does
                            // not crash.
                            try {
                                dismiss();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        if (isAdded()) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                        }
                    }

                } else {
                    // On an HTTP error only the progress dialog is closed; no message is shown for
                    // this path.
                    if (response != null && !response.isSuccessful()) {
                        if (isAdded()) {
                            if (progressDialog.isShowing())
                                progressDialog.dismiss();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: postVerifyCode " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: called");

        // Results with any other request code are ignored here beyond the super call.
        if (requestCode == Config.RC_SIGN_IN) {
            //Get the ID token
            //The ID token is filled when calling requestIdToken(...) when configuring the GoogleSignInOptions.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            Log.i(TAG, "onActivityResult: result " + result.isSuccess() + " " + result.toString() + " status : " + result.getStatus());
            // On failure the user sees a snackbar and the shared progress dialog from the Google
            // button is closed; on success that dialog stays open until the server replies.
            if (result.isSuccess()) {

                GoogleSignInAccount acct = result.getSignInAccount();
                Log.d(TAG, "onActivityResult: " + acct.getId() + " " + acct.getDisplayName() + " " + acct.getPhotoUrl());
                postGoogleTokenToServer(acct.getIdToken(), acct.getEmail());
            } else {
                Utils.showSnackBar(view,getContext(),getString(R.string.unsuccefull_google_auth));
                try {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends the Google ID token and email with device data to the backend; it creates no progress
     * dialog and closes the one shown by the Google button.
     */
    private void postGoogleTokenToServer(String tokenId,String email) {
        RegisterBodyModel model = new RegisterBodyModel();
        model.setToken_id(tokenId);
        model.setEmail(email);
        model.setDeviceId(Utils.getAdvertsimentId());
        model.setDeviceModel(Utils.getDeviceName());
        model.setGcmId(Utils.getGcmId());
        Call<RegisterDto> call = getApi.postGoogleToken(model);

        call.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        // Besides isAdded, also requires a non-null activity before touching the
                        // UI, the same as in the failure branches below.
                        if (isAdded()&&getActivity()!=null) {
                            if (mProgressDialog!=null&&mProgressDialog.isShowing())
                                mProgressDialog.dismiss();
                            try {
                                // Here the login event is logged before the preferences are saved,
                                // while in postVerifyCode it is logged after; the stored data and
                                // the final steps are the same.
                                Answers.getInstance().logLogin(new LoginEvent());
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            Gson gson = new Gson();
                            SharePrefUtility.SaveConfig("token_list",gson.toJson(response.body().getDetail()));
                            SharePrefUtility.SaveConfig("profile",gson.toJson(response.body().getDetail().getProfile()));

                            try {
                                AdjustEvent adjustEvent = new AdjustEvent("iq3cn8");
                                Adjust.trackEvent(adjustEvent);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            // Runs only after both preference keys are written, then the fragment
                            // dismisses itself with the same IllegalStateException guard as the
                            // phone path.
                            if (callback != null)
                                callback.init();

                            try {
                                dismiss();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }

                        }
                    } else {
                        if (getActivity()!=null&&isAdded()) {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                                mProgressDialog.dismiss();
                            Utils.showSnackBar(view, getContext(), response.body().getMessage());
                        }
                    }

                } else {
                    // An HTTP error only closes the progress dialog, with no message to the user.
                    if (response != null && !response.isSuccessful() &&getActivity()!=null&& isAdded()) {
                            if (mProgressDialog != null && mProgressDialog.isShowing())
                                mProgressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: postVerifyCode " + t.getStackTrace().toString() + " " + t.getMessage());
                // A network failure shows the generic server-error text, with the same activity
                // and isAdded guard as the response branches.
                if (getActivity()!=null&&isAdded()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }


}
