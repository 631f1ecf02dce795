/*
 * Shows one order fetched from the server by id, with its product rows, extra info lines, status,
 * address and shipping, and lets the user cancel an unpaid order or pay for it. Control runs from
 * onCreateView to getOrderDetailFromServer, then to initView, which wires the pay and cancel
 * buttons. The pay button opens showPurchaseDialog, where picking a radio button stores the
 * gateway code, type, id, reference id and amount in fields that the dialog's pay button reads
 * later. Payment then goes one of three ways: open a URL in the browser, POST to a URL through
 * postToVas, or start YaraPayment. The YaraPayment path may first ask for phone registration and a
 * verification code so that a token gets stored. A confirmed payment clears the home cache and the
 * "draftList" setting, then restarts the app.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallenex.payment.YaraPayment;
import com.tallenex.payment.model.PaymentStatus;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.AddidtionalOrder;
import com.tallenex.tarikkhooneh.model.BuyPackageDto;
import com.tallenex.tarikkhooneh.model.GetOrderDto;
import com.tallenex.tarikkhooneh.model.OrderData;
import com.tallenex.tarikkhooneh.model.OrderDetail;
import com.tallenex.tarikkhooneh.model.OrderDetailDto;
import com.tallenex.tarikkhooneh.model.Payment;
import com.tallenex.tarikkhooneh.model.ProfileData;
import com.tallenex.tarikkhooneh.model.ProfileDto;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.utils.components.CustomTextViewRegular;
import com.tallenex.tarikkhooneh.utils.components.MobileNumber;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit and OkHttp callbacks can arrive after the fragment has left its activity, so each
 * callback checks isAdded() before it touches views or the context.
 */
public class OrderDetailFragment extends Fragment {
    private static final String TAG = OrderDetailFragment.class.getSimpleName();
    /**
     * Held as a field so that the postToVas success path can dismiss the purchase dialog from
     * inside a nested callback.
     */
    private Dialog purchaseDialog;
    /**
     * tv_package shows the package used by the order; pay is the fragment's own pay button, shown
     * only while status_id is 0.
     */
    private TextView tv_package, pay;
    /**
     * Amount copied from Payment when a gateway is picked; 0 means no gateway has been picked, and
     * the YaraPayment path then refuses to start.
     */
    private int amount = 0;
    /**
     * Reference id from the Payment of the picked gateway; the YaraPayment path needs it to be
     * non-empty.
     */
    private String refrenceId = "";
    /**
     * Gateway URL for the YaraPayment path, kept so MyPaymentResultListener.onSuccess can POST it
     * through postToVas once the payment finishes.
     */
    private String finoUrl = "";
    /**
     * Passed to sendAdjustEvent; this class only sets it here, so it stays empty and
     * sendAdjustEvent takes its empty-source branch.
     */
    private String from = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * -1 means no gateway is selected yet; the dialog's pay button then only shows the "select
     * gateway" snackbar.
     */
    private int gateWayCode = -1;
    /**
     * Type 1 opens the pay URL in a browser; any other type is dispatched by gateWayCode, where 5
     * goes to postToVas and 6 to YaraPayment.
     */
    private int gateWayType = 0;
    /**
     * Gateway id appended to payment.getPayUrl() to form the URL that is opened or posted.
     */
    private int gateWayId = 0;
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error, tv_status, tv_cancle;
    private View view;
    /**
     * Retrofit API taken from the Tarikkhooneh application object in onCreateView; every server
     * call in this class goes through it.
     */
    private GetApi getApi;

