/*
 * Lets the user edit their name, nickname, Persian birth date and avatar, with the form prefilled
 * from the profile held in LocalCache. Pressing the edit button sends the form through
 * EditProfileData. If an image was picked in onActivityResult, it first uploads that image with
 * updateAvarar and calls EditProfileData only after the upload succeeds. A 401 from either request
 * allows one token refresh per save, tracked in tokenRefreshed; refreshToken or
 * refreshTokenEditProfile then stores the new tokens and repeats the failed request. On success
 * the returned profile is written to the cache and to preferences, and the screen is closed with
 * onBackPressed.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.ProfileData;
import com.tallenex.tarikkhooneh.model.ProfileDto;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.PersianCalendar;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileFragment extends Fragment {

    private View view;
    private static final String TAG = EditProfileFragment.class.getSimpleName();

    /**
     * Key for the cached profile: it is read to prefill the form and overwritten with the server's
     * returned data after a successful save.
     */
    private static final String PROFILE_CACHE = "profile-cache";
    private GetApi getApi;
    private RelativeLayout main_view;
    private CircleImageView profile_image;
    /**
     * This static is never given a value here, so it keeps the int default of 0 until something
     * assigns it. It is both the request code sent by getExternalImage and the code
     * onActivityResult matches against.
     */
    public static int REQ_PHOTO;
    /**
     * Once set, it is never cleared, so every later save from this view uploads the avatar again
     * before editing the profile.
     */
    private String filePath; //path of the picked avatar image
    /**
     * Cleared on each edit click and set before the first refresh, so a second 401 in the same
     * save shows the sign-in message instead of refreshing again. The upload and profile paths
     * share it, so a refresh used by the upload also counts for the profile request that follows.
     */
    private boolean tokenRefreshed; //whether this save has already refreshed the token once

    @Override
    public void onDestroyView() {

        // Release resources held by the view.
        if (view != null)
            ViewUtils.releaseResourse(view);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // The support Fragment's private child fragment manager field is set to null by
            // reflection after detach. If the field is missing or inaccessible, the exception is
            // only printed and detach still completes.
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
        view = inflater.inflate(R.layout.fragment_edit_account, container, false);
        // The application context must be a Tarikkhooneh instance, otherwise this cast throws. The
        // API object is kept for every request this fragment sends.
        getApi = ((Tarikkhooneh) (getActivity().getApplicationContext())).getApi();
        EditText et_name = (EditText) view.findViewById(R.id.et_name);
        EditText et_nick_name = (EditText) view.findViewById(R.id.et_nick_name);
        EditText et_birthday = (EditText) view.findViewById(R.id.et_birthday);
        // Each click builds a new untitled dialog with three wheels. The wheels write into the
        // shared year, month and day fields, and OK copies those fields into the birthday text.
        et_birthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.date_picker);
                NumberPicker np_year = (NumberPicker) dialog.findViewById(R.id.np_year);
                NumberPicker np_month = (NumberPicker) dialog.findViewById(R.id.np_month);
                NumberPicker np_days = (NumberPicker) dialog.findViewById(R.id.np_days);
                TextView ok = (TextView) dialog.findViewById(R.id.ok);
                TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                // The year wheel covers 1330 to 1396, and all wheels wrap. A new NumberPicker
                // starts at its minimum, which matches the fields' initial values of 1330, 1 and
                // 1.
                np_year.setMinValue(1330);
                np_year.setMaxValue(1396);
                np_year.setWrapSelectorWheel(true);
                np_year.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        // These listeners fire only when a wheel moves, so an untouched wheel
                        // leaves its field at the previous value, which is the minimum the first
                        // time.
                        year = String.valueOf(newVal);

                    }
                });
                np_month.setMinValue(1);
                np_month.setMaxValue(12);
                np_month.setWrapSelectorWheel(true);
                np_month.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        month = String.valueOf(newVal);

                    }
                });
                np_days.setMinValue(1);
                np_days.setMaxValue(31);
                np_days.setWrapSelectorWheel(true);
                np_days.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                        day = String.valueOf(newVal);

                    }
                });

                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Single digits are zero-padded, so a pick of 1370, 5 and 9 gives
                        // "1370/05/09". That fixed ten-character layout is what EditProfileData's
                        // positional substrings expect.
                        if (month.length() == 1) {
                            month = "0" + month;
                        }
                        if (day.length() == 1) {
                            day = "0" + day;
                        }
                        et_birthday.setText(year + "/" + month + "/" + day);
                        // The isAdded check keeps the dialog from being dismissed or shown while
                        // the fragment is no longer attached to an activity.
                        if (isAdded()) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isAdded()) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });

                if (isAdded()) {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                }

            }
        });


        Button btn_edit = (Button) view.findViewById(R.id.btn_edit);
        profile_image = (CircleImageView) view.findViewById(R.id.profile_image);

        // Puts a white navigate-before icon, at action-bar size, as the button's left compound
        // drawable.
        btn_edit.setCompoundDrawables(
                new IconDrawable(getActivity(), MaterialIcons.md_navigate_before)
                        .colorRes(R.color.white).actionBarSize(), null, null, null);

        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        profile_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the ImagePicker activity. The chosen path comes back through
                // onActivityResult.
                getExternalImage(REQ_PHOTO, 2);
            }
        });


        // A null entry leaves every field at its layout defaults and the avatar unset.
        ProfileData profileDataCache = (ProfileData) LocalCache.get(PROFILE_CACHE);


        if (profileDataCache != null) {
            String firstName = "";
            String lastName = "";
            if (profileDataCache.getFirstName() != null) {
                firstName = profileDataCache.getFirstName();
            }
            if (profileDataCache.getLastName() != null) {
                lastName = profileDataCache.getLastName();
            }

            // The placeholder is a hint, like the nickname's below, so it is never saved as the
            // name.
            if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                et_name.setHint(getString(R.string.name_family));
            } else {
                // A save sends the whole entered name as the first name with an empty last name,
                // so joining the two parts here shows what was typed last time.
                et_name.setText(firstName + " " + lastName);
            }


            if (profileDataCache.getBirthDate() != null) {
                // The cached date uses dashes. They are turned into slashes before
                // Utils.getFormetedDate, and its result becomes the text that EditProfileData
                // later parses by position.
                et_birthday.setText(Utils.getFormetedDate(profileDataCache.getBirthDate().replaceAll("-", "/")));
            }

            if (!TextUtils.isEmpty(profileDataCache.getNickName())) {
                et_nick_name.setText(profileDataCache.getNickName());
            } else {
                et_nick_name.setHint(getString(R.string.nick_name));
            }


            if (!TextUtils.isEmpty(profileDataCache.getAvatar())) {
                // A non-empty avatar value is loaded by Glide as a URL. Otherwise a 100dp blue
                // account icon is shown.
                Glide.with(getContext()).load(profileDataCache.getAvatar()).into(profile_image);
            } else {
                profile_image.setImageDrawable(new IconDrawable(getActivity(), MaterialIcons.md_account_circle)
                        .colorRes(R.color.blue)
                        .sizeDp(100));
            }

        }


        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                // Resetting here gives each save attempt its own single token refresh.
                tokenRefreshed = false;


                // Without a picked image, only the profile fields are sent. Otherwise the upload
                // runs first and chains into EditProfileData when it succeeds.
                if (TextUtils.isEmpty(filePath)) {
                    EditProfileData(et_name.getText().toString(), et_nick_name.getText().toString(), et_birthday.getText().toString());

                } else {
                    // The mobile argument is always empty here. refreshToken only passes it back
                    // into this method.
                    updateAvarar(et_name.getText().toString(), et_nick_name.getText().toString(), "", et_birthday.getText().toString());

                }

            }
        });


        return view;
    }


    private void updateAvarar(String name, String nickname, String mobile, String bd) {
        File file = new File(filePath);
        // The picked file is sent as the multipart part named "avatar", with the file's own name
        // as the filename.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("avatar", file.getName(), requestFile);

        Call<ProfileDto> call = getApi.uploadAvatar(body);
        call.enqueue(new Callback<ProfileDto>() {
            @Override
            public void onResponse(Call<ProfileDto> call, final Response<ProfileDto> response) {
                Log.d(TAG, "onResponse() called with: " +
                        "call = [" + call + "], response = [" + response + "]");

                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " " + "code : " + response.code() + " raw : " + response.raw());
                // The upload shows no progress dialog of its own. The one shown during the save
                // comes from EditProfileData.
                if (response != null && response.isSuccessful()) {
                    if (isAdded()) {
                        if (getActivity() != null) {
                            EditProfileData(name, nickname, bd);
                            Utils.hideKeyboard(getActivity());
                        }
                    }
                    return;
                }

                if (response != null && !response.isSuccessful()) {
                    if (isAdded()) {
                        Integer code = response.code();
                        // On 401 the token is refreshed and the whole upload is retried, which
                        // runs EditProfileData again on success. Without a stored token list, or
                        // once this save has refreshed it, the user is asked to sign in again.
                        if (code == 401) {
                            Utils.hideKeyboard(getActivity());
                            RegisterDetail detail = Utils.getTokenList();
                            if (detail != null && !tokenRefreshed) {
                                tokenRefreshed = true;
                                refreshToken(detail.getToken(), detail.getRefreshToken(), name, nickname, mobile, bd);
                            } else {
                                Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                            }
                        } else {
                            // Any other failing status shows the generic server error string.
                            Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                        }
                    }

                    return;
                }
            }

            @Override
            public void onFailure(Call<ProfileDto> call, Throwable t) {
                // A network failure here only hides the keyboard. No message is shown and the
                // profile fields are not sent.
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    if (getActivity() != null) {
                        Utils.hideKeyboard(getActivity());
                    }
                }
            }
        });

    }


    /**
     * Used when the avatar upload returns 401: it posts the stored token pair with the device id,
     * and on a positive result repeats the upload with the same form values.
     */
    private void refreshToken(String token, String refreshToken, final String name, final String nickname,
                              String mobile, final String bd) {
        RegisterDetail detail = new RegisterDetail();
        detail.setRefreshToken(refreshToken);
        detail.setToken(token);
        detail.setDevice_id(Utils.getAdvertsimentId());
        Call<RegisterDto> callRefreshToken = getApi.postRefreshToken(detail);
        callRefreshToken.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, final Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: " +
                        "call = [" + call + "], response = [" + response + "]");

                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " " + "code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    // A successful HTTP status is not enough; the body's result flag decides
                    // whether the refresh worked. Either way, the server's message is shown.
                    if (response.body().isResult()) {
                        if (isAdded()) {
                            if (getActivity() != null) {
                                Utils.showSnackBar(view, getContext(), response.body().getMessage());
                                // The new token detail is saved as JSON under token_list before
                                // updateAvarar runs again, so it is in place when the retry is
                                // sent.
                                SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                                updateAvarar(name, nickname, mobile, bd);
                            }
                        }
                    } else {
                        if (isAdded()) {
                            if (getActivity() != null) {
                                Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            }
                        }
                    }
                    return;
                }

                // A failing HTTP status ends the flow with no message. tokenRefreshed stays true,
                // so the user must press edit again to retry.
                if (response != null && !response.isSuccessful()) {
                    return;
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    if (getActivity() != null) {
                        Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                    }
                }
            }
        });

    }

    /**
     * Sends the form to editProfile after converting the birthday. The upload path and both
     * token-refresh retries also call it, so it runs again after each successful refresh.
     */
    private void EditProfileData(String name, String nickName, String bd) {

        // An empty name stops the save before any request and asks the user to enter one. A
        // nickname or birthday may be empty.
        if (!TextUtils.isEmpty(name)) {
            // The dialog cannot be cancelled, so the user waits for a response. Every response and
            // failure branch dismisses it if it is still showing.
            final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();


            String date = "";
            if (!TextUtils.isEmpty(bd)) {
                // birthday is a Persian date as yyyy/MM/dd; the server expects a Gregorian one
                int year = Integer.valueOf(bd.substring(0, 4));
                // The fixed positions assume the zero-padded yyyy/MM/dd form written by the
                // dialog's OK button; "1370/05/09" gives 1370, 5 and 9. A shorter or differently
                // laid-out string makes substring or Integer.valueOf throw.
                int month = Integer.valueOf(bd.substring(5, 7));
                int day = Integer.valueOf(bd.substring(8, 10));
                Calendar calendar = PersianCalendar.getGregorianCalendar(year, month, day);
                int gregorianYear = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from zero, so one is added to get the usual month number.
                int gregorianMonth = calendar.get(Calendar.MONTH) + 1;
                int gregorianDay = calendar.get(Calendar.DAY_OF_MONTH);
                // Formatting ints with %s adds no zero padding: year 1991, MONTH 6 and day 3 give
                // "1991-7-3".
                date = String.format("%s-%s-%s", gregorianYear, gregorianMonth, gregorianDay);
            }

            final ProfileData profileData = new ProfileData();
            profileData.setFirstName(name);
            // The whole name goes into the first name, so the last name is always sent empty.
            profileData.setLastName("");
            profileData.setNickName(nickName);
            Log.d(TAG, "EditProfileData: date>>>> " + date);
            // With no birthday entered, the birth date is left unset instead of being sent empty.
            if (!TextUtils.isEmpty(date)) {
                profileData.setBirthDate(date);
            }

            Call<ProfileDto> call = getApi.editProfile(profileData);
            call.enqueue(new Callback<ProfileDto>() {
                @Override
                public void onResponse(Call<ProfileDto> call, final Response<ProfileDto> response) {
                    Log.d(TAG, "onResponse() called with: " +
                            "call = [" + call + "], response = [" + response + "]");

                    Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " " + "code : " + response.code() + " raw : " + response.raw());
                    if (response != null && response.isSuccessful()) {
                        if (isAdded()) {
                            if (getActivity() != null) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Utils.hideKeyboard(getActivity());
                                // The server's returned data replaces the cached profile, so
                                // reopening this screen prefills from what the server stored. The
                                // same data is also saved as JSON under "profile".
                                LocalCache.put(PROFILE_CACHE, response.body().getData());
                                SharePrefUtility.SaveConfig("profile",new Gson().toJson(response.body().getData()));

                                // Backing out of the activity closes the edit screen once the save
                                // is done.
                                getActivity().onBackPressed();
                            }
                        }
                        return;
                    }

                    if (response != null && !response.isSuccessful()) {
                        if (isAdded()) {
                            Integer code = response.code();
                            // The dialog is dismissed before the refresh because the retried
                            // EditProfileData call opens a new one.
                            if (code == 401) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Utils.hideKeyboard(getActivity());
                                RegisterDetail detail = Utils.getTokenList();
                                if (detail != null && !tokenRefreshed) {
                                    tokenRefreshed = true;
                                    refreshTokenEditProfile(detail.getToken(), detail.getRefreshToken(), name, nickName, "", bd);
                                } else {
                                    Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                                }
                            } else {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                try {
                                    // The raw error body text is shown to the user as is. If
                                    // reading it fails, the stack trace is printed and nothing is
                                    // shown.
                                    Utils.showSnackBar(view, getContext(), response.errorBody().string());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        return;
                    }
                }

                @Override
                public void onFailure(Call<ProfileDto> call, Throwable t) {
                    // On a network failure, the dialog and keyboard are cleared but no message is
                    // shown.
                    Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                    if (isAdded()) {
                        if (getActivity() != null) {
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            Utils.hideKeyboard(getActivity());
                        }
                    }
                }
            });
        } else {
            Utils.showSnackBar(view, getContext(), getString(R.string.enter_name));
        }
    }

    /**
     * Used when the profile request itself returns 401. It matches refreshToken except that a
     * positive result repeats EditProfileData instead of the upload.
     */
    private void refreshTokenEditProfile(String token, String refreshToken, final String name, final String nickname,
                                         String mobile, final String bd) {
        RegisterDetail detail = new RegisterDetail();
        detail.setRefreshToken(refreshToken);
        detail.setToken(token);
        detail.setDevice_id(Utils.getAdvertsimentId());
        Call<RegisterDto> callRefreshToken = getApi.postRefreshToken(detail);
        callRefreshToken.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, final Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: " +
                        "call = [" + call + "], response = [" + response + "]");

                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " " + "code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded()) {
                            if (getActivity() != null) {
                                Utils.showSnackBar(view, getContext(), response.body().getMessage());
                                SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                                // The retry runs with tokenRefreshed already true, so another 401
                                // shows the sign-in message rather than refreshing again.
                                EditProfileData(name, nickname, bd);
                            }
                        }
                    } else {
                        if (isAdded()) {
                            if (getActivity() != null) {
                                Utils.showSnackBar(view, getContext(), response.body().getMessage());
                            }
                        }
                    }
                    return;
                }

                // A failing HTTP status ends the save silently, as it does in refreshToken.
                if (response != null && !response.isSuccessful()) {
                    return;
                }

            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    if (getActivity() != null) {
                        // A network failure during refresh shows the generic server error and does
                        // not retry.
                        Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                    }
                }
            }
        });


    }

    /**
     * Instance fields rather than locals, so the wheel listeners and the OK handler can share
     * them. Their values carry over from one opening of the dialog to the next.
     */
    String year = "1330", month = "1", day = "1";


    /**
     * The pickFrom value is passed through unchanged as the pick_from extra. A size of 300 and
     * cropping off are always requested.
     */
    void getExternalImage(int requestCode, int pickFrom) {
        Intent pickPhoto = new Intent(getActivity(), ImagePicker.class);
        pickPhoto.putExtra("pick_from", pickFrom);
        pickPhoto.putExtra("size", 300);
        pickPhoto.putExtra("isCrop", false);
        startActivityForResult(pickPhoto, requestCode);
    }


    String imageUrl;

    @Override
    public void onActivityResult(int reqcode, int resultcode, Intent image) {
        super.onActivityResult(reqcode, resultcode, image);
        // Only results for REQ_PHOTO that carry an intent with extras are used; any other result
        // leaves filePath unchanged.
        if (reqcode == REQ_PHOTO && image != null) {
            Bundle extras = image.getExtras();
            if (extras != null) {
                try {
                    // The data_uri extra is treated as a plain file path. It is used both for the
                    // preview here and for the upload in updateAvarar.
                    filePath = extras.getString("data_uri");
                    Log.d(TAG, "onActivityResult: avatar path:" + filePath);
                    // Any exception during the preview is printed and swallowed. filePath may
                    // already be set by then, so the next save will still try to upload it.
                    Glide.with(getContext()).load(new File(filePath)).into(profile_image);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
