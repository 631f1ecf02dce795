/*
 * Shows the invoice step of an order and submits the order. Products picked on an earlier screen
 * arrive as intent extras, and their prices are summed for display. A logged-in user picks an
 * address in AddressActivity. The result supplies the address id and a JSON list of shipping
 * methods, which are shown as radio rows. The pay button posts an OrderPostModel through Retrofit.
 * On success it opens ShowInvoiceActivity, and a 401 response triggers a token refresh followed by
 * a resend. The fields addressId, shippment_code, packageNumber and from carry state between the
 * intent, onActivityResult, onClick and sendOrderToServer.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.OrderDto;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.OrderPostModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.model.ShippingMethodModel;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click listener for the address row, the address name, the next icon and
 * the pay button, and onClick dispatches on the view id.
 */
public class InvoiceActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "InvoiceActivity";
    private TextView total, toman;
    /**
     * Read only when the order is sent, and posted exactly as typed, so an untouched field sends
     * an empty string.
     */
    private EditText et_discount_code;
    private TextView tv_address, tv_address_name, tv_yara, tv_deliverName;
    private RelativeLayout rl_main,rl_deliver_to,rl_shipment_method;
    private GetApi getApi;
    private ArrayList<SelectProduct> selectProducts = new ArrayList<>();
    /**
     * -1 means no address has been chosen yet. It is set from the AddressActivity result, and the
     * pay button refuses to send while it is still -1.
     */
    private int addressId = -1;
    /**
     * -1 means no shipping method is selected, and the pay check also rejects 0. It takes the
     * first method's id when the methods arrive, and it changes when another radio row is checked.
     */
    private int shippment_code = -1;
    /**
     * Comes from the "packageNumber" extra and is forwarded to AddressActivity as "packageId".
     * When it is non-empty, it also selects the package order endpoint.
     */
    private String packageNumber = "";
    /**
     * Comes from the "from" extra. When empty, entry 0 of each product's order list is left out of
     * the post and the image path falls back to product URLs. "multiPackage" and "single" send
     * every entry, and any other value adds no items.
     */
    private String from = "";
    private EditText et_description;
    private LinearLayout linear_shipping_method;
    private ProgressDialog mProgressDialog;
    private GoogleApiClient mGoogleApiClient;
    private Dialog dialog;
    /**
     * Bundle key under which the returned order data, wrapped with Parceler, is passed to
     * ShowInvoiceActivity.
     */
    public static final String INVOICE_DATA = "invoice-data";



    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: called");
        if(mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(this);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice);
        Log.d(TAG, "onCreate: called");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.invoice));
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();
        // The up indicator is a Material icon drawable, coloured white and sized for the action
        // bar, in place of the default arrow.
        Drawable upArrow = new IconDrawable(InvoiceActivity.this, MaterialIcons.md_keyboard_arrow_right).colorRes(R.color.white).actionBarSize();
        ab.setHomeAsUpIndicator(upArrow);
        // Enable the Up button
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);

        // setElevation exists only from Lollipop on, so older devices keep a flat toolbar.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            toolbar.setElevation(8);
        }

        // The Retrofit service comes from the application object, so the app's Application class
        // must be Tarikkhooneh or this cast fails.
        getApi = ((Tarikkhooneh)getApplicationContext()).getApi();
        rl_main = (RelativeLayout) findViewById(R.id.rl_main);

        if (getIntent() != null) {
            // Replaces the empty default list with the "selected-products" extra, which is null
            // when the extra is absent. In that case the check below skips initView.
            selectProducts = getIntent().getParcelableArrayListExtra("selected-products");
            if (getIntent().getStringExtra("packageNumber") != null)
                packageNumber = getIntent().getStringExtra("packageNumber");
            if (getIntent().getStringExtra("from") != null)
                from = getIntent().getStringExtra("from");
        }

        if (selectProducts != null) {
            initView(selectProducts);
        }


    }

    /**
     * Binds the invoice views, wires their listeners, shows the price total and opens the login
     * dialog when no user is logged in. The bound fields are later read by onClick,
     * sendOrderToServer and onActivityResult.
     */
    private void initView(final ArrayList<SelectProduct> selectProducts) {
        TextView number = (TextView) findViewById(R.id.number);
        tv_address_name = (TextView) findViewById(R.id.tv_address_name);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_yara = (TextView) findViewById(R.id.tv_yara);
        tv_deliverName = (TextView) findViewById(R.id.tv_deliverName);
        Button btn_pay = (Button) findViewById(R.id.btn_pay);
        rl_deliver_to = (RelativeLayout) findViewById(R.id.rl_deliver_to);
        rl_shipment_method = (RelativeLayout) findViewById(R.id.rl_shipment_method);
        RelativeLayout rl_address = (RelativeLayout) findViewById(R.id.rl_address);
        total = (TextView) findViewById(R.id.total);
        toman = (TextView) findViewById(R.id.toman);
        rl_address.setOnClickListener(this);
        IconTextView img_next = (IconTextView) findViewById(R.id.img_next);
        final TextView tv_add_comment = (TextView) findViewById(R.id.tv_add_comment);
        et_description = (EditText) findViewById(R.id.et_description);
        RelativeLayout rl_description = (RelativeLayout) findViewById(R.id.rl_description);
        // Tapping the description row and tapping the "add comment" text do the same thing: the
        // editor is revealed, the prompt is hidden and the soft keyboard is requested implicitly.
        rl_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_description.setVisibility(View.VISIBLE);
                tv_add_comment.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_description, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        et_discount_code = (EditText) findViewById(R.id.et_discount_code);


        btn_pay.setOnClickListener(this);
        tv_add_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_description.setVisibility(View.VISIBLE);
                tv_add_comment.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(et_description, InputMethodManager.SHOW_IMPLICIT);

            }
        });

        linear_shipping_method = (LinearLayout) findViewById(R.id.linear_shipping_method);
        tv_address_name.setOnClickListener(this);
        img_next.setOnClickListener(this);
        // Sums the price of every order entry of every product, including index 0, in a long. For
        // example, entries priced 1000 and 2500 give 3500, which Utils.addThousandSeparator then
        // formats for display.
        long price = 0;
        for (SelectProduct selectProduct : selectProducts) {
            for (int k=0;k<selectProduct.getSelectProductOrderList().size();k++ ) {
                price = price + selectProduct.getSelectProductOrderList().get(k).getPrice();
            }

        }

        // A zero total hides the amount, the currency label and the total label. The text is still
        // set below, so it is ready if the views are shown.
        if(price == 0) {
            number.setVisibility(View.INVISIBLE);
            toman.setVisibility(View.INVISIBLE);
            total.setVisibility(View.INVISIBLE);
        }
        number.setText(Utils.addThousandSeparator(price));

        // Any dialog already tagged "loginDialog" is removed in the same transaction, so only one
        // login dialog is on screen. addToBackStack lets the back button pop the dialog. The
        // isFinishing check avoids committing a transaction while the activity is closing.
        if(!Utils.isUserLogin()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("loginDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            // Create and show the dialog.
            LoginDialogFragment newFragment = new LoginDialogFragment();
            if (!isFinishing() && !newFragment.isAdded())
                newFragment.show(ft, "loginDialog");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar up arrow just finishes the activity, returning no result to the caller.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);


    }

    @Override
    public void onClick(View view) {
        // The first three cases behave identically. A logged-in user opens AddressActivity for a
        // result under Config.ADDRESSES, and everyone else gets a snackbar plus the login dialog.
        switch (view.getId()) {
            case R.id.rl_address:
                if(Utils.isUserLogin()) {
                    Intent intent = new Intent(InvoiceActivity.this, AddressActivity.class);
                    intent.putExtra("packageId", packageNumber);
                    startActivityForResult(intent, Config.ADDRESSES);
                } else {
                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.login_first));
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("loginDialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    LoginDialogFragment newFragment = new LoginDialogFragment();
                    if (!isFinishing() && !newFragment.isAdded())
                        newFragment.show(ft, "loginDialog");
                }
                break;

            case R.id.tv_address_name:
                if(Utils.isUserLogin()) {
                    Intent intent = new Intent(InvoiceActivity.this, AddressActivity.class);
                    intent.putExtra("packageId", packageNumber);
                    startActivityForResult(intent, Config.ADDRESSES);
                } else {

                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.login_first));
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("loginDialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    LoginDialogFragment newFragment = new LoginDialogFragment();
                    if (!isFinishing() && !newFragment.isAdded())
                        newFragment.show(ft, "loginDialog");
                }
                break;
            case R.id.img_next:
                if(Utils.isUserLogin()) {
                    Intent intent = new Intent(InvoiceActivity.this, AddressActivity.class);
                    intent.putExtra("packageId", packageNumber);
                    startActivityForResult(intent, Config.ADDRESSES);
                } else {
                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.login_first));
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("loginDialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    LoginDialogFragment newFragment = new LoginDialogFragment();
                    if (!isFinishing() && !newFragment.isAdded())
                        newFragment.show(ft, "loginDialog");
                }
                break;
            // The address is checked before the shipping method, so a user missing both sees only
            // the address message. The order is sent only when both checks pass.
            case R.id.btn_pay:
                if(addressId != -1) {
                    if (shippment_code != -1 && shippment_code != 0) {
                        sendOrderToServer();
                    }
                    else
                        Utils.showSnackBar(rl_main,getApplicationContext(),getString(R.string.please_select_shipping_method));
                }
                else
                    Utils.showSnackBar(rl_main,getApplicationContext(),getString(R.string.please_select_address));

                break;
        }
    }

    /**
     * Builds an OrderPostModel from the chosen address, shipping method, discount code,
     * description and selected products, then posts it asynchronously. It is called from the pay
     * button and again from refreshToken after a successful token refresh, each time rebuilding
     * everything from the current fields.
     */
    private void sendOrderToServer() {
        Log.d(TAG, "sendOrderToServer: adressId: "+addressId);
        Log.d(TAG, "sendOrderToServer: shippingMethod: "+shippment_code);
        Log.d(TAG, "sendOrderToServer: description: "+et_description.getText().toString());
        Log.d(TAG, "sendOrderToServer: discountCode: "+et_discount_code.getText().toString());
        Log.d(TAG, "sendOrderToServer: orders size= "+selectProducts.size());
        // The logging loops use the same start index as the build loop below, so the log lists
        // exactly the entries that get sent.
        for (int i=0;i<selectProducts.size();i++) {
            if("".equalsIgnoreCase(from)) {
                for (int k=1; k<selectProducts.get(i).getSelectProductOrderList().size(); k++) {
                    Log.d(TAG, "sendOrderToServer: order " + i + " id= " + selectProducts.get(i).getSelectProductOrderList().get(k).getTypeId() + " qty= " + selectProducts.get(i).getSelectProductOrderList().get(k).getQty());
                }
            } else {
                for (int k=0; k<selectProducts.get(i).getSelectProductOrderList().size(); k++) {
                    Log.d(TAG, "sendOrderToServer: order " + i + " id= " + selectProducts.get(i).getSelectProductOrderList().get(k).getTypeId() + " qty= " + selectProducts.get(i).getSelectProductOrderList().get(k).getQty());
                }
            }

        }

        OrderPostModel orderPostModel = new OrderPostModel();
        orderPostModel.setAddress(addressId);
        orderPostModel.setShippingMethod(shippment_code);
        orderPostModel.setDiscountCoupon(et_discount_code.getText().toString());
        orderPostModel.setUserDescription(et_description.getText().toString());
        List<OrderItem> orders = new ArrayList<>();
        // Each sent order entry becomes one OrderItem carrying the product type id, the quantity,
        // a file path and that file's size.
        for (int i=0;i<selectProducts.size();i++) {
            if("".equalsIgnoreCase(from)) {
                // With an empty from, k starts at 1. The path is the entry's urlPath, falling back
                // to the product's imageUrl and then to its originalUrl. If all three are empty,
                // no path is set and the size is 0.
                for (int k = 1; k < selectProducts.get(i).getSelectProductOrderList().size(); k++) {
                    OrderItem order = new OrderItem();
                    order.setProduct(selectProducts.get(i).getSelectProductOrderList().get(k).getTypeId());
                    order.setQuantity(selectProducts.get(i).getSelectProductOrderList().get(k).getQty());
                    File file = null;
                    if (!TextUtils.isEmpty(selectProducts.get(i).getSelectProductOrderList().get(k).getUrlPath())) {
                        order.setPath(selectProducts.get(i).getSelectProductOrderList().get(k).getUrlPath());
                        file = new File(selectProducts.get(i).getSelectProductOrderList().get(k).getUrlPath());
                    } else {
                        if (!TextUtils.isEmpty(selectProducts.get(i).getImageUrl())) {
                            order.setPath(selectProducts.get(i).getImageUrl());
                            file = new File(selectProducts.get(i).getImageUrl());
                        } else {
                            if (!TextUtils.isEmpty(selectProducts.get(i).getOriginalUrl())) {
                                order.setPath(selectProducts.get(i).getOriginalUrl());
                                file = new File(selectProducts.get(i).getOriginalUrl());
                            }
                        }
                    }
                    // File.length returns 0 for a path that is not an existing local file, so a
                    // remote URL or a missing file is reported with size 0.
                    order.setSize(file != null ? file.length() : 0);
                    orders.add(order);
                }
            } else {
                // For these two sources every entry from index 0 is sent, and the path is always
                // the entry's own urlPath, with no fallback to product URLs.
                if ("multiPackage".equalsIgnoreCase(from) || "single".equalsIgnoreCase(from)) {
                    for (int k = 0; k < selectProducts.get(i).getSelectProductOrderList().size(); k++) {
                        OrderItem order = new OrderItem();
                        order.setProduct(selectProducts.get(i).getSelectProductOrderList().get(k).getTypeId());
                        order.setQuantity(selectProducts.get(i).getSelectProductOrderList().get(k).getQty());
                        order.setPath(selectProducts.get(i).getSelectProductOrderList().get(k).getUrlPath());
                        File file = new File(selectProducts.get(i).getSelectProductOrderList().get(k).getUrlPath());
                        order.setSize(file.length());
                        orders.add(order);
                    }
                }
            }
        }
        orderPostModel.setOrders(orders);

        // This local dialog shadows the field of the same name. It is not cancelable, so the
        // screen stays blocked until a callback dismisses it. Every send, including the resend
        // after a token refresh, creates a new dialog.
        final ProgressDialog mProgressDialog = new ProgressDialog(InvoiceActivity.this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        Call<OrderDto> orderCall = null;
        // A non-empty packageNumber selects the package endpoint and travels as a "package"
        // query parameter. Otherwise the plain order endpoint is used.
        if(!TextUtils.isEmpty(packageNumber)) {
            Map<String, String> query = new HashMap<>();
            query.put("package", packageNumber);
            orderCall = getApi.postOrderPackage(query,orderPostModel);
        } else {
            orderCall = getApi.postOrder(orderPostModel);
        }

        // Retrofit's enqueue runs the call off the main thread and delivers onResponse or
        // onFailure on Android's main thread, so the callbacks can touch views directly.
        orderCall.enqueue(new Callback<OrderDto>() {
            @Override
            public void onResponse(Call<OrderDto> call, Response<OrderDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message()
                        + " code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (getApplicationContext() != null) {
                        if (mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        // A successful HTTP response can still carry a false result flag. In that
                        // case the server's detail text is shown and the user stays on this
                        // screen.
                        if (response.body().isResult()) {
                            // The new order is appended to the in-memory order history only when
                            // that cache already exists. Otherwise the cache is left absent.
                            List orderHistoryList = (List) LocalCache.get("orders-cache");

                            if (orderHistoryList != null) {
                                orderHistoryList.add(response.body().getData());
                                LocalCache.put("orders-cache", orderHistoryList);
                            }
                            // Started for a result under Config.INVOICE, so that returning from
                            // the invoice screen finishes this activity in onActivityResult.
                            Intent myIntent = new Intent(InvoiceActivity.this, ShowInvoiceActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            Bundle args = new Bundle();
                            args.putParcelable(INVOICE_DATA, Parcels.wrap(response.body().getData()));
                            myIntent.putExtra("from", from);
                            myIntent.putParcelableArrayListExtra("selected-products", selectProducts);

                            myIntent.putExtra("data", args);
                            startActivityForResult(myIntent, Config.INVOICE);
                        } else {
                            Utils.showSnackBar(rl_main, getApplicationContext(), response.body().getDetail());
                        }

                    }
                } else {
                    // Error responses are handled only while the activity is not finishing, so no
                    // snackbar or refresh is started for a closing screen.
                    if (response != null && !response.isSuccessful() && !isFinishing()) {
                        if (getApplicationContext() != null) {
                            if (mProgressDialog.isShowing())
                                mProgressDialog.dismiss();
                            // On a 401, the stored token pair is sent to refreshToken, and a
                            // successful refresh resends this order. With no stored tokens, the
                            // user is asked to sign in again. Any other error code shows a generic
                            // server error.
                            if (response.code() == 401) {
                                if (mProgressDialog.isShowing())
                                    mProgressDialog.dismiss();
                                RegisterDetail tokenList = Utils.getTokenList();
                                if (tokenList != null) {
                                    refreshToken(tokenList.getToken(), tokenList.getRefreshToken());
                                } else {
                                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.signin_again));
                                }
                            } else {
                                Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.server_error));
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderDto> call, Throwable t) {
                // A network failure or conversion exception ends the attempt: the dialog is
                // dismissed and a generic server error is shown.
                Log.d(TAG, "onFailure: logout " + t.getStackTrace().toString() + " " + t.getMessage());
                if (getApplicationContext() != null) {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.server_error));
                }
            }

        });

    }

    /**
     * Posts the current token, the refresh token and the device id from Utils.getAdvertsimentId.
     * When the result flag is true, the returned detail is stored as JSON under "token_list" and
     * the order is sent again.
     */
    private void refreshToken(String token, String refresh_token) {
        RegisterDetail authModel = new RegisterDetail();
        authModel.setRefreshToken(refresh_token);
        authModel.setToken(token);
        authModel.setDevice_id(Utils.getAdvertsimentId());
        Call<RegisterDto> refreshTokenCall = getApi.postRefreshToken(authModel);

        refreshTokenCall.enqueue(new Callback<RegisterDto>() {

            @Override
            public void onResponse(final Call<RegisterDto> call, final Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message()
                        + " code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (getApplicationContext() != null) {
                            Utils.showSnackBar(rl_main, getApplicationContext(), response.body().getMessage());
                            // The new token pair is saved before sendOrderToServer is called
                            // again.
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            sendOrderToServer();
                        }
                    } else {
                        if (getApplicationContext() != null)
                            Utils.showSnackBar(rl_main, getApplicationContext(), response.body().getMessage());
                    }
                } else {
                    // An unsuccessful HTTP response to the refresh shows nothing. The order's
                    // progress dialog was already dismissed, so the screen simply becomes usable
                    // again.
                    if (response != null && !response.isSuccessful()) {
                        if (getApplicationContext() != null) {

                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (getApplicationContext() != null)
                    Utils.showSnackBar(rl_main, getApplicationContext(), getString(R.string.server_error));
            }

        });
    }

    /**
     * Handles two request codes. Config.ADDRESSES fills in the address and shipping choices, and
     * Config.INVOICE closes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        if (requestCode == Config.ADDRESSES) {
            Log.d(TAG, "onActivityResult: adresess");
            if (data != null) {
                // The result extras carry the address id, title, detail, receiver name and phone,
                // and an "addressShippment" JSON list of shipping methods.
                addressId = data.getExtras().getInt("addressId");
                // A missing or empty title falls back to a fixed label, so the name view never
                // ends up blank.
                if (data.getExtras().getString("addressTitle") != null && !TextUtils.isEmpty(data.getExtras().getString("addressTitle")))
                    tv_address_name.setText(data.getExtras().getString("addressTitle"));
                else
                    tv_address_name.setText("آدرس");
                tv_address_name.setTextColor(getResources().getColor(R.color.blue));
                tv_address.setVisibility(View.VISIBLE);
                tv_address.setText(data.getExtras().getString("addressDetail"));
                linear_shipping_method.setVisibility(View.VISIBLE);
                // The receiver is shown as "name (phone)".
                tv_deliverName.setText(data.getExtras().getString("reciever_name")+ " ("+data.getExtras().getString("reciever_phone") + ")");

                rl_shipment_method.setVisibility(View.VISIBLE);
                rl_deliver_to.setVisibility(View.VISIBLE);
                final List<ShippingMethodModel> shippingMethodList;
                // Gson parses the JSON through a TypeToken into a typed list. A null string parses
                // to null, which the size check below treats as having no methods.
                String shippingMethodsJson = data.getExtras().getString("addressShippment");
                Gson gson = new Gson();
                Type apiResponseType = new TypeToken<List<ShippingMethodModel>>() {
                }.getType(); // convert json to object
                shippingMethodList = gson.fromJson(shippingMethodsJson, apiResponseType);
                // Old rows are cleared first, so choosing another address replaces the shipping
                // options instead of appending to them.
                linear_shipping_method.removeAllViews();
                if (shippingMethodList != null && shippingMethodList.size() > 0) {
                    linear_shipping_method.setVisibility(View.VISIBLE);
                    tv_yara.setVisibility(View.GONE);
                    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    for (int i = 0; i < shippingMethodList.size(); i++) {
                        final View row = inflater.inflate(R.layout.payment_row_layout, null);
                        final RadioButton checkbox = (RadioButton) row.findViewById(R.id.checkbox);
                        TextView title = (TextView) row.findViewById(R.id.tv_shipment_title);
                        TextView price = (TextView) row.findViewById(R.id.tv_shipment_price);
                        // The first method is checked and its id is stored, so the user can pay
                        // without tapping a row. For example, with method ids 3 and 5,
                        // shippment_code is 3 until the second row is tapped, which makes it 5.
                        // This happens before the listener is attached, so it fires no callback.
                        if(i==0) {
                            checkbox.setChecked(true);
                            shippment_code = shippingMethodList.get(0).getId();
                        }
                        title.setText(shippingMethodList.get(i).getType());
                        final int index = i;
                        // Each radio button sits in its own inflated row rather than a shared
                        // RadioGroup, so the listener enforces single selection itself.
                        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if (isChecked) {
                                    shippment_code = shippingMethodList.get(index).getId();
                                    // keep only the tapped shipping method checked
                                    for (int k = 0; k < linear_shipping_method.getChildCount(); k++) {
                                        // Relies on payment_row_layout having a RelativeLayout
                                        // root whose first child is the radio button; any other
                                        // structure makes this cast fail.
                                        RadioButton tempRow = (RadioButton) ((RelativeLayout) linear_shipping_method.getChildAt(k)).getChildAt(0);
                                        // Unchecking the other rows fires their listeners with
                                        // isChecked false, and those do nothing, so the loop does
                                        // not recurse.
                                        tempRow.setChecked(tempRow == compoundButton);
                                    }
                                    checkbox.setChecked(checkbox == compoundButton);
                                }
                            }
                        });
                        linear_shipping_method.addView(row);
                    }
                }
            } else {
                // With no returned data, for example after pressing back, the shipping list is
                // hidden and tv_yara is shown. addressId keeps its previous value.
                linear_shipping_method.setVisibility(View.GONE);
                tv_yara.setVisibility(View.VISIBLE);
            }
        } else {
            // Coming back from the invoice screen closes this activity whatever the result code.
            if(requestCode == Config.INVOICE) {
                this.finish();
            }
        }
    }
}