    @Override
    public void onDestroyView() {
        // Passes the inflated root to ViewUtils.releaseResourse before the view hierarchy is torn
        // down; view is null if onCreateView never ran.
        if (view != null)
            ViewUtils.releaseResourse(view);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to set the support Fragment's private mChildFragmentManager field to
            // null after detach. If the support library has no field with that name,
            // NoSuchFieldException is caught and only printed.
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
        view = inflater.inflate(R.layout.fragment_order_detail, container, false);
        // The cast requires the application class to be Tarikkhooneh; getActivity() must be
        // non-null here, which holds during onCreateView.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        if (getArguments() != null) {
            // The order passed in arguments is only used for its id; everything shown is reloaded
            // from the server. With no arguments or no "orderData", no views are looked up, no
            // request is sent and the fields stay null.
            OrderData orderData = Parcels.unwrap(getArguments().getParcelable("orderData"));
            if (orderData != null) {
                tv_orderId = (TextView) view.findViewById(R.id.tv_orderId);
                linear_products = (LinearLayout) view.findViewById(R.id.linear_products1);
                below_info_linear = (LinearLayout) view.findViewById(R.id.below_info_linear);
                tv_totalPrice = (TextView) view.findViewById(R.id.tv_totalPrice);
                tv_status = (TextView) view.findViewById(R.id.tv_status);
                tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
                tv_address = (TextView) view.findViewById(R.id.tv_address);
                tv_shipment = (TextView) view.findViewById(R.id.tv_shipment);
                tv_description = (TextView) view.findViewById(R.id.tv_description);
                tv_shipping = (TextView) view.findViewById(R.id.tv_shipping);
                tv_package = (TextView) view.findViewById(R.id.tv_package);
                pay = (TextView) view.findViewById(R.id.tv_pay);
                linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
                txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
                // Sends the request only after every view field is bound, because the callbacks
                // and initView write to these fields.
                getOrderDetailFromServer(orderData.getId());
            }
        }

