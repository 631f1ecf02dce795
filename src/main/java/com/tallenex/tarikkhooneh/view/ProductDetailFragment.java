/*
 * Shows one product group's details: banner, description with a trailing link, sample images, each
 * variant's sizes, order limits and price tiers, and a start button that leads to the order
 * screen. onCreateView either builds the view straight from a cached ProductParent or calls
 * getProductDetail, whose callback searches the fetched list for the requested id and passes the
 * match to initview. A 401 reply sends the stored tokens to refreshToken, whose success callback
 * repeats getProductDetail with the saved productId. The start button goes through
 * checkPermission, and onRequestPermissionsResult finishes that navigation using the productTitle
 * that initview stored.
 */
package com.tallenex.tarikkhooneh.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.ProductImage;
import com.tallenex.tarikkhooneh.model.Product;
import com.tallenex.tarikkhooneh.model.ProductParent;
import com.tallenex.tarikkhooneh.model.ProductPrice;
import com.tallenex.tarikkhooneh.model.ProductsDto;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.SampleImageAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductDetailFragment extends Fragment {

    private static final String TAG = "ProductDetailFragment";

    private LinearLayout linear_layout_loading;
    /**
     * Shown on failed or empty loads; initview hides it again, so a later successful retry clears
     * the error state.
     */
    private TextView txt_server_error;

    /**
     * Root of the inflated layout, kept so network callbacks and initview can find child views and
     * anchor snackbars after onCreateView has returned.
     */
    private View view;
    private GetApi getApi;
    /**
     * Request code that onRequestPermissionsResult matches; results with any other code are
     * ignored there.
     */
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1;

    /**
     * Title of the product last shown, read by onRequestPermissionsResult because the permission
     * callback has no access to the clicked product.
     */
    private String productTitle = "";

    // product id of the last detail request, used to retry after a token refresh
    private String productId = "";

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; all input
     * arrives through getArguments or the cache.
     */
    public ProductDetailFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // Null when onCreateView never ran; the helper releases resources held by the view tree
        // before the base class tears the view down.
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, the support Fragment's private child fragment manager field is set to
        // null by reflection; if the field is absent or cannot be written, the exception is only
        // printed and detachment still completes.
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        view = inflater.inflate(R.layout.fragment_product_detail, container, false);

        // The hosting activity's application context must be a Tarikkhooneh instance, otherwise
        // this cast throws ClassCastException.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);

        // Without arguments nothing is loaded and the bare layout is returned; mToolbarName also
        // stays unset in that case, and initview writes to it.
        if (getArguments() != null) {
            String id = getArguments().getString("productId");
            mToolbarName = (TextView) ((Toolbar) getActivity().findViewById(R.id.toolbar)).findViewById(R.id.toolbar_title);
            Gson gson = new Gson();
            // The product the list left in the cache is shown when no productId argument is
            // given, with no request; a productId argument is requested.
            String productJson = (String) LocalCache.get("produc_data");
            // An empty id with no cached JSON matches neither branch, so nothing is requested and
            // the loading view stays visible.
            if (TextUtils.isEmpty(id) && !TextUtils.isEmpty(productJson)) {
                // The anonymous TypeToken subclass carries the target type to Gson; a null parse
                // result skips building the view.
                ProductParent productParent = gson.fromJson(productJson, new TypeToken<ProductParent>() {
                }.getType());
                if (productParent != null)
                    initview(productParent);
            } else if (!TextUtils.isEmpty(id)) {
                getProductDetail(id);
            }
        }

        return view;
    }

    private void getProductDetail(final String id) {
        productId = id;
        // The endpoint is asked for the first 50 products from offset 0, and the detail is picked
        // out of that page; an id not in it is never matched, so initview is not called.
        Map<String, Integer> params = new HashMap<>();
        params.put("offset", 0);
        params.put("limit", 50);
        getApi.getProducts(params).enqueue(new Callback<ProductsDto>() {
            @Override
            public void onResponse(Call<ProductsDto> call, Response<ProductsDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                // Three outcomes are handled: success with a result list, success without one (the
                // body's detail is shown as the message), and an HTTP error status handled below.
                if (response != null && response.isSuccessful()) {
                    if (response.body().getData().getResults() != null) {
                        // The reply may arrive after the fragment has left its activity; views and
                        // resources are touched only while it is still added.
                        if (isAdded()) {
                            linear_layout_loading.setVisibility(View.GONE);

                            // The whole page is cached in memory and as JSON in shared preferences
                            // before the search, so it is stored even when no id matches.
                            LocalCache.put("product-cache", response.body().getData().getResults());
                            SharePrefUtility.SaveConfig("product_list", new Gson().toJson(response.body().getData().getResults()));
                            for (int i = 0; i < response.body().getData().getResults().size(); i++) {
                                // The id argument must parse as an int, or parseInt throws
                                // NumberFormatException. Example: id "7" matches the result whose
                                // getId() is 7, and the loop stops at that first match.
                                if (response.body().getData().getResults().get(i).getId() == Integer.parseInt(id)) {
                                    initview(response.body().getData().getResults().get(i));
                                    break;
                                }
                            }
                        }
                    } else {
                        // The server answered but gave no result list, so its detail text becomes
                        // the snackbar message.
                        Utils.showSnackBar(view, getContext(), response.body().getDetail());
                        linear_layout_loading.setVisibility(View.GONE);
                        txt_server_error.setVisibility(View.VISIBLE);
                    }
                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded()) {
                        // A 401 means the stored token was rejected: with saved tokens a refresh
                        // is tried and the loading view stays up for the retry; without them the
                        // user is only told to sign in again.
                        if (response.code() == 401) {
                            RegisterDetail detail = Utils.getTokenList();
                            if (detail != null) {
                                refreshToken(detail.getToken(), detail.getRefreshToken());
                            } else {
                                Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                            }
                        } else {
                            linear_layout_loading.setVisibility(View.GONE);
                            txt_server_error.setVisibility(View.VISIBLE);
                            Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                        }
                    }
                }
            }


            @Override
            public void onFailure(Call<ProductsDto> call, Throwable t) {
                // Network or conversion failures end loading and show the error text, with no
                // retry.
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                    Utils.showSnackBar(view, getContext(), getString(R.string.server_error));
                }
            }
        });
    }


    /**
     * Sends the old token, the refresh token and the device id. Only a successful reply whose
     * result flag is true saves the new token detail under "token_list" and then repeats the
     * product request for productId; a false result or an error status ends the flow with no
     * message.
     */
    private void refreshToken(String toke, String refreshToken) {
        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(toke);
        registerDetail.setDevice_id(Utils.getAdvertsimentId());
        getApi.postRefreshToken(registerDetail).enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            getProductDetail(productId);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null) {
                    // The snackbar is anchored on txt_server_error, a view inside this fragment's
                    // layout.
                    Utils.showSnackBar(txt_server_error, getContext(), getString(R.string.server_error));
                }
            }
        });
    }


    /**
     * Reports the view three ways: the shared tracker's screen name is set to "ProductDetail:
     * <name>" and a screen view hit is sent, then an event with category ProductDetail, action
     * "ProductDetail <name>" and the name as label, then a content view to Answers. The screen
     * name stays set on that tracker for its later hits.
     */
    private void sendScreenView(String name) {
        Log.d(TAG, "sendScreenView() called");
        Tarikkhooneh application = (Tarikkhooneh) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();

        mTracker.setScreenName("ProductDetail: " + name);

        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("ProductDetail")
                .setAction("ProductDetail " + name)
                .setLabel(name)
                .build());
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("ProductDetail: " + name));
    }


    /**
     * Title view inside the activity's toolbar, looked up in onCreateView only when arguments
     * exist; initview writes the product title into it.
     */
    TextView mToolbarName;

    private void initview(final ProductParent productParent) {
        // Cached under "packageDetail" followed by the id, for example "packageDetail42" for id
        // 42.
        LocalCache.put("packageDetail" + productParent.getId(), productParent);
        linear_layout_loading.setVisibility(View.GONE);
        txt_server_error.setVisibility(View.GONE);
        // onRequestPermissionsResult passes productTitle as "from", which matches the title passed
        // on the direct navigation paths.
        productTitle = productParent.getTitle();
        mToolbarName.setText(productTitle);
        sendScreenView(productTitle);
        ImageView imgBanner = (ImageView) view.findViewById(R.id.img_banner);
        TextView tvDescription = (TextView) view.findViewById(R.id.tv_description);
        TextView tvDescriptionUrl = (TextView) view.findViewById(R.id.tv_description_url);
        RecyclerView rvSample = (RecyclerView) view.findViewById(R.id.rv_sample);
        LinearLayout linearSample = (LinearLayout) view.findViewById(R.id.linear_sample);
        TextView tvWebsiteStart = (TextView) view.findViewById(R.id.tv_start);

        // Below API 23 there are no runtime permissions, so the order screen opens directly with
        // the same bundle checkPermission builds; from API 23 on the storage permission is checked
        // first.
        tvWebsiteStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Bundle bundle = new Bundle();
                    bundle.putString("param-select-image-default", "param-tab-image");
                    bundle.putString("from", String.valueOf(productParent.getTitle()));
                    ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
                } else {
                    checkPermission(String.valueOf(productParent.getTitle()));
                }
            }
        });

        String icon = "";

        // The banner URL is the avatar's "xhdpi" entry; if that key is missing getString throws,
        // icon stays empty and no image is loaded.
        JsonObject jsonObject = productParent.getAvatar();
        JSONObject jb = null;
        try {
            jb = new JSONObject(jsonObject.toString());
            icon = jb.getString("xhdpi");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(icon)) {
            Glide.with(getContext()).load(icon).into(imgBanner);
        }


        String description = productParent.getDescription();
        if (description.contains("http")) {

            final String finalUrl = productParent.getDescription().substring(productParent.getDescription().lastIndexOf("http"), productParent.getDescription().length());

            tvDescriptionUrl.setVisibility(View.VISIBLE);
            tvDescriptionUrl.setText(finalUrl);
            tvDescriptionUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the link with any activity that handles ACTION_VIEW for that URI.
                    Uri uri = Uri.parse(finalUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                }
            });

            // Done after the link is set up so the shown description no longer repeats the URL.
            description = description.substring(0, description.lastIndexOf("http"));

        }

        tvDescription.setText(description);

        // Images of all variants are flattened in order into one horizontal list; for example,
        // variants with 2 and 3 images give 5 thumbnails.
        ArrayList<Product> sampleProducts = productParent.getProducts();
        final ArrayList<ProductImage> sampleImages = new ArrayList<>();
        for (int j = 0; j < sampleProducts.size(); j++) {
            for (int i = 0; i < sampleProducts.get(j).getImages().size(); i++)
                sampleImages.add(sampleProducts.get(j).getImages().get(i));
        }

        ArrayList<String> list = new ArrayList<>();
        rvSample.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvSample.setAdapter(new SampleImageAdapter(sampleImages, getContext(), list));

        // One sample_layout row per variant is appended to linearSample; rows are added and never
        // cleared, so each initview call on the same view appends another set.
        for (int i = 0; i < productParent.getProducts().size(); i++) {
            LayoutInflater inflaterSampleLayout = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View addView = inflaterSampleLayout.inflate(R.layout.sample_layout, null);
            TextView tvType = (TextView) addView.findViewById(R.id.tv_type);
            TextView tvMinWidth = (TextView) addView.findViewById(R.id.tv_min_width);
            TextView tvMinHeight = (TextView) addView.findViewById(R.id.tv_min_height);
            TextView tvMinOrder = (TextView) addView.findViewById(R.id.tv_min_order);
            TextView tvMaxOrder = (TextView) addView.findViewById(R.id.tv_max_order);
            TextView tvPriceList = (TextView) addView.findViewById(R.id.tv_price_list);

            // Exactly one price tier is printed inline, without thousand separators, and has no
            // click action; zero or several tiers get a dialog on click, which with zero tiers
            // shows no rows.
            if (productParent.getProducts().get(i).getPrices().size() == 1) {
                tvPriceList.setText(productParent.getProducts().get(i).getPrices().get(0).getPrice() + " " + getString(R.string.toman));
                tvPriceList.setOnClickListener(null);
            } else {
                final int position = i;
                tvPriceList.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new dialog is built on each click, centered and full width, with
                        // blur-behind cleared from its window flags.
                        final Dialog dialog = new Dialog(getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.price_dialog);
                        dialog.setCancelable(true);
                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();

                        wlp.gravity = Gravity.CENTER;
                        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                        window.setAttributes(wlp);
                        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        LinearLayout root = (LinearLayout) dialog.findViewById(R.id.prices);
                        for (int j = 0; j < productParent.getProducts().get(position).getPrices().size(); j++) {
                            LayoutInflater inflaterRow = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            final View addViewPrice = inflaterRow.inflate(R.layout.prices_row, null);
                            TextView tvPricesQty = (TextView) addViewPrice.findViewById(R.id.tv_qty);
                            TextView tvPricesPrice = (TextView) addViewPrice.findViewById(R.id.tv_price);
                            // Tier label: an up_to of 1 reads "1 =", any other value, e.g. 10,
                            // reads "10 >"; the price follows with thousand separators and the
                            // toman unit.
                            if (productParent.getProducts().get(position).getPrices().get(j).getUp_to() == 1) {
                                tvPricesQty.setText(productParent.getProducts().get(position).getPrices().get(j).getUp_to() + " =");
                            } else {
                                tvPricesQty.setText(productParent.getProducts().get(position).getPrices().get(j).getUp_to() + " >");
                            }

                            tvPricesPrice.setText(Utils.addThousandSeparator(productParent.getProducts().get(position).getPrices().get(j).getPrice()) + " " + getString(R.string.toman));

                            root.addView(addViewPrice);
                        }
                        dialog.show();
                    }
                });
            }
            tvType.setText(productParent.getProducts().get(i).getTitle());
            // Numbers are turned into text by concatenation, since setText with an int argument
            // would be taken as a string resource id.
            tvMinWidth.setText(productParent.getProducts().get(i).getMin_width() + "");
            tvMinHeight.setText(productParent.getProducts().get(i).getMin_height() + "");
            tvMinOrder.setText(productParent.getProducts().get(i).getMin_quantity() + "");
            tvMaxOrder.setText(productParent.getProducts().get(i).getMax_quantity() + "");

            linearSample.addView(addView);
        }
    }

    /**
     * Navigates to the order screen at once when storage read access is already granted; otherwise
     * it either shows the rationale dialog first or requests the permission directly, and
     * navigation then waits for onRequestPermissionsResult.
     */
    public void checkPermission(String from) {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                showExplanation(getString(R.string.deny_permission), getString(R.string.access_to_external_storage),
                        Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);

            } else {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("param-select-image-default", "param-tab-image");
            bundle.putString("from", from);
            ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
        }
    }


    /**
     * The permission is requested only when OK is pressed; dismissing the dialog requests nothing
     * and leaves the user here.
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
     * Requests a single permission under the given code through the hosting activity.
     */
    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{permissionName}, permissionRequestCode);
    }

    /**
     * Only the storage request code is handled, and navigation happens only when the first result
     * is granted; a denial, or an empty result array as when the request is cancelled, keeps the
     * user on this screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Bundle bundle = new Bundle();
                    bundle.putString("param-select-image-default", "param-tab-image");
                    bundle.putString("from", productTitle);
                    ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
                }
            }
        }
    }

}
