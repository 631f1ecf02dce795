/*
 * Collects a new delivery address from a form, checks the required fields and posts it to the
 * server through the application's shared API client. Tapping the city field opens a city search
 * screen, and onActivityResult puts the chosen name in the field and the id in cityId, which
 * addAddressToServer reads later. On success the returned address list is written to the local
 * cache and the activity closes with a result code after one second. On HTTP 401 it sends the
 * stored tokens for a refresh, saves the new ones and resubmits the same form values.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.AddressDto;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddAdressesActivity extends AppCompatActivity {

    private static final String TAG = AddressActivity.class.getSimpleName();
    private GetApi getApi;
    private RelativeLayout rl_main;
    private EditText et_address_city;
    /**
     * Stays 0 until the search screen returns data carrying a "cityId" extra, and it is sent in
     * the request as it stands at submit time.
     */
    private int cityId = 0;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: called");
    }

    /**
     * The toolbar's home arrow (android.R.id.home) closes the screen without setting a result, and
     * any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The base context is wrapped before any view is inflated, so layouts and resources use the
     * wrapped context's right-to-left configuration.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_addresses);
        Log.d(TAG, "onCreate: called");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView txt_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        txt_title.setText(getString(R.string.add_new_address));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // A right-pointing arrow serves as the Up indicator, matching a right-to-left layout where
        // "back" points right.
        actionBar.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right).colorRes(R.color.white).actionBarSize());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // View.setElevation exists only from API 21 (Lollipop), so the call is skipped on older
        // devices.
        if (android.os.Build.VERSION_CODES.LOLLIPOP <= android.os.Build.VERSION.SDK_INT) {
            toolbar.setElevation(8.0f);
        }

        // The cast requires the app's Application class to be Tarikkhooneh, and the API client is
        // taken from it rather than built here.
        getApi = ((Tarikkhooneh) getApplicationContext()).getApi();

        rl_main = (RelativeLayout) findViewById(R.id.rl_main);

        final EditText et_address_name = (EditText) findViewById(R.id.et_address_name);
        et_address_city = (EditText) findViewById(R.id.et_address_city);
        // The drop-down icon is set as the left compound drawable so the field reads as a picker,
        // and the icon has no bounds beyond what actionBarSize gives it.
        et_address_city.setCompoundDrawables(new IconDrawable(getApplicationContext(),
                MaterialIcons.md_arrow_drop_down)
                .colorRes(R.color.hint)
                .actionBarSize(), null, null, null);
        final EditText et_address_detail = (EditText) findViewById(R.id.et_address_detail);
        final EditText et_address_postCode = (EditText) findViewById(R.id.et_address_postCode);
        Button btn_add_address = (Button) findViewById(R.id.btn_add_address);
        final EditText et_address_reciever = (EditText) findViewById(R.id.et_address_reciever);
        final EditText et_address_reciever_phone = (EditText) findViewById(R.id.et_address_reciever_phone);

        // The search screen is started for a result with request code Config.Search_ADDRESSES, and
        // onActivityResult matches on that same code.
        et_address_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AddAdressesActivity.this, SearchCitiesActivity.class);
                AddAdressesActivity.this.startActivityForResult(intent, Config.Search_ADDRESSES);

            }
        });

        btn_add_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in order: city, address detail, receiver name, receiver phone, then
                // phone length. The first one that fails shows its own message and stops there.
                // Title and postal code are optional and are sent as typed, even when empty.
                if (!TextUtils.isEmpty(et_address_city.getText().toString())) {
                    if (!TextUtils.isEmpty(et_address_detail.getText().toString())) {
                        if (!TextUtils.isEmpty(et_address_reciever.getText().toString())) {
                            if (!TextUtils.isEmpty(et_address_reciever_phone.getText().toString())) {
                                // Only the length is checked, not the characters. An 11-character
                                // entry passes and goes to the server, while a 10-character one
                                // shows the add_address_reciever_phone message.
                                if (et_address_reciever_phone.getText().toString().length() == 11) {
                                    Utils.hideKeyboard(AddAdressesActivity.this);
                                    addAddressToServer(et_address_name.getText().toString(),
                                            et_address_city.getText().toString(),
                                            et_address_detail.getText().toString(),
                                            et_address_postCode.getText().toString(),
                                            et_address_reciever.getText().toString(),
                                            et_address_reciever_phone.getText().toString());
                                } else {
                                    Utils.showSnackBar(view, getApplicationContext(), getString(R.string.add_address_reciever_phone));
                                }
                            } else {
                                Utils.showSnackBar(view, getApplicationContext(), getString(R.string.please_add_address_reciever_phone));
                            }
                        } else {
                            Utils.showSnackBar(view, getApplicationContext(), getString(R.string.add_address_reciever));
                        }
                    } else {
                        Utils.showSnackBar(view, getApplicationContext(), getString(R.string.enter_address));
                    }
                } else {
                    Utils.showSnackBar(view, getApplicationContext(), getString(R.string.enter_address_city));
                }
            }
        });
    }

    /**
     * Shows a blocking progress dialog, builds an AddressModel from the form values plus cityId,
     * and enqueues the call. Retrofit runs the request in the background and reports back through
     * the callback. The six arguments are kept final so that refreshToken can hand them back here
     * for a retry.
     */
    private void addAddressToServer(final String title,
                                    final String cityName,
                                    final String address,
                                    final String postalCode,
                                    final String receiverName,
                                    final String recieverMobile) {

        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        // The dialog cannot be cancelled, so the form can't be submitted again while a request is
        // in flight. Each callback outcome below dismisses it once the context check passes.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        final AddressModel addressModel = new AddressModel();
        addressModel.setAddressDetails(address);
        addressModel.setPostalCode(postalCode);
        addressModel.setTitle(title);
        addressModel.setCity_name(cityName);
        addressModel.setCityId(cityId);
        // Every address added from this screen is sent as active.
        addressModel.setActive(true);
        addressModel.setReceiver_name(receiverName);
        addressModel.setReceiver_phone(recieverMobile);

        getApi.addAddress(addressModel).enqueue(new Callback<AddressDto>() {
            @Override
            public void onResponse(final Call<AddressDto> call, final Response<AddressDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() +
                        " message : " + response.message() +
                        " code : " + response.code() +
                        " raw : " + response.raw());

                // An HTTP success is not enough on its own: the body's result flag decides between
                // closing the screen and staying with the server's message.
                if (response != null && response.isSuccessful()) {

                    if (getApplicationContext() != null) {


                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        Utils.hideKeyboard(AddAdressesActivity.this);
                        if (response.body().isResult()) {

                            Utils.showSnackBar(rl_main, getApplicationContext(), response.body().getDetail());
                            // The full list in the response replaces whatever is stored under
                            // "address-cache", so readers of that key see the list including the
                            // new address.
                            LocalCache.put("address-cache", response.body().getData().getResults());
                            // The 1000 ms delay keeps the snackbar visible before finish().
                            // Config.ADD_ADDRESSES goes back to the launching activity as the
                            // result code, with no Intent data.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AddAdressesActivity.this.setResult(Config.ADD_ADDRESSES);
                                    AddAdressesActivity.this.finish();
                                }
                            }, 1000);

                        } else {
                            Utils.showSnackBar(rl_main, getApplicationContext(), response.body().getDetail());
                        }

                    }


                } else if (response != null && !response.isSuccessful()) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    // A 401 starts a token refresh using the tokens from Utils.getTokenList. If
                    // that refresh succeeds, the same six values are posted again. If no stored
                    // tokens exist, the user is asked to sign in again and nothing is retried.
                    if (response.code() == 401) {
                        RegisterDetail registerDetail = Utils.getTokenList();
                        if (registerDetail != null) {
                            String token = registerDetail.getToken();
                            String refreshToken = registerDetail.getRefreshToken();

                            refreshToken(token, refreshToken, title, cityName, address, postalCode, receiverName, recieverMobile);
                        } else {
                            Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.signin_again));
                        }
                    } else {
                        // Any other HTTP error code, for example 500, shows the generic add-failed
                        // message and keeps the form filled so the user can retry by hand.
                        Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.address_added_unsuccess));
                    }

                }
            }

            @Override
            public void onFailure(Call<AddressDto> call, Throwable t) {
                // Reached when no HTTP response arrives at all, such as on a network failure. The
                // dialog is closed and the generic add-failed message is shown.
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                if (getApplicationContext() != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.address_added_unsuccess));
                }

            }
        });
    }

    /**
     * Posts the old token, the refresh token and the advertising id as device id. Only after a
     * successful refresh does it call addAddressToServer again with the form values it carried
     * through, which opens a new progress dialog.
     */
    private void refreshToken(String token, String refreshToken, final String title,
                              final String cityName,
                              final String address,
                              final String postalCode,
                              final String receiverName,
                              final String recieverMobile) {

        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(token);
        registerDetail.setDevice_id(Utils.getAdvertsimentId());
        getApi.postRefreshToken(registerDetail).enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(final Call<RegisterDto> call, final Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() +
                        " message : " + response.message() +
                        " code : " + response.code() +
                        " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {

                    // The body's result flag decides success here too. A false result shows the
                    // server's message and drops the pending address.
                    if (response.body().isResult()) {

                        if (getApplicationContext() != null) {
                            // The new token details from the body are saved as JSON under the
                            // "token_list" config key before the address request is sent again.
                            SharePrefUtility.SaveConfig("token_list",
                                    new Gson().toJson(response.body().getDetail()));
                            addAddressToServer(title, cityName, address, postalCode, receiverName, recieverMobile);
                        }
                    } else {

                        if (getApplicationContext() != null) {
                            Utils.showSnackBar(rl_main, getApplicationContext(), response.body().getMessage());

                        }
                    }

                } else if (response != null && !response.isSuccessful()) {
                    // The progress dialog was already dismissed in the 401 branch, so refresh
                    // failures only show the server-error snackbar.
                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
                if (getApplicationContext() != null) {
                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.server_error));
                }

            }
        });
    }


    /**
     * resultCode is not checked: any non-null data for the search request code fills the city
     * field. Returning without data leaves the field and cityId unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        if (requestCode == Config.Search_ADDRESSES) {
            if (data != null) {
                String cityName = data.getExtras().getString("cityname");
                et_address_city.setText(cityName);
                // Bundle.getInt returns 0 when the "cityId" extra is missing, so a result with a
                // name but no id resets cityId to 0.
                cityId = data.getExtras().getInt("cityId");
            }
        }

    }

}