        return view;
    }

    private void getOrderDetailFromServer(int id) {
        // The call is enqueued, so the response arrives later on the main thread; the loading
        // layout stays visible until then.
        Call<OrderDetailDto> call = getApi.getOrderDetail(id);
        call.enqueue(new Callback<OrderDetailDto>() {
            @Override
            public void onResponse(Call<OrderDetailDto> call, Response<OrderDetailDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                // On success the loading layout and error text are hidden and the body's data is
                // rendered. An unsuccessful status, or a network failure in onFailure, hides the
                // loading layout and shows the server error text instead.
                if (response != null && response.isSuccessful()) {
                    if (OrderDetailFragment.this.isAdded() && OrderDetailFragment.this.getActivity() != null) {
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.GONE);
                        initView(response.body().getData());
                    }
                } else {
                    if (OrderDetailFragment.this.isAdded() && OrderDetailFragment.this.getActivity() != null) {
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<OrderDetailDto> call, Throwable t) {
                if (OrderDetailFragment.this.isAdded() && OrderDetailFragment.this.getActivity() != null) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Package-private view fields bound in onCreateView and filled in by initView.
     */
    TextView tv_orderId;
    LinearLayout linear_products;
    LinearLayout below_info_linear;
    TextView tv_totalPrice;
    TextView tv_address;
    TextView tv_shipment;
    TextView tv_shipping;
    TextView tv_description;

    /**
     * Renders the order and wires its buttons. It splits additional infos by type: type 1 goes
     * under the product rows, any other type goes into below_info_linear. Rows are appended with
     * addView, so calling this twice on the same view would duplicate them.
     */
    private void initView(final OrderData orderData) {
        List<AddidtionalOrder> top_list = new ArrayList<>();
        List<AddidtionalOrder> below_list = new ArrayList<>();

        if (orderData.getAdditional_infos() != null) {
            List<AddidtionalOrder> list = orderData.getAdditional_infos();
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    // Type 1 entries become lines under the products; every other type value, 0
                    // included, goes to the lower block.
                    if (list.get(i).getType() == 1)
                        top_list.add(list.get(i));
                    else
                        below_list.add(list.get(i));
                }
            }
        }
        tv_orderId.setText("" + orderData.getId());
        // Builds the total-price label: a fixed Persian prefix, the price with thousand separators
        // from Utils, then the toman string.
        tv_totalPrice.setText("پرداختی شما " + Utils.addThousandSeparator(orderData.getTotalPrice()) + " " + getString(R.string.toman));
        tv_status.setText(orderData.getStatus());
        // Status id 0 is the only state where cancel and pay are offered; any other id hides both.
        if (orderData.getStatus_id() == 0) {
            tv_cancle.setVisibility(View.VISIBLE);
            pay.setVisibility(View.VISIBLE);
        } else {
            tv_cancle.setVisibility(View.GONE);
            pay.setVisibility(View.GONE);
        }
        if (orderData.isHas_package()) {
            tv_package.setVisibility(View.VISIBLE);
            // Shows package title and price, for example a title followed by "(5000" and the toman
            // string and ")". The price is not separator-formatted here, unlike the total.
            tv_package.setText(orderData.getUsed_package().getTitle() + "  (" + orderData.getUsed_package().getPrice() + getString(R.string.toman) + ")");
        }

        // Pay passes the order's Payment and id to the purchase dialog; the gateway choice is made
        // there, not here.
        pay.setOnClickListener(v -> showPurchaseDialog(orderData.getPayment(), orderData.getId()));

        tv_description.setText(orderData.getUserDescription());
        tv_address.setText(orderData.getAddress());
        tv_shipment.setText(orderData.getShippingMethod());
        tv_shipping.setText(orderData.getShippingMethod());
        List<OrderDetail> orderDetailModels = new ArrayList<>();
        // Copies each detail into a new list, marking it not packaged and using totalQuantity as
        // the quantity. Every row is therefore priced by priceForEach in the loop below.
        for(OrderDetail orderDetailModel : orderData.getOrderDetails()){
            orderDetailModel.setPackaged(false);
            orderDetailModel.setProductName(orderDetailModel.getProductName());
            orderDetailModel.setPriceForEach(orderDetailModel.getPriceForEach());
            orderDetailModel.setQuantity(orderDetailModel.getTotalQuantity());
            orderDetailModels.add(orderDetailModel);
        }
        if (orderDetailModels != null && orderDetailModels.size() > 0) {

            for (int i = 0; i < orderDetailModels.size(); i++) {
                // The inflater comes from getContext(), which is valid because the callback that
                // calls initView has already checked isAdded().
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row's own root layout params are not applied
                // until addView attaches it.
                final View view = inflater.inflate(R.layout.invoice_row_layout, null);
                TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
                TextView tv_qty = (TextView) view.findViewById(R.id.tv_qty);
                TextView tv_price = (TextView) view.findViewById(R.id.tv_price);
                TextView tv_total_price = (TextView) view.findViewById(R.id.tv_total_price);
                tv_type.setText(orderDetailModels.get(i).getProductName());
                tv_qty.setText("" + orderDetailModels.get(i).getQuantity());
                if (orderDetailModels.get(i).isPackaged()) {
                    tv_price.setText(getString(R.string.free));
                    tv_total_price.setText(getString(R.string.free));
                } else {
                    // A unit price of 0 shows the "free" string in both columns rather than "0".
                    if (orderDetailModels.get(i).getPriceForEach() == 0) {
                        tv_price.setText(getString(R.string.free));
                        tv_total_price.setText(getString(R.string.free));
                    } else {
                        tv_price.setText("" + Utils.addThousandSeparator(orderDetailModels.get(i).getPriceForEach()));
                        // Row total is unit price times quantity; for example, 12000 × 3 gives
                        // 36000, shown with separators as 36,000.
                        tv_total_price.setText("" + Utils.addThousandSeparator(orderDetailModels.get(i).getPriceForEach() * orderDetailModels.get(i).getQuantity()));
                    }

                }
                linear_products.addView(view);
            }
            // Type-1 info lines are added only inside the branch that has product rows, so an
            // order with no details shows none of them.
            if (top_list != null && top_list.size() > 0) {

                for (int i = 0; i < top_list.size(); i++) {
                    CustomTextViewRegular textViewRegular = new CustomTextViewRegular(getContext());
                    // Each info line is an 11sp text view showing the key and value separated by
                    // two spaces.
                    textViewRegular.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    textViewRegular.setTextColor(this.getResources().getColor(R.color.font));
                    textViewRegular.setText(top_list.get(i).getKey() + "  " + top_list.get(i).getValue());
                    linear_products.addView(textViewRegular);
                }
            }

        }
        // The lower block is made visible only when it has entries; otherwise it keeps its
        // layout-defined visibility.
        if (below_list != null && below_list.size() > 0) {
            below_info_linear.setVisibility(View.VISIBLE);

            for (int i = 0; i < below_list.size(); i++) {
                CustomTextViewRegular textViewRegular = new CustomTextViewRegular(getContext());
                textViewRegular.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                textViewRegular.setTextColor(this.getResources().getColor(R.color.font));
                textViewRegular.setText(below_list.get(i).getKey() + "  " + below_list.get(i).getValue());
                below_info_linear.addView(textViewRegular);
            }
        }

        // Cancel asks for confirmation in a dialog; only OK calls cancleOrder, and the dialog is
        // dismissed first so it does not stay open over the progress dialog.
        tv_cancle.setOnClickListener(v -> {
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.delete_confirm);
            Button btnOk = (Button) dialog.findViewById(R.id.ok);
            Button btnCancle = (Button) dialog.findViewById(R.id.cancle);
            TextView tv_title = (TextView) dialog.findViewById(R.id.title);
            tv_title.setText(getString(R.string.delete_order));
            btnOk.setTypeface(Utils.getTypefaceNormal(getContext()));
            btnCancle.setTypeface(Utils.getTypefaceNormal(getContext()));
            btnCancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    cancleOrder(orderData.getId());
                }
            });
            dialog.show();
        });

    }

    /**
     * Builds the gateway chooser with one row per active gateway. Checking a row copies that
     * gateway's code, type and id, plus the payment's reference id and amount, into the fields the
     * pay button reads. The fields keep their values between dialogs, so an earlier selection
     * persists if the dialog is reopened.
     */
    private void showPurchaseDialog(final Payment payment, final int id) {
        purchaseDialog = new Dialog(getContext());
        purchaseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchaseDialog.setContentView(R.layout.purchase_dialog);
        purchaseDialog.setCancelable(true);
        // Sets the window to wrap content; this must come after setContentView so the layout is
        // known.
        purchaseDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        final LinearLayout linear_gateway = (LinearLayout) purchaseDialog.findViewById(R.id.linear_gateway);
        TextView pay = (TextView) purchaseDialog.findViewById(R.id.tv_pay);
        final TextView cancel = (TextView) purchaseDialog.findViewById(R.id.tv_cancel);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The dialog's cancel button calls cancle(id), a server request, and does not just close
        // the dialog.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancle(id);
                purchaseDialog.dismiss();
            }
        });
        // With no gateway picked (gateWayCode -1), this only shows a snackbar. Type 1 opens payUrl
        // plus gateway id in a browser, for example payUrl ending in "/" and id 3 gives that URL
        // followed by "3". Otherwise code 5 posts that URL and code 6 uses YaraPayment. Any other
        // code with a type other than 1 does nothing.
        pay.setOnClickListener(v -> {
            if (gateWayCode != -1) {
                if (gateWayType == 1) {
                    String url = payment.getPayUrl() + gateWayId;
                    Log.d(TAG, "onClick: url= " + url);
                    // Before leaving for the browser, the home cache and the "draftList" setting
                    // are cleared and the pay event is sent. The activity stack is then finished
                    // with finishAffinity before the view intent starts.
                    LocalCache.remove("home-cache");
                    ActivityCompat.finishAffinity(getActivity());
                    purchaseDialog.dismiss();
                    SharePrefUtility.SaveConfig("draftList", "");
                    sendAdjustEvent(from, "pay");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                } else {
                    if (gateWayCode == 5) {
                        String url = payment.getPayUrl() + gateWayId;
                        postToVas(url);
                    } else if (gateWayCode == 6) {
                        // Code 6 requires a stored token from Utils.userHasFinoToken. Without one,
                        // the user is sent into phone registration and must press pay again after
                        // verifying.
                        String finoToken = Utils.userHasFinoToken();
                        finoUrl = payment.getPayUrl() + gateWayId;
                        // With a token, payment starts only if a reference id and a non-zero
                        // amount were captured; otherwise the tap is silently ignored.
                        if (!TextUtils.isEmpty(finoToken)) {
                            if (!TextUtils.isEmpty(refrenceId) && amount != 0) {
                                payFinotech(refrenceId, amount, finoToken);
                            }
                        } else {
                            Utils.showSnackBar(linear_gateway, getContext(), getString(R.string.fino_unavailable));

                            final Dialog dialog = new Dialog(getContext());

                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.register_by_phone_dialog);
                            final MobileNumber et_mobile = (MobileNumber) dialog.findViewById(R.id.mobile_number);
                            final EditText et_nick_name_phone = (EditText) dialog.findViewById(R.id.et_nick_name);
                            // The shared phone-register layout also has a nickname field; it is
                            // hidden here, so an empty nickname is passed on.
                            et_nick_name_phone.setVisibility(View.GONE);
                            Button btnOk = (Button) dialog.findViewById(R.id.btn_register);
                            btnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.hideKeyboard(getActivity());
                                    // Only a number that MobileNumber.validate() accepts is sent;
                                    // an invalid one keeps the dialog open and shows a snackbar.
                                    if (et_mobile.validate()) {
                                        postRegisterByPhone(Utils.getMobileNumber(et_mobile.getMobileNumber()), et_nick_name_phone.getText().toString());
                                        dialog.dismiss();
                                    } else {
                                        Utils.showSnackBar(v, getContext(), getString(R.string.invalid_mobile));
                                    }

                                }
                            });
                            dialog.show();
                        }
                    }

                }
            } else {
                Utils.showSnackBar(linear_gateway, getContext(), getString(R.string.select_bank_gateway));
            }
        });


        // Each row needs a final copy of the loop index so the listener can look up its own
        // gateway later.
        for (int i = 0; i < payment.getActiveGateways().size(); i++) {
            final View view = inflater.inflate(R.layout.gateway_row_layout, null);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.radio);
            TextView gate_way_title = (TextView) view.findViewById(R.id.tv_gateway_title);
            gate_way_title.setText(payment.getActiveGateways().get(i).getTitle());
            final int index = i;
            // The rows are not in a RadioGroup, so exclusivity is done by hand: on check, every
            // row's radio is set to match buttonView. This requires each row's root to be a
            // RelativeLayout whose first child is the RadioButton; any other row layout throws
            // ClassCastException.
            radioButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    gateWayCode = payment.getActiveGateways().get(index).getGw_code();
                    gateWayType = payment.getActiveGateways().get(index).getType();
                    refrenceId = payment.getReferenceId();
                    gateWayId = payment.getActiveGateways().get(index).getId();
                    amount = payment.getAmount();
                    // Keep only the selected gateway checked
                    for (int k = 0; k < linear_gateway.getChildCount(); k++) {
                        RelativeLayout relativeLayout = (RelativeLayout) linear_gateway.getChildAt(k);
                        RadioButton rb = (RadioButton) relativeLayout.getChildAt(0);
                        // Unchecking the other radios fires their listeners with isChecked false,
                        // which the isChecked test above ignores, so the chosen gateway's fields
                        // are not overwritten.
                        rb.setChecked(rb == buttonView);
                    }
                    radioButton.setChecked(radioButton == buttonView);

                }
            });
            linear_gateway.addView(view);
        }
        try {
            // The dialog is shown only if the fragment is still added and the dialog is not
            // already up; any exception from show() is caught and printed.
            if (this.isAdded() && purchaseDialog != null && !purchaseDialog.isShowing()) {
                purchaseDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends editProfile with only the phone number set, which is the step that requests a
     * verification code. On success it opens the code-entry dialog; a non-success status shows the
     * error body text in a snackbar.
     */
    private void postRegisterByPhone(final String mobile, final String nickName) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        // The progress dialog cannot be cancelled, so every callback branch that runs while the
        // fragment is added must dismiss it.
        progressDialog.show();
        ProfileData data = new ProfileData();
        data.setPhoneNumber(mobile);
        Call<ProfileDto> call = getApi.editProfile(data);
        call.enqueue(new Callback<ProfileDto>() {
            @Override
            public void onResponse(Call<ProfileDto> call, Response<ProfileDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (OrderDetailFragment.this.isAdded()) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Utils.hideKeyboard(getActivity());
                        showDialogEnterCode("", mobile);
                    }
                } else {
                    if (response != null && !response.isSuccessful() && OrderDetailFragment.this.isAdded()) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            // errorBody().string() reads the raw body; an IOException while
                            // reading is printed and no message is shown.
                            Utils.showSnackBar(tv_status, getContext(), response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (OrderDetailFragment.this.isAdded()) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Utils.hideKeyboard(getActivity());
                }
            }
        });

    }

    /**
     * Opens a non-cancellable dialog for the verification code with a two-minute countdown; when
     * the countdown ends, the dialog closes on its own.
     */
    private void showDialogEnterCode(String nickName, String mobile) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.enter_verify_code_dialog);
        dialog.setCancelable(false);
        final EditText et_code = (EditText) dialog.findViewById(R.id.et_code);
        Button btnOk = (Button) dialog.findViewById(R.id.btn_register);
        Button btnCancel = (Button) dialog.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final TextView timer = (TextView) dialog.findViewById(R.id.timer);
        // Counts down from 120000 ms in 1000 ms ticks. For example, 75000 ms left gives 75
        // seconds, shown as "1:15"; 65000 ms shows "1:5", since seconds are not zero-padded.
        new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                timer.setText("زمان باقیمانده: " + seconds / 60 + ":" + seconds % 60);
            }

            public void onFinish() {
                dialog.dismiss();
            }
        }.start();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                // An empty code keeps the dialog open with a snackbar; a non-empty one closes it
                // and sends the code along with the mobile number.
                if (!TextUtils.isEmpty(et_code.getText().toString())) {
                    dialog.dismiss();
                    postVerifyCode(et_code.getText().toString(), "", mobile);
                } else
                    Utils.showSnackBar(v, getContext(), getString(R.string.invalid_code));
            }
        });
        dialog.show();
    }

    /**
     * Sends editProfile with the phone number and code. On success it reads the stored
     * "token_list" JSON as a RegisterDetail, sets its fino token from the response, and saves it
     * back.
     */
    private void postVerifyCode(String code, final String nickName, final String mobile) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ProfileData data = new ProfileData();
        data.setPhoneNumber(mobile);
        data.setVeryfiCode(code);
        Call<ProfileDto> call = getApi.editProfile(data);
        call.enqueue(new Callback<ProfileDto>() {
            @Override
            public void onResponse(Call<ProfileDto> call, Response<ProfileDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (OrderDetailFragment.this.isAdded()) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        Gson gson = new Gson();
                        String user = SharePrefUtility.getConfig("token_list", "");
                        // If no "token_list" JSON is stored, the returned token is discarded and
                        // nothing is saved.
                        if (!TextUtils.isEmpty(user)) {
                            RegisterDetail userData = gson.fromJson(user, new TypeToken<RegisterDetail>() {
                            }.getType());
                            userData.setFinotoken(response.body().getData().getFino());
                            SharePrefUtility.SaveConfig("token_list", gson.toJson(userData));
                        }
                    }
                } else {
                    if (response != null && !response.isSuccessful() && OrderDetailFragment.this.isAdded()) {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        try {
                            Utils.showSnackBar(tv_status, getContext(), response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ProfileDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (OrderDetailFragment.this.isAdded()) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    Utils.hideKeyboard(getActivity());
                }
            }
        });

    }

    /**
     * Starts a YaraPayment payment hosted by this fragment, so its result comes back through
     * onActivityResult. The amount is multiplied by 10, so 5000 is passed as 50000.
     */
    private void payFinotech(String refrenceId, int amount, String token) {
        YaraPayment.getInstance()
                .setFontPath("fonts/IRAN_Sans.ttf")
                .startPayment(OrderDetailFragment.this, token, refrenceId, amount * 10, new MyPaymentResultListener());

    }

    /**
     * Handles the YaraPayment result. Success posts the saved finoUrl through postToVas, which
     * confirms the payment and restarts the app. Failure shows the status message, and an invalid
     * token also clears the stored "token_list" and "profile" settings.
     */
    private class MyPaymentResultListener implements YaraPayment.PaymentResultListener {
        @Override
        public void onSuccess(String s) {
            // finoUrl is set when the pay button is pressed for code 6, so it is empty only if the
            // payment started some other way.
            if (!TextUtils.isEmpty(finoUrl))
                postToVas(finoUrl);
        }

        @Override
        public void onFailure(PaymentStatus status) {
            Log.d(TAG, "onFailure: fino tech status>>> " + status.getMessage() + "  " + status.toString());
            Utils.showSnackBar(tv_status, getContext(), status.getMessage());
            // After the stored token is cleared, the next code-6 payment goes back through phone
            // registration.
            if (status == PaymentStatus.INVALID_TOKEN) {
                SharePrefUtility.SaveConfig("token_list", "");
                SharePrefUtility.SaveConfig("profile", "");
                Utils.showSnackBar(tv_status, getContext(), getString(R.string.invalid_token));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to YaraPayment, since startPayment registered this
        // fragment as the host.
        YaraPayment.getInstance()
                .getResult(requestCode, resultCode, data);
    }

    /**
     * POSTs an empty body to the given gateway URL with a 40-second connect timeout. The reply
     * JSON is read for "message" and "payment_status", and the app restarts when payment_status is
     * true.
     */
    private void postToVas(String url) {
        final ProgressDialog mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        try {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // HttpUrl.parse returns null for a string it cannot parse, so url must be a full http or
        // https URL.
        HttpUrl.Builder httpBuider = HttpUrl.parse(url).newBuilder();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(40, TimeUnit.SECONDS);
        String vasUrl = httpBuider.build().toString();
        Log.d(TAG, "postToVas: url=  " + vasUrl);

        RequestBody httpBody = RequestBody.create(null, new byte[0]);
        OkHttpClient client = builder.build();
        Request request = new Request.Builder()
                .url(vasUrl)
                .post(httpBody)
                .build();
        // OkHttp runs these callbacks on a background thread, so view and dialog work is posted
        // with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, final IOException e) {
                // A failure is shown only while the fragment is still added, and the snackbar runs
                // on the UI thread.
                if (OrderDetailFragment.this.isAdded()) {
                    Log.d(TAG, "onFailure: postToVas: " + e.getMessage());
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (OrderDetailFragment.this.isAdded()) {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Utils.showSnackBar(tv_status, getContext(), getString(R.string.server_error));
                            }
                        }
                    });

                }
            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {
                Log.d(TAG, "onResponse: Headers : " + response.headers() + " message " + response.message() + " status : " + response.code());
                // Only a 2xx status while added reaches the parsing branch. A non-2xx status goes
                // to onFailure, and a 2xx response after the fragment is detached is dropped.
                if (OrderDetailFragment.this.isAdded() && response.isSuccessful()) {
                    // Only 200 is parsed as JSON; another 2xx status such as 201 shows the raw
                    // body text in a snackbar instead.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // body().string() can be read only once, so the text is kept in result
                        // before parsing.
                        String result = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // Both keys are required; if either is missing, getString or
                            // getBoolean throws JSONException, which is printed, and no message is
                            // shown.
                            String message = jsonObject.getString("message");
                            boolean payment_status = jsonObject.getBoolean("payment_status");
                            if (payment_status) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        purchaseDialog.dismiss();
                                        Utils.showSnackBar(tv_status, getContext(), message);
                                        // Waits 2000 ms so the success message can be seen, then
                                        // clears the home cache and draft list and sends the pay
                                        // event. It then schedules HomeActivity through
                                        // AlarmManager 10 ms ahead, finishes the task stack and
                                        // ends the process with System.exit(0).
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (OrderDetailFragment.this.isAdded()) {
                                                    try {
                                                        LocalCache.remove("home-cache");
                                                        SharePrefUtility.SaveConfig("draftList", "");
                                                        Intent mStartActivity = new Intent(SharePrefUtility.context, HomeActivity.class);
                                                        sendAdjustEvent(from, "pay");
                                                        // The pending intent uses FLAG_CANCEL_CURRENT with a
                                                        // fixed request code, so an earlier pending restart
                                                        // with the same code is cancelled and replaced.
                                                        int mPendingIntentId = 123456;
                                                        PendingIntent mPendingIntent = PendingIntent.getActivity(SharePrefUtility.context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                                        ActivityCompat.finishAffinity(getActivity());
                                                        AlarmManager mgr = (AlarmManager) SharePrefUtility.context.getSystemService(Context.ALARM_SERVICE);
                                                        // Restart the app shortly after exiting
                                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent);
                                                        System.exit(0);
                                                    } catch (Exception e) {

                                                    }
                                                }
                                            }
                                        }, 2000);

                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.showSnackBar(tv_status, getContext(), message);
                                    }
                                });
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (OrderDetailFragment.this.isAdded()) {
                            try {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Utils.showSnackBar(tv_status, getContext(), response.body().string());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if (!response.isSuccessful()) {
                    // An error status is reported as a failure is.
                    onFailure(call, new IOException("status " + response.code()));
                }
            }
        });
    }

    /**
     * Picks one of four Adjust event tokens and tracks it. An empty from picks the plain pair;
     * within a pair, action "order" picks the order token and any other action the pay token. Any
     * exception from Adjust is swallowed.
     */
    private void sendAdjustEvent(String from, String action) {
        try {
            String adjustToken = "";
            if ("".equalsIgnoreCase(from)) {
                if ("order".equalsIgnoreCase(action))
                    adjustToken = "ADJUST_ORDER_EVENT_TOKEN";
                else adjustToken = "ADJUST_PAY_EVENT_TOKEN";
            } else {
                if ("order".equalsIgnoreCase(action))
                    adjustToken = "ADJUST_SOURCE_ORDER_EVENT_TOKEN";
                else adjustToken = "ADJUST_SOURCE_PAY_EVENT_TOKEN";
            }
            AdjustEvent adjustEvent = new AdjustEvent(adjustToken);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception ex) {

        }
    }

    /**
     * Sends deletePackage with the given order id from the purchase dialog's cancel button.
     * Whether result is true or false, the server's detail text is shown; a non-success status or
     * a network failure shows the generic server error.
     */
    private void cancle(int id) {
        final ProgressDialog mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        Call<BuyPackageDto> call = getApi.deletePackage(id);
        call.enqueue(new Callback<BuyPackageDto>() {
            @Override
            public void onResponse(Call<BuyPackageDto> call, Response<BuyPackageDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (OrderDetailFragment.this.isAdded()) {
                        if (mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        if (response.body().isResult()) {

                            Utils.showSnackBar(tv_status, getContext(), response.body().getDetail());
                        } else {

                            Utils.showSnackBar(tv_status, getContext(), response.body().getDetail());

                        }
                    }
                } else {
                    if (OrderDetailFragment.this.isAdded()) {
                        if (mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        Utils.showSnackBar(tv_status, getContext(), getString(R.string.server_error));
                    }

                }
            }

            @Override
            public void onFailure(Call<BuyPackageDto> call, Throwable t) {
                Log.d(TAG, "onFailure: logout " + t.getStackTrace().toString() + " " + t.getMessage());
                if (OrderDetailFragment.this.isAdded()) {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Utils.showSnackBar(tv_status, getContext(), getString(R.string.server_error));
                }

            }
        });
    }


    /**
     * Deletes the order on the server. On success, the status, cancel and pay views are updated
     * and the order is removed from the "orders-cache" list, when one (a List<OrderData>) is cached.
     */
    private void cancleOrder(int orderId) {
        final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Sends the delete request. On a true result the view switches to the cancelled state in
        // place, without reloading the order from the server.
        Call<GetOrderDto> call = getApi.deleteOrder(orderId);
        call.enqueue(new Callback<GetOrderDto>() {
            @Override
            public void onResponse(Call<GetOrderDto> call, Response<GetOrderDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                // The response is checked for null only after the Log calls above have already
                // used it.
                if (response != null && response.isSuccessful()) {
                    if (OrderDetailFragment.this.isAdded() && OrderDetailFragment.this.getActivity() != null) {
                        if (mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        // A false result shows the server's detail but leaves the status, buttons
                        // and cache as they were.
                        if (response.body().isResult()) {

                            Utils.showSnackBar(view, getContext(), response.body().getDetail());
                            tv_cancle.setVisibility(View.GONE);
                            tv_status.setText(getString(R.string.cancled));
                            pay.setVisibility(View.GONE);

                            // The cached value is cast without a check; anything other than a
                            // List<OrderData> stored under "orders-cache" would throw
                            // ClassCastException here or in the loop.
                            List<OrderData> orders = (List<OrderData>) LocalCache.get("orders-cache");
                            // Only the first entry with this id is removed. The break right after
                            // remove keeps the shifted indices from being read. With no list
                            // cached yet (the invoice right after checkout), there is none to update.
                            for (int i = 0; orders != null && i < orders.size(); i++) {
                                if (orders.get(i).getId() == orderId) {
                                    orders.remove(i);
                                    break;
                                }
                            }
                            // The list is put back even when no entry matched, so the same list
                            // object stays cached.
                            if (orders != null)
                                LocalCache.put("orders-cache", orders);
                        } else {

                            Utils.showSnackBar(view, getContext(), response.body().getDetail());

                        }
                    }
                } else {
                    // An error status is reported as a failure is.
                    onFailure(call, new IOException("status " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<GetOrderDto> call, Throwable t) {
                // Handles both network failures and the error statuses forwarded from onResponse,
                // and shows the generic server error while the fragment is still attached.
                Log.d(TAG, "onFailure: getAddresses " + t.getStackTrace().toString() + " " + t.getMessage());
                if (OrderDetailFragment.this.isAdded() && OrderDetailFragment.this.getActivity() != null) {
                    if (mProgressDialog.isShowing())
                        mProgressDialog.dismiss();
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }
}
