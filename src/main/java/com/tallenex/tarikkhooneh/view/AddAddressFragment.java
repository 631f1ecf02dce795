/*
 * Collects a new delivery address in a form, checks it, and posts it to the server, then returns
 * to the previous screen on success. The city field opens SearchCitiesActivity, and the chosen
 * city name and id come back through LocalCache, which onResume copies into the field and cityId.
 * The add button checks the fields in a fixed order, then addAddressToServer builds an
 * AddressModel and enqueues the request. A 401 answer triggers refreshToken once, which saves the
 * new tokens and resubmits the same values. Each callback checks isAdded and getActivity before
 * touching the UI, because answers can arrive after the fragment has left.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.AddressDto;
import com.tallenex.tarikkhooneh.model.AddressModel;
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

public class AddAddressFragment extends Fragment {

    private static final String TAG = AddAddressFragment.class.getSimpleName();
    /**
     * Kept as a field because onResume and the submit handler both read it after onCreateView has
     * returned.
     */
    private EditText et_address_city;
    private GetApi getApi;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh
    /**
     * Root of the inflated layout, kept so onDestroyView can release it and the callbacks have a
     * view to anchor snackbars on.
     */
    private View view;
    /**
     * Stays 0 until onResume finds a "cityId" in LocalCache, and addAddressToServer sends whatever
     * value it holds at that moment.
     */
    private int cityId = 0;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // Releases the resources of the inflated root before the view hierarchy is torn down.
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drop the child fragment manager so a reattached fragment does not reuse a stale one
        try {
            // If the support library has no field of this name, the exception is caught and
            // printed, so detaching still completes.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs when SearchCitiesActivity closes, which is how the picked city
        // reaches the field. This fragment never removes these keys, so a later visit shows the
        // last city chosen.
        if (LocalCache.get("cityname") != null) {
            String result = (String) LocalCache.get("cityname");
            et_address_city.setText(result);
        }
        if (LocalCache.get("cityId") != null) {
            // The cast unboxes the cached object and assumes an Integer was stored under "cityId".
            cityId = (int) LocalCache.get("cityId");

        }
    }

    /**
     * Reports the same screen name to both the Google Analytics tracker and Answers.
     */
    private void sendScreenView() {
        Log.d(TAG, "sendScreenView() called");
        Tracker tracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("AddAdress");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("AddAdress"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_add_address, container, false);
        // getApi must be set here, before any click, because addAddressToServer and refreshToken
        // use it.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        sendScreenView();
        final EditText et_address_name = (EditText) view.findViewById(R.id.et_address_name);
        et_address_city = (EditText) view.findViewById(R.id.et_address_city);
        // Places the drop-down icon in the start drawable slot so the field looks like a picker.
        et_address_city.setCompoundDrawables(new IconDrawable(getContext(), MaterialIcons.md_arrow_drop_down).colorRes(R.color.hint).actionBarSize(), null, null, null);
        final EditText et_address_detail = (EditText) view.findViewById(R.id.et_address_detail);

        final EditText et_address_postCode = (EditText) view.findViewById(R.id.et_address_postCode);
        final EditText et_address_reciever = (EditText) view.findViewById(R.id.et_address_reciever);
        final EditText et_address_reciever_phone = (EditText) view.findViewById(R.id.et_address_reciever_phone);
        Button btn_add_address = (Button) view.findViewById(R.id.btn_add_address);

        // Tapping the city field opens the search screen rather than relying on typed input.
        et_address_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchCitiesActivity.class);
                startActivity(intent);
            }
        });
        btn_add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: city, detail, receiver, receiver phone present, then
                // phone length, and the first one that fails shows its own snackbar. Name and
                // postal code are optional and may be sent empty.
                if (!TextUtils.isEmpty(et_address_city.getText().toString())) {
                    if (!TextUtils.isEmpty(et_address_detail.getText().toString())) {
                        if (!TextUtils.isEmpty(et_address_reciever.getText().toString())) {
                            if(!TextUtils.isEmpty(et_address_reciever_phone.getText().toString())){
                                // Only the character count is checked. A 10-character entry such
                                // as "0912345678" fails and shows add_address_reciever_phone,
                                // while any 11 characters pass.
                                if(et_address_reciever_phone.getText().toString().length() == 11 ) {
                                    Utils.hideKeyboard(getActivity());
                                    addAddressToServer(et_address_name.getText().toString(), et_address_city.getText().toString(), et_address_detail.getText().toString(), et_address_postCode.getText().toString(),
                                            et_address_reciever.getText().toString(),et_address_reciever_phone.getText().toString());

                                } else Utils.showSnackBar(v, getContext(), getString(R.string.add_address_reciever_phone));
                            }else Utils.showSnackBar(v, getContext(), getString(R.string.please_add_address_reciever_phone));

                            }else Utils.showSnackBar(v, getContext(), getString(R.string.add_address_reciever));

                    } else Utils.showSnackBar(v, getContext(), getString(R.string.enter_address));
                } else Utils.showSnackBar(v, getContext(), getString(R.string.enter_address_city));
            }
        });
        return view;
    }


    private void addAddressToServer(String title, String city,
                                    String detail, String postalCode,String reciverName ,String recieverMobile) {
        // The dialog cannot be cancelled by the user, so each callback path has to dismiss it. A
        // resubmission after a token refresh shows a new dialog of its own.
        final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        final AddressModel addressModel = new AddressModel();
        addressModel.setAddressDetails(detail);
        addressModel.setPostalCode(postalCode);
        addressModel.setTitle(title);
        addressModel.setCity_name(city);
        // cityId is read when the request is built, so a retry after a refresh sends the value
        // current at that time.
        addressModel.setCityId(cityId);
        addressModel.setActive(true);
        addressModel.setReceiver_name(reciverName);
        addressModel.setReceiver_phone(recieverMobile);
        // The request runs asynchronously. Retrofit delivers the callbacks on the Android main
        // thread, which is why they can touch views directly.
        getApi.addAddress(addressModel).enqueue(new Callback<AddressDto>() {
            @Override
            public void onResponse(Call<AddressDto> call, Response<AddressDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        Utils.hideKeyboard(getActivity());
                        // A successful HTTP answer can still carry a false result flag. In both
                        // cases the server's detail text is shown.
                        if (response.body().isResult()) {
                            Utils.showSnackBar(view, getContext(), response.body().getDetail());
                            AddressDto addressDto = response.body();
                            // Replaces anything cached under "address-cache" with the results list
                            // from the response.
                            LocalCache.put("address-cache", addressDto.getData().getResults());
                            // Leaving after 1000 ms gives the snackbar time to be seen before the
                            // back navigation, unless the user has left the screen meanwhile.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded() && getActivity() != null)
                                        getActivity().onBackPressed();
                                }
                            }, 1000);
                        } else {
                            Utils.showSnackBar(view, getContext(), response.body().getDetail());
                        }
                    }
                } else if (response != null && !response.isSuccessful()) {
                    // Every non-success code dismisses the dialog, but only 401 gets further
                    // handling; other codes show no message.
                    if (isAdded() && getActivity() != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (response.code() == 401) {
                        RegisterDetail registerDetail = Utils.getTokenList();
                        if (registerDetail != null && !tokenRefreshed) {
                            // A stored token pair is needed to refresh, once; without one, or once
                            // refreshed, the user is asked to sign in again.
                            tokenRefreshed = true;
                            // The original arguments are passed along so the retry resends exactly
                            // what the user entered.
                            refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken(), title, city,
                                       detail, postalCode,reciverName,recieverMobile);
                        }else if (isAdded() && getActivity() != null) {
                            // Shown when no token pair is stored, or when a refresh has already
                            // been tried for this fragment.
                            Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AddressDto> call, Throwable t) {
                // Reached for transport failures such as no connection or a timeout, not for HTTP
                // error codes.
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Utils.showSnackBar(view, getContext(), getString(R.string.address_added_unsuccess));
                }
            }
        });
    }

    /**
     * Sends the current token, the refresh token and the device id. On success it saves the new
     * token detail and calls addAddressToServer again with the same field values. tokenRefreshed
     * is never reset, so a second 401 ends at the sign-in message.
     */
    private void refreshToken(String token, String refreshToken, final String title, final String city,
                               final String detail, final String postalCode  , final String reciverName  , final String reciverMobile) {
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
                            // The new token detail is written as JSON under "token_list" before
                            // the retry starts.
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            addAddressToServer(title , city , detail ,postalCode , reciverName ,reciverMobile);
                        }
                    } else if (isAdded() && getActivity() != null) {
                        // A refused refresh shows the server's message and does not retry, so the
                        // address is not saved.
                        Utils.showSnackBar(view, getContext(), response.body().getMessage());
                    }
                } else if (response != null && !response.isSuccessful() && isAdded() && getActivity() != null) {
                    // An HTTP failure of the refresh itself shows a generic server error. No
                    // further attempt is made.
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                // A transport failure during refresh also ends with the generic server error.
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }

}
