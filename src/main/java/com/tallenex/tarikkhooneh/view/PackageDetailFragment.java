/*
 * Shows the details of one package and starts its use or purchase. onCreateView reads a packageId
 * argument and gets the package either from LocalCache or from getDetailFromServer; initview then
 * fills the banner, description, prices, expiry and item rows and wires the start button. For a
 * signed-in user, the start button asks checkPackages for the remaining items. Then, either at
 * once before Android 6.0 or through checkPermission once storage access is granted, it fills the
 * static Config lists with blank order entries and navigates HomeActivity to the single-item order
 * screen or the multi-item package screen. A 401 answer leads to refreshToken, which stores a new
 * token list and reloads the details; sendPurchaseToServer, showPurchaseDialog and cancle post,
 * pay for or delete a package purchase.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.BuyPackageDto;
import com.tallenex.tarikkhooneh.model.CheckPackageDto;
import com.tallenex.tarikkhooneh.model.ImageModel;
import com.tallenex.tarikkhooneh.model.PackageDetailDto;
import com.tallenex.tarikkhooneh.model.PackageModel;
import com.tallenex.tarikkhooneh.model.Payment;
import com.tallenex.tarikkhooneh.model.ProductImage;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.SampleImageAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PackageDetailFragment extends Fragment {

    private final static String TAG = PackageDetailFragment.class.getSimpleName();
    private View view;
    private RecyclerView rv_sample;
    private TextView tv_description;
    private TextView tv_description_url;
    private GetApi getApi;
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;
    /**
     * Package id parsed from the packageId argument; it stays 0 when the argument is missing or
     * empty, and a cached model's id replaces it after initview.
     */
    private int productId = 0;
    private Dialog dialog;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code handed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private ProgressDialog mProgressDialog;
    /**
     * Id of the gateway chosen in the purchase dialog; 0 means none is chosen, and the pay button
     * refuses to go on while it is 0. Being a field, it keeps its value from one dialog to the
     * next.
     */
    private int gateWayCode = 0;
    /**
     * Title view inside the host activity's toolbar, not inside this fragment's layout; initview
     * writes the package title into it.
     */
    TextView mToolbarName;
    /** The start that asked for the storage permission, run again once it is granted. */
    private Runnable startAfterGrant;
    /**
     * Custom tabs service connection and client; onDestroyView unbinds the connection only when
     * mClient is non-null and then clears both.
     */
    private CustomTabsServiceConnection mConnection;
    private CustomTabsClient mClient;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Stops auto-management and disconnects the Google API client whenever it has been set; the
     * same steps also run in onPause and onDestroyView.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Releases the inflated view's resources, disconnects the Google API client and unbinds the
     * custom tabs service. Any exception from these steps is printed and swallowed so view
     * teardown goes on; the early return only skips the unbind when no client is bound.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {

            if (view != null) {
                ViewUtils.releaseResourse(view);
            }

            if (mGoogleApiClient != null) {
                mGoogleApiClient.stopAutoManage(getActivity());
                mGoogleApiClient.disconnect();
            }

            if (mClient == null) {
                return;
            }
            getActivity().unbindService(mConnection);
            mClient = null;
            mConnection = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the support Fragment's private mChildFragmentManager field to null through reflection.
     * If the library has no field of that name or denies access, the exception is printed and
     * detach goes on normally.
     */
    @Override
    public void onDetach() {
        super.onDetach();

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

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.fragment_package_detail, container, false);

        // The Retrofit service is held by the application object, which must be a Tarikkhooneh
        // instance for this cast to work.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();

        // The toolbar belongs to the host activity, so it is looked up there; the activity layout
        // must hold R.id.toolbar with an R.id.toolbar_title child.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mToolbarName = toolbar.findViewById(R.id.toolbar_title);


        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        rv_sample = view.findViewById(R.id.rv_sample);
        // Without arguments nothing loads, and the loading layout stays as inflated.
        if (isAdded() && getArguments() != null) {


            String productIdString = getArguments().getString("packageId");

            // A missing or empty argument leaves productId at 0; a non-numeric one makes parseInt
            // throw NumberFormatException.
            if (!TextUtils.isEmpty(productIdString)) {
                productId = Integer.parseInt(productIdString);
            }

            // The cache key is "package_data" plus the id, the same key getDetailFromServer writes
            // after a successful fetch, so reopening package 12 finds it under "package_data12"
            // and skips the network call.
            PackageModel packageModel = (PackageModel) LocalCache.get("package_data" + productId);

            if (packageModel != null) {
                initview(packageModel);
                productId = packageModel.getId();
            } else {
                getDetailFromServer(productId);
            }
        }
        return view;

    }

    /**
     * Sends a Google Analytics screen view and an event, both labeled with the package title, and
     * logs a matching content view to Answers; initview calls it once each time it fills the
     * views.
     */
    private void sendScreenView(String screenName) {
        Log.d(TAG, "sendScreenView() called");
        Tracker tracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        tracker.setScreenName("packageDetail: " + screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("packageDetail")
                .setAction("packageDetail  " + screenName)
                .setLabel(screenName)
                .build());
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("packageDetail: " + screenName));

    }

    /**
     * Fetches the package; on success it fills the views and caches the model. A body with result
     * false shows the server detail and the error text, and any failing HTTP code other than 401
     * shows only the error text.
     */
    private void getDetailFromServer(int productId) {
        getApi.getPackageDetail(productId).enqueue(new Callback<PackageDetailDto>() {

            @Override
            public void onResponse(Call<PackageDetailDto> call, Response<PackageDetailDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                // A successful HTTP status can still carry result false, the server's own refusal,
                // so both layers are checked.
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        // The callback may arrive after the fragment has left its activity, so
                        // views and context are touched only while isAdded.
                        if (isAdded()) {
                            initview(response.body().getData());
                            linear_layout_loading.setVisibility(View.GONE);
                            // The model is cached only after a successful fill, under the key
                            // onCreateView reads.
                            LocalCache.put("package_data" + productId, response.body().getData());
                        }
                    } else if (isAdded()) {
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                        Utils.showSnackBar(view, getContext(), response.body().getDetail());
                    }
                } else if (response != null && !response.isSuccessful()) {
                    // On 401 the stored token pair is refreshed, and refreshToken then retries
                    // this same fetch; with no stored token nothing is shown and the loading
                    // layout stays visible.
                    if (response.code() == 401) {
                        RegisterDetail lastToken = Utils.getTokenList();
                        if (lastToken != null) {
                            refreshToken(lastToken.getToken(), lastToken.getRefreshToken(), productId);
                        }
                    } else {
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                }

            }

            @Override
            public void onFailure(Call<PackageDetailDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Fills every view from the model and wires the start button. It expects a non-null
     * description, avatar, expiry strings and package item list, and runs both from the cache path
     * in onCreateView and after a successful fetch.
     */
    private void initview(final PackageModel product) {
        sendScreenView(product.getTitle());
        mToolbarName.setText(product.getTitle());
        // Hides both the loading and error layouts, since a cached model reaches this method
        // without passing through the network callback that would hide them.
        linear_layout_loading.setVisibility(View.GONE);
        txt_server_error.setVisibility(View.GONE);
        ImageView img_banner = (ImageView) view.findViewById(R.id.img_banner);

        tv_description = (TextView) view.findViewById(R.id.tv_description);
        tv_description_url = (TextView) view.findViewById(R.id.tv_description_url);
        LinearLayout linear_sample = (LinearLayout) view.findViewById(R.id.linear_sample);
        TextView tv_start = (TextView) view.findViewById(R.id.tv_start);
        TextView tv_original_price = (TextView) view.findViewById(R.id.tv_original_price);
        TextView tv_price = (TextView) view.findViewById(R.id.tv_discount_price);
        TextView tv_date = (TextView) view.findViewById(R.id.tv_date);
        List<ImageModel> images = product.getImages();

        List<String> sampleImages = new ArrayList<>();

        // Only the image URLs are passed on, and the adapter also receives an empty ProductImage
        // list. Without images the RecyclerView gets no adapter and shows nothing.
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                sampleImages.add(images.get(i).getImage());
            }

            ArrayList<ProductImage> productImages = new ArrayList<>();

            LinearLayoutManager horizontalLayoutManager
                    = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            rv_sample.setLayoutManager(horizontalLayoutManager);
            SampleImageAdapter adapter = new SampleImageAdapter(productImages, getContext(), sampleImages);
            rv_sample.setAdapter(adapter);
        }

        tv_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package check needs a signed-in user; otherwise the login dialog opens
                // instead.
                if (Utils.isUserLogin()) {
                    // Non-cancelable while the check runs; every response and failure branch that
                    // runs while the fragment is added dismisses it.
                    final ProgressDialog mProgressDialog = new ProgressDialog(getContext());
                    mProgressDialog.setIndeterminate(true);
                    mProgressDialog.setMessage(getString(R.string.please_wait));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();

                    // checkPackages returns the package with each item's remaining count, which
                    // decides both the screen to open and how many blank entries are built.
                    getApi.checkPackages(product.getId()).enqueue(new Callback<CheckPackageDto>() {

                        @Override
                        public void onResponse(Call<CheckPackageDto> call, Response<CheckPackageDto> response) {

                            Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");

                            Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                            if (response != null && response.isSuccessful()) {
                                if (response.body().isResult()) {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }

                                    if (isAdded() && getActivity() != null) {

                                        // Before Android 6.0 storage permission is granted at
                                        // install time, so navigation happens at once; from 6.0 on
                                        // it goes through checkPermission, which may first ask for
                                        // READ_EXTERNAL_STORAGE.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

                                            Bundle bundle = new Bundle();
                                            // With exactly one item, the order screen opens for
                                            // that product and carries its remaining quantity,
                                            // minimum size and crop, complete and scale flags as
                                            // arguments. With several items, calcutePackage builds
                                            // per-item lists and opens the multi-item screen.
                                            if (response.body().getData().getPackage_items().size() == 1) {
                                                bundle.putString("param-select-image-default", "param-tab-image");
                                                bundle.putString("package", "package");
                                                bundle.putString("qty", "" + response.body().getData().getPackage_items().get(0).getItemRemaining());
                                                bundle.putString("productId", "" + response.body().getData().getPackage_items().get(0).getProduct());
                                                bundle.putString("packageCategoryTitle", "" + response.body().getData().getPackage_items().get(0).getCategoryTitle());
                                                bundle.putString("packageProductTitle", "" + response.body().getData().getPackage_items().get(0).getProductTitle());
                                                bundle.putString("minwidth", "" + response.body().getData().getPackage_items().get(0).getMinWidth());
                                                bundle.putString("minHeight", "" + response.body().getData().getPackage_items().get(0).getMinHeight());
                                                bundle.putString("packageNumber", response.body().getData().getId() + "");
                                                bundle.putString("warning_note", response.body().getData().getWarningNote());
                                                bundle.putBoolean("force_crop", response.body().getData().getPackage_items().get(0).isForce_crop());
                                                bundle.putBoolean("force_completed", response.body().getData().getPackage_items().get(0).isForceComplete());
                                                bundle.putBoolean("force_scale", response.body().getData().getPackage_items().get(0).isForceScale());

                                                // Config.singlePackageQty and the list built by
                                                // calculateSinglePackaget are both set before
                                                // navigate opens the order screen.
                                                Config.singlePackageQty = response.body().getData().getPackage_items().get(0).getItemRemaining();
                                                calculateSinglePackaget(response.body().getData());
                                                ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
                                            } else {
                                                calcutePackage(response.body().getData());
                                            }
                                        } else {
                                            // Same split on item count as the branch above, but
                                            // the values go through checkPermission so navigation
                                            // can wait for the permission result.
                                            if (response.body().getData().getPackage_items().size() == 1) {
                                                checkPermission("singlepackage", "" + response.body().getData().getPackage_items().get(0).getItemRemaining()
                                                        , response.body().getData().getPackage_items().get(0).getProduct()
                                                        , response.body().getData().getPackage_items().get(0).getCategoryTitle()
                                                        , response.body().getData().getPackage_items().get(0).getProductTitle()
                                                        , "" + response.body().getData().getPackage_items().get(0).getMinWidth()
                                                        , "" + response.body().getData().getPackage_items().get(0).getMinHeight()
                                                        , "" + product.getId()
                                                        , product.getWarningNote()
                                                        , response.body().getData()
                                                        , response.body().getData().getTitle()
                                                        , response.body().getData().getPackage_items().get(0).isForce_crop()
                                                        , response.body().getData().getPackage_items().get(0).isForceComplete()
                                                        , response.body().getData().getPackage_items().get(0).isForceScale());
                                            } else {

                                                // For several items only the package-level remaining
                                                // count and minimum size are passed, with all three
                                                // flags false; checkPermission uses none of them in
                                                // this case and hands the model to calcutePackage.
                                                checkPermission("multipackage", "" + response.body().getData().getItemRemaining()
                                                        , response.body().getData().getPackage_items().get(0).getProduct()
                                                        , response.body().getData().getPackage_items().get(0).getCategoryTitle()
                                                        , response.body().getData().getPackage_items().get(0).getProductTitle()
                                                        , "" + response.body().getData().getMinWidth()
                                                        , "" + response.body().getData().getMinHeight()
                                                        , "" + product.getId()
                                                        , product.getWarningNote()
                                                        , response.body().getData()
                                                        , response.body().getData().getTitle()
                                                        , false, false, false);

                                            }

                                        }
                                    }
                                } else if (isAdded() && getActivity() != null) {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    // With result false, the server's detail message explains the
                                    // refusal.
                                    Utils.showSnackBar(tv_description, getContext(), response.body().getDetail());
                                }
                            } else if (response != null && !response.isSuccessful()) {
                                if (isAdded() && getActivity() != null) {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    Utils.showSnackBar(tv_description, getContext(), getString(R.string.server_error));
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<CheckPackageDto> call, Throwable t) {
                            Log.d(TAG, "onFailure: postRegisterByPhone " + t.getStackTrace().toString() + " " + t.getMessage());
                            if (isAdded() && getActivity() != null) {
                                if (mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                Utils.showSnackBar(tv_description, getContext(), getString(R.string.server_error));
                            }
                        }
                    });
                } else {
                    Utils.showSnackBar(tv_description, getContext(), getString(R.string.login_first));

                    // Any dialog already shown under the tag loginDialog is removed in the same
                    // transaction, so only one login dialog is on screen, and addToBackStack lets
                    // back close the new one.
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("loginDialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    LoginDialogFragment fragment = new LoginDialogFragment();
                    if (isAdded() && !fragment.isAdded()) {
                        fragment.show(ft, "loginDialog");
                    }
                }
            }
        });
        // The avatar holds image URLs under string keys; the Gson object is reparsed as org.json,
        // whose getString throws a checked JSONException on a missing key.
        JsonObject jUrl = product.getAvatar();

        String url = "";

        try {

            JSONObject jsonObject = new JSONObject(jUrl.toString());


            // The key comes from the string resource screen, so the entry chosen can vary with
            // resource qualifiers. If the key is missing, url stays empty and no banner is loaded.
            String attribute = getString(R.string.screen);
            url = jsonObject.getString(attribute);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(url)) {
            Glide.with(getContext()).load(url).into(img_banner);
        }

        String description = product.getDescription();

        // Text from the last occurrence of "http" to the end becomes a tappable link and is cut
        // from the description. For a 40-character description whose last "http" starts at index
        // 25, the link is characters 25 to 39 and the description keeps characters 0 to 24.
        if (description.contains("http")) {

            String fullDescription = product.getDescription();
            final String finalUrl = fullDescription.substring(fullDescription.lastIndexOf("http"), fullDescription.length());

            tv_description_url.setVisibility(View.VISIBLE);
            tv_description_url.setText(finalUrl);
            tv_description_url.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(finalUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // ACTION_VIEW lets whichever app handles the URI open it; with no such app,
                    // startActivity throws ActivityNotFoundException.
                    startActivity(intent);

                }
            });
            description = description.substring(0, description.lastIndexOf("http"));
        }
        tv_description.setText(description);

        // A zero original price hides the struck-through price, though its text is still set
        // below.
        if (product.getOriginalPrice() == 0) {

            tv_original_price.setVisibility(View.GONE);
        }

        tv_original_price.setText(product.getOriginalPrice() + " " + getString(R.string.toman));
        tv_price.setText(product.getPrice() + " " + getString(R.string.toman));
        // Signed-in users see the purchase expiry date and others see the package's general
        // expiry. Both keep the first ten characters, turn dashes into slashes and pass through
        // Utils.getFormetedDate, and a string shorter than ten characters throws
        // StringIndexOutOfBoundsException.
        if (Utils.isUserLogin()) {
            String date = product.getPurchaseExpireDate().substring(0, 10);
            date = date.replace("-", "/");
            date = Utils.getFormetedDate(date);
            SpannableString spanString = new SpannableString(" اعتبارتا : " + date);
            int color = getResources().getColor(R.color.blue);
            // Only characters 0 to 10 of the label prefix are colored blue; the formatted date
            // after it keeps the view's own color.
            spanString.setSpan(new ForegroundColorSpan(color), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_date.setText(spanString, TextView.BufferType.SPANNABLE);
        } else {

            String date = product.getExpireDate().substring(0, 10);
            date = date.replace("-", "/");
            date = Utils.getFormetedDate(date);
            SpannableString spanString = new SpannableString(" اعتبارتا : " + date);
            int color = getResources().getColor(R.color.blue);
            spanString.setSpan(new ForegroundColorSpan(color), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_date.setText(spanString, TextView.BufferType.SPANNABLE);

        }
        // The strike-through flag is OR-ed into the existing paint flags, so the other flags are
        // kept.
        tv_original_price.setPaintFlags(tv_original_price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


        // One inflated row per package item shows its category and product titles and its
        // quantity. Rows are appended to whatever linear_sample already holds, and the local view
        // here hides the field of the same name.
        for (int i = 0; i < product.getPackage_items().size(); i++) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.package_layout, null);
            TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
            TextView tv_qty = (TextView) view.findViewById(R.id.tv_qty);
            tv_type.setText(product.getPackage_items().get(i).getCategoryTitle() + " " + product.getPackage_items().get(i).getProductTitle());
            tv_qty.setText(product.getPackage_items().get(i).getQuantity() + "");
            linear_sample.addView(view);
        }

    }


    /**
     * Builds the blank order list for a one-item package from its first item. One
     * SelectProductOrder with quantity 1, price 0 and the item's minimum size is shared by
     * itemRemaining SelectProduct entries: 3 remaining gives 3 entries holding the same order list
     * object, so a change made through one entry shows in all. The result replaces
     * Config.singlePackageList.
     */
    private void calculateSinglePackaget(PackageModel data) {
        ArrayList<SelectProduct> orderList = new ArrayList<>();

        List<SelectProductOrder> selectProductOrderList = new ArrayList<>();

        SelectProductOrder selectProductOrder = new SelectProductOrder();

        selectProductOrder.setPrice(0L);
        // The product id string serves as both parent and type id; a non-numeric value makes
        // parseInt throw NumberFormatException.
        selectProductOrder.setParentId(Integer.parseInt(data.getPackage_items().get(0).getProduct()));
        // The type reads product title, then category title, the reverse of the order
        // calcutePackage uses.
        selectProductOrder.setType(data.getPackage_items().get(0).getProductTitle() + " " + data.getPackage_items().get(0).getCategoryTitle());

        selectProductOrder.setTypeId(Integer.parseInt(data.getPackage_items().get(0).getProduct()));
        selectProductOrder.setQty(1);
        selectProductOrder.setWidth(data.getPackage_items().get(0).getMinWidth());
        selectProductOrder.setHeight(data.getPackage_items().get(0).getMinHeight());
        selectProductOrder.setParent(data.getPackage_items().get(0).getCategoryTitle());
        selectProductOrderList.add(selectProductOrder);

        // Zero remaining gives an empty list.
        for (int k = 0; k < data.getPackage_items().get(0).getItemRemaining(); k++) {
            final SelectProduct item = new SelectProduct();

            item.setPrice(0L);
            item.setHeight(data.getPackage_items().get(0).getMinHeight());
            item.setWidth(data.getPackage_items().get(0).getMinWidth());
            item.setSelectProductOrderList(selectProductOrderList);
            item.setForce_crop(data.getPackage_items().get(0).isForce_crop());
            item.setForce_scale(data.getPackage_items().get(0).isForceScale());
            item.setForce_complete(data.getPackage_items().get(0).isForceComplete());
            orderList.add(item);
        }
        Config.singlePackageList = orderList;

    }

    /**
     * Builds one list of blank SelectProduct entries per package item, in item order, and opens
     * the multi-item package screen. Each item's entries share one SelectProductOrder list built
     * from that item. An item with zero remaining still adds an empty list, so index i always
     * matches package item i: remaining counts 2 and 0 give [[e, e], []].
     */
    private void calcutePackage(PackageModel data) {

        // calculate items qty
        ArrayList<ArrayList<SelectProduct>> multipackageItems = new ArrayList<>();

        for (int i = 0; i < data.getPackage_items().size(); i++) {
            ArrayList<SelectProduct> orderList = new ArrayList<>();

            List<SelectProductOrder> selectProductOrderList = new ArrayList<>();

            SelectProductOrder selectProductOrder = new SelectProductOrder();

            selectProductOrder.setPrice(0L);
            selectProductOrder.setParentId(Integer.parseInt(data.getPackage_items().get(i).getProduct()));
            selectProductOrder.setType(data.getPackage_items().get(i).getCategoryTitle() + " " + data.getPackage_items().get(i).getProductTitle());
            selectProductOrder.setTypeId(Integer.parseInt(data.getPackage_items().get(i).getProduct()));
            selectProductOrder.setQty(1);
            selectProductOrder.setWidth(data.getPackage_items().get(i).getMinWidth());
            selectProductOrder.setHeight(data.getPackage_items().get(i).getMinHeight());
            selectProductOrder.setParent(data.getPackage_items().get(i).getCategoryTitle());
            selectProductOrderList.add(selectProductOrder);

            for (int k = 0; k < data.getPackage_items().get(i).getItemRemaining(); k++) {
                final SelectProduct item = new SelectProduct();

                item.setPrice(0L);
                item.setHeight(data.getPackage_items().get(i).getMinHeight());
                item.setWidth(data.getPackage_items().get(i).getMinWidth());
                item.setSelectProductOrderList(selectProductOrderList);
                item.setForce_crop(data.getPackage_items().get(i).isForce_crop());
                item.setForce_complete(data.getPackage_items().get(i).isForceComplete());
                item.setForce_scale(data.getPackage_items().get(i).isForceScale());
                orderList.add(item);
            }
            multipackageItems.add(orderList);
        }

        // Config.multiPackageList is replaced before navigate is called.
        Config.multiPackageList = multipackageItems;

        // Only the title, id and warning note travel as arguments; the item entries are passed
        // through Config.
        Bundle bundle = new Bundle();
        bundle.putString("packageName", data.getTitle());
        bundle.putString("packageNumber", data.getId() + "");
        bundle.putString("warning_note", data.getWarningNote());
        ((HomeActivity) getActivity()).navigate(R.layout.fragment_multi_item_package, bundle, "");
    }


    /**
     * Only logs; no request is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: called");

    }

    /**
     * Posts a purchase request whose JSON body has the single property package set to packageId.
     * On result true, the returned payment and purchase id open showPurchaseDialog; on result
     * false, the server detail is shown. A 401 hands packageId to refreshToken, which stores the
     * new tokens and then calls getDetailFromServer with that id.
     */
    private void sendPurchaseToServer(final int packageId) {
        final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("package", packageId);

        getApi.postPackage(jsonObject).enqueue(new Callback<BuyPackageDto>() {
            @Override
            public void onResponse(Call<BuyPackageDto> call, final Response<BuyPackageDto> response) {

                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {

                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }

                        if (response.body().isResult()) {
                            showPurchaseDialog(response.body().getData().getPayment(), response.body().getData().getId());
                        } else {
                            Utils.showSnackBar(tv_description, getContext(), response.body().getDetail());
                        }
                    }
                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {
                        if (response.code() == 401) {
                            RegisterDetail lastToken = Utils.getTokenList();
                            if (lastToken != null) {
                                refreshToken(lastToken.getToken(), lastToken.getRefreshToken(), packageId);
                            } else {
                                Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                            }
                        }
                    }
                }

            }

            @Override
            public void onFailure(Call<BuyPackageDto> call, Throwable t) {
                Log.d(TAG, "onFailure: logout " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Utils.showSnackBar(tv_description, getContext(), getString(R.string.server_error));
                }
            }
        });
    }

    /**
     * Exchanges the stored token pair, together with the device id from Utils.getAdvertsimentId,
     * for a new one. On result true, the returned detail is saved as JSON under token_list in
     * shared preferences and getDetailFromServer runs again with the given id. An HTTP failure or
     * result false shows nothing; only a network failure shows the server error.
     */
    private void refreshToken(String token, String refresh_token, final int productId) {
        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refresh_token);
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
                            // Gson serializes the detail object so it can be stored as a single
                            // preference string.
                            String json = new Gson().toJson(response.body().getDetail());
                            SharePrefUtility.SaveConfig("token_list", json);
                            getDetailFromServer(productId);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    Utils.showSnackBar(tv_description, getContext(), getString(R.string.server_error));
                }
            }
        });

    }

    /**
     * Shows a cancelable dialog that lists the payment's active gateways as radio rows. Pay opens
     * the payment URL for the chosen gateway in another app and finishes the activity, while
     * cancel deletes the purchase through cancle. A null payment or gateway list leaves the list
     * empty.
     */
    private void showPurchaseDialog(final Payment payment, final int id) {

        final Dialog purchaseDialog = new Dialog(getContext());
        purchaseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        purchaseDialog.setContentView(R.layout.purchase_dialog);
        purchaseDialog.setCancelable(true);
        // WRAP_CONTENT on both sides sizes the window to its content after setContentView.
        purchaseDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout linear_gateway = (LinearLayout) purchaseDialog.findViewById(R.id.linear_gateway);
        final TextView tv_pay = (TextView) purchaseDialog.findViewById(R.id.tv_pay);
        TextView tv_cancel = (TextView) purchaseDialog.findViewById(R.id.tv_cancel);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel deletes the pending purchase on the server, using the id that postPackage
                // returned, before closing the dialog.
                cancle(id);
                purchaseDialog.dismiss();
            }
        });

        tv_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The gateway id is appended to the pay URL as text, so gateway 4 adds the
                // character 4 to the end of the URL string. After the URL opens, the dialog closes
                // and the host activity finishes.
                if (gateWayCode != 0) {
                    String url = payment.getPayUrl();
                    url = url + gateWayCode;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                    purchaseDialog.dismiss();
                    getActivity().finish();
                } else {
                    Utils.showSnackBar(linear_gateway, getContext(), getString(R.string.select_bank_gateway));
                }
            }
        });


        if (payment != null) {
            if (payment.getActiveGateways() != null) {
                for (int i = 0; i < payment.getActiveGateways().size(); i++) {


                    View gatewayView = inflater.inflate(R.layout.gateway_row_layout, null);
                    RadioButton radio = (RadioButton) gatewayView.findViewById(R.id.radio);
                    TextView tv_gateway_title = (TextView) gatewayView.findViewById(R.id.tv_gateway_title);
                    tv_gateway_title.setText(payment.getActiveGateways().get(i).getTitle());

                    final int finalI = i;
                    // Each radio sits in its own inflated row with no shared RadioGroup, so the
                    // platform does not uncheck the others; gateWayCode holds the id from the most
                    // recent check, and any uncheck event resets it to 0.
                    radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                            if (isChecked) {
                                gateWayCode = payment.getActiveGateways().get(finalI).getId();
                            } else {
                                if (gateWayCode != 0) {
                                    gateWayCode = 0;
                                }
                            }
                        }
                    });
                    linear_gateway.addView(gatewayView);
                }
            }
        }
        purchaseDialog.show();

    }

    /**
     * Asks the server to delete the package purchase with the given id and shows the server detail
     * whether the result is true or false; an HTTP failure or a network failure shows the generic
     * server error. The progress dialog is dismissed in each branch that runs while the fragment
     * is added.
     */
    private void cancle(int packageId) {
        final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        getApi.deletePackage(packageId).enqueue(new Callback<BuyPackageDto>() {
            @Override
            public void onResponse(Call<BuyPackageDto> call, final Response<BuyPackageDto> response) {

                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (isAdded() && getActivity() != null) {


                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        if (response.body().isResult()) {
                            Utils.showSnackBar(tv_description, getContext(), response.body().getDetail());

                        } else {
                            Utils.showSnackBar(tv_description, getContext(), response.body().getDetail());
                        }
                    }
                } else if (isAdded() && getActivity() != null) {


                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    Utils.showSnackBar(tv_description, getContext(), getString(R.string.server_error));

                }

            }

            @Override
            public void onFailure(Call<BuyPackageDto> call, Throwable t) {
                Log.d(TAG, "onFailure: logout " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {


                    if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    Utils.showSnackBar(tv_description, getContext(), getString(R.string.server_error));

                }

            }
        });
    }

    /**
     * Opens a custom tabs session on mClient, which must be non-null here; the callback only
     * forwards navigation events to the base class.
     */
    private CustomTabsSession getSession() {
        return mClient.newSession(new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                super.onNavigationEvent(navigationEvent, extras);
            }
        });
    }

    /**
     * Continues the start flow once READ_EXTERNAL_STORAGE is granted. Type singlepackage opens the
     * order screen with the given values, any other type builds multi-item lists through
     * calcutePackage, and cancel also clears the draftList preference first. startAfterGrant
     * replays this call with the same arguments.
     */
    public void checkPermission(String type, String qty, String productId
            , String categoryTittle, String productTitle
            , String minWidth, String minHeight
            , String packageNumber, String warningNote, PackageModel packageModel, String title, boolean forceCrop, boolean forceCompleted, boolean forceScale) {

        // If the permission is missing, this method only asks for it and returns without
        // navigating; onRequestPermissionsResult runs it again after a grant.
        if ((ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            // Captures all arguments, which are effectively final, so the same call can run again
            // after a grant; a newer request overwrites an older pending one.
            startAfterGrant = new Runnable() {
                @Override
                public void run() {
                    checkPermission(type, qty, productId, categoryTittle, productTitle, minWidth, minHeight,
                            packageNumber, warningNote, packageModel, title, forceCrop, forceCompleted, forceScale);
                }
            };
            // If the user has denied the permission before, a dialog explains it first and its OK
            // button makes the request; otherwise the request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showExplanation(getString(R.string.deny_permission), getString(R.string.access_to_external_storage), android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            } else {
                requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }

        } else {

            // cancel clears the stored draft list, then goes on to the multi-item branch, since it
            // is not singlepackage.
            if ("cancel".equalsIgnoreCase(type)) {
                SharePrefUtility.SaveConfig("draftList", "");
            }

            if ("singlepackage".equalsIgnoreCase(type)) {

                // The quantity stored here comes from the model's first item, while the qty
                // argument fills the bundle; both callers take them from the same item's remaining
                // count.
                Config.singlePackageQty = packageModel.getPackage_items().get(0).getItemRemaining();
                Bundle bundle = new Bundle();
                bundle.putString("param-select-image-default", "param-tab-image");
                bundle.putString("package", "package");
                bundle.putString("qty", "" + qty);
                bundle.putString("productId", "" + productId);
                bundle.putString("packageCategoryTitle", "" + categoryTittle);
                bundle.putString("packageProductTitle", "" + productTitle);
                bundle.putString("minwidth", minWidth);
                bundle.putString("minHeight", minHeight);
                bundle.putString("packageNumber", packageNumber + "");
                bundle.putString("warning_note", warningNote);
                bundle.putBoolean("force_crop", forceCrop);
                bundle.putBoolean("force_completed", forceCompleted);
                bundle.putBoolean("force_scale", forceScale);

                calculateSinglePackaget(packageModel);
                ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
            } else {
                calcutePackage(packageModel);
            }
        }

    }

    /**
     * Shows an alert with only an OK button, which makes the permission request; closing the alert
     * any other way makes no request, and startAfterGrant stays pending.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    /**
     * The request goes through the activity, so results arrive at the activity's
     * onRequestPermissionsResult; this fragment's override receives them only if the activity
     * passes them on.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Only request code 1 is handled, and only the first result is checked, matching the single
     * permission requested. A denial or an empty result leaves startAfterGrant set but not run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE:
                // After a grant, the start that asked for it goes on.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && startAfterGrant != null) {
                    startAfterGrant.run();
                }
                break;
        }
    }

}
