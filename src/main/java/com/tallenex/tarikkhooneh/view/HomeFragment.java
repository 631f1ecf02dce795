/*
 * Builds the home screen from typed rows, each inflated and stacked below the previous child of
 * main_view. The rows come from LocalCache under HOME_CACHE or from getApi.getHomePage. After the
 * view is built, onCreateView also offers to resume a draft saved in shared preferences. Opening
 * the photo-picking order screen is gated on the external-storage read permission. A 401 reply
 * starts a token refresh, which stores the new tokens and fetches again. Uncompleted order items
 * returned with the home data open the upload screen, and failed uploads coming back from it go to
 * the order screen in failed mode.
 */
package com.tallenex.tarikkhooneh.view;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.AnalyticEventCallBack;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.HomeData;
import com.tallenex.tarikkhooneh.model.HomeDto;
import com.tallenex.tarikkhooneh.model.HomeRowItems;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.PhotoModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.Slider;
import com.tallenex.tarikkhooneh.model.UnCompletedOrder;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.CircleImageAdapter;
import com.tallenex.tarikkhooneh.view.adapter.MultiImageAdapter;
import com.tallenex.tarikkhooneh.view.adapter.SliderAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends Fragment implements AnalyticEventCallBack {

    private static final String TAG = "HomeFragment";
    /**
     * Key of the last HomeData that was fetched and rendered; onCreateView reads it first and
     * skips the network call whenever it returns non-null.
     */
    public static final String HOME_CACHE = "home-cache";
    /**
     * Root view inflated in onCreateView; getHomeData also uses it as the snackbar anchor, and
     * onDestroyView hands it to ViewUtils for release.
     */
    private View view;
    /**
     * Container that receives every row view; each new row is placed below whatever child was
     * added last, found through that child's id.
     */
    private RelativeLayout main_view;
    private LinearLayout linear_layout_loading;
    private TextView txt_server_error;
    private GetApi getApi;
    private SliderAdapter sliderAdapter;
    /**
     * Reassigned by every slider row, so it refers only to the indicator of the most recent slider
     * built.
     */
    private InkPageIndicator custom_indicator;
    private NestedScrollView home_scroll_view;
    private ProgressDialog mProgressDialog;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Request code checked in onRequestPermissionsResult; both the direct request and the one
     * behind the rationale dialog use it.
     */
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE = 1;
    private Dialog dialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Releases the inflated view tree, stops and disconnects the Google client when one is set,
     * and drops the slider adapter reference, all before super.onDestroyView.
     */
    @Override
    public void onDestroyView() {
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
        }
        if (sliderAdapter != null)
            sliderAdapter = null;
        super.onDestroyView();
    }

    /**
     * After super.onDetach, reflection sets the support Fragment's private mChildFragmentManager
     * field to null, so this instance holds no child manager while detached. If the field is
     * missing or not writable, the exception is only printed and detaching continues normally.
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

    /**
     * Records one screen view to the application's Google Analytics tracker and one content view
     * to Answers, both under "homeFragment". The cast requires the application object to be a
     * Tarikkhooneh.
     */
    private void sendScreenView() {
        Log.d(TAG, "sendScreenView() called");
        Tracker mTracker = ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker();
        mTracker.setScreenName("homeFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("homeFragment"));
    }


    /**
     * Order matters: getApi is read from the application before either branch below can call
     * getHomeData. The draft check runs last, so its popup can appear over a home screen that is
     * still loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        view = inflater.inflate(R.layout.fragment_home, container, false);
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        sendScreenView();
        main_view = (RelativeLayout) view.findViewById(R.id.main_view);
        linear_layout_loading = (LinearLayout) view.findViewById(R.id.linear_layout_loading);
        txt_server_error = (TextView) view.findViewById(R.id.txt_server_error);
        home_scroll_view = (NestedScrollView) view.findViewById(R.id.home_scroll_view);
        // Only logs scroll positions; no scroll behaviour depends on it.
        home_scroll_view.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                Log.d(TAG, "onScrollChange() called with: v = [" + v + "], scrollX = [" + scrollX + "], scrollY = [" + scrollY + "], oldScrollX = [" + oldScrollX + "], oldScrollY = [" + oldScrollY + "]");
            }
        });
        ((TextView) view.findViewById(R.id.product)).setOnClickListener(new View.OnClickListener() {
            // Tapping the product text opens the order screen with a null bundle, so no default
            // image tab is passed, unlike the permission paths below.
            @Override
            public void onClick(View v) {
                ((HomeActivity) getContext()).navigate(R.layout.fragment_order, null, "");
            }
        });


        // With a cached copy, the rows are built synchronously and the loading panel is hidden
        // here. Otherwise getHomeData hides it later, when its reply or failure arrives.
        HomeData homeData=(HomeData)LocalCache.get(HOME_CACHE);
        if (homeData!=null){
            initView(homeData);
            linear_layout_loading.setVisibility(View.GONE);

        }else {
            getHomeData();

        }

        //check draft exist
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the full ArrayList<SelectProduct> type that
        // erasure would lose, so Gson builds SelectProduct elements rather than generic maps.
        Type type = new TypeToken<ArrayList<SelectProduct>>() {
        }.getType();
        // "draftList" holds a JSON array of SelectProduct. The null and size checks mean the popup
        // appears only when the stored text parses to at least one product.
        ArrayList<SelectProduct> selectProducts = gson.fromJson(SharePrefUtility.getConfig("draftList", ""), type);
        if (selectProducts != null && selectProducts.size() > 0)
            showDraftPopup(selectProducts);


        return view;
    }

    /**
     * Turns each saved product into a PhotoModel, publishes the list in the shared
     * Config.photoModels, then shows draft_dialog. OK resumes the draft in
     * SelectedProductActivity. The cancel button discards it and moves on to the order screen.
     * Cancelling the dialog itself only discards the draft.
     */
    private void showDraftPopup(final ArrayList<SelectProduct> selectProducts) {
        final Dialog dialog = new Dialog(getContext());
        List<PhotoModel> photoModels = new ArrayList<>();
        for (int i = 0; i < selectProducts.size(); i++) {
            PhotoModel photoModel = new PhotoModel();
            photoModel.setPath(selectProducts.get(i).getImageUrl());
            if (!TextUtils.isEmpty(selectProducts.get(i).getDownloadUrl())) {
                photoModel.setDownLoadUrl(selectProducts.get(i).getDownloadUrl());
            }
            if (selectProducts.get(i).getInstagramUrlModel() != null) {
                photoModel.setInstagramUrlModels(selectProducts.get(i).getInstagramUrlModel());
            }
            // The source is chosen by a marker inside the image URL. A URL containing
            // "Image-instagram-picchap" is typed "instagram", and any other URL is typed
            // "gallery".
            if (selectProducts.get(i).getImageUrl().contains("Image-instagram-picchap"))
                photoModel.setType("instagram");
            else
                photoModel.setType("gallery");
            photoModels.add(photoModel);
        }
        // Set before the dialog shows, so whichever choice is made finds the models in place; both
        // discard paths replace it with a new empty list.
        Config.photoModels = photoModels;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.draft_dialog);
        dialog.setCancelable(true);
        // Runs on back press or an outside touch, since the dialog is cancelable. It clears the
        // stored draft and the shared models but navigates nowhere.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SharePrefUtility.SaveConfig("draftList", "");
                Config.photoModels = null;
                Config.photoModels = new ArrayList<>();
            }
        });
        TextView tvOk = (TextView) dialog.findViewById(R.id.tv_ok);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog here is the final local created above. The activity is started from
                // the host activity, not from this fragment, so its FROM_DRAFT result reaches the
                // activity's onActivityResult rather than this fragment's.
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                Intent intent = new Intent(getActivity(), SelectedProductActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                // The full product list goes along as a parcelable list, and the "from" extra
                // marks it as a draft.
                bundle.putParcelableArrayList("selected-products", selectProducts);
                intent.putExtras(bundle);
                intent.putExtra("from", "draft");
                getActivity().startActivityForResult(intent, Config.FROM_DRAFT);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Below Android M, storage access is granted at install, so the draft is cleared
                // and the image tab opened directly. From M on, checkPermission with action
                // "cancel" clears "draftList" only when the permission is already held. The shared
                // models are reset at once either way.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    SharePrefUtility.SaveConfig("draftList", "");
                    Config.photoModels = null;
                    Config.photoModels = new ArrayList<>();
                    Bundle bundle = new Bundle();
                    bundle.putString("param-select-image-default", "param-tab-image");
                    ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
                } else {
                    // Guards checkPermission, which needs getContext and getActivity to be
                    // non-null.
                    if (isAdded()) {
                        checkPermission("cancel", "", "", "", "", "", "", "");
                        Config.photoModels = null;
                        Config.photoModels = new ArrayList<>();
                    }
                }
            }
        });

        dialog.show();
    }


    /**
     * requestPermission asks through the activity, so this runs only if the hosting activity
     * passes the result on to its fragments. On a grant it always opens the plain image tab. The
     * action and package fields given to checkPermission are not kept, so neither the package
     * bundle nor the draft clearing is replayed. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Make sure it's our original READ_EXTERNAL_STORAGE request
        if (requestCode == REQUEST_PERMISSION_READ_EXTERNAL_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Bundle bundle = new Bundle();
                bundle.putString("param-select-image-default", "param-tab-image");
                ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
            }
        }
    }

    /**
     * action picks the branch: "cancel" also clears the draft, "package" forwards the package fields,
     * and anything else opens the plain image tab. Without the permission, none of this runs; a
     * rationale or a request is shown instead.
     */
    public void checkPermission(String action, String qty, String productId, String packageCategoryTitle, String packageProductTitle, String minWidth, String minHeight, String packageNumber) {
        // Needs the fragment to be attached, since getContext and getActivity are used directly.
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale is offered when the user has denied the permission before without
            // blocking further prompts; otherwise the system prompt is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showExplanation(getString(R.string.deny_permission), getString(R.string.access_to_external_storage), Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            } else {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_READ_EXTERNAL_STORAGE);
            }
        } else {
            // "cancel" falls through to the else branch of the next test, so after clearing the
            // draft it also opens the plain image tab.
            if ("cancel".equalsIgnoreCase(action)) {
                SharePrefUtility.SaveConfig("draftList", "");
            }
            if ("package".equalsIgnoreCase(action)) {
                // String concatenation turns null arguments into the text "null" and numbers into
                // text, e.g. qty "3" stays "3". minWidth and minHeight are stored as given,
                // possibly null.
                Bundle bundle = new Bundle();
                bundle.putString("param-select-image-default", "param-tab-image");
                bundle.putString("package", "package");
                bundle.putString("qty", "" + qty);
                bundle.putString("productId", "" + productId);
                bundle.putString("packageCategoryTitle", "" + packageCategoryTitle);
                bundle.putString("packageProductTitle", "" + packageProductTitle);
                bundle.putString("minwidth", minWidth);
                bundle.putString("minHeight", minHeight);
                bundle.putString("packageNumber", "" + packageNumber);

                ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");

            } else {
                Bundle bundle = new Bundle();
                bundle.putString("param-select-image-default", "param-tab-image");
                ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
            }
        }
    }

    /**
     * A single OK button leads to the permission request. Dismissing the dialog any other way asks
     * for nothing, so checkPermission has to run again.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{permissionName}, permissionRequestCode);
    }


    /**
     * Asynchronous fetch of the home rows. A successful reply whose body reports result renders,
     * hides loading and caches. A successful reply reporting no result shows the error text and
     * the server's detail. A 401 tries a token refresh. Any other code, or a transport failure,
     * shows the error text. Each branch checks isAdded because the reply can arrive after the
     * fragment is gone.
     */
    private void getHomeData() {
        Call<HomeDto> call = getApi.getHomePage();
        call.enqueue(new Callback<HomeDto>() {
            @Override
            public void onResponse(Call<HomeDto> call, Response<HomeDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message()
                        + " code : " + response.code() + " raw : " + response.raw());

                // On a successful HTTP status the body is read without a null check, so it must be
                // present.
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded()) {
                            initView(response.body().getData());
                            linear_layout_loading.setVisibility(View.GONE);
                            // Cached only after initView has built the rows, so a later
                            // onCreateView renders this same data without a request.
                            LocalCache.put(HOME_CACHE,response.body().getData());
                        }
                    } else {
                        if (isAdded()) {
                            linear_layout_loading.setVisibility(View.GONE);
                            txt_server_error.setVisibility(View.VISIBLE);
                            Utils.showSnackBar(view, getContext(), response.body().getDetail());
                        }
                    }
                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded()) {
                        // On 401 the loading panel stays visible. A successful refresh calls
                        // getHomeData again, and that call decides what to show.
                        if (response.code() == 401) {
                            RegisterDetail registerDetail = Utils.getTokenList();
                            if (registerDetail != null) {
                                // Stored tokens are needed for the refresh; without them the user
                                // only sees the sign-in-again message.
                                refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken());
                            } else {
                                Utils.showSnackBar(view, getContext(), getString(R.string.signin_again));
                            }
                        } else {
                            linear_layout_loading.setVisibility(View.GONE);
                            txt_server_error.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<HomeDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    linear_layout_loading.setVisibility(View.GONE);
                    txt_server_error.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Posts the old token pair with the advertising device id. On success it saves the returned
     * detail as JSON under "token_list" and retries getHomeData. Every failure only shows a
     * snackbar on main_view, leaving the loading panel as it was.
     */
    private void refreshToken(String token, String refreshToken) {
        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(token);
        registerDetail.setDevice_id(Utils.getAdvertsimentId());
        Call<RegisterDto> call = getApi.postRefreshToken(registerDetail);
        call.enqueue(new Callback<RegisterDto>() {
            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message()
                        + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (isAdded() && getActivity() != null) {
                            RegisterDetail newRegisterDetail = response.body().getDetail();
                            Gson gson = new Gson();
                            String tokenList = gson.toJson(newRegisterDetail);
                            // The new tokens are saved before the retry, so the retried request
                            // runs after the store.
                            SharePrefUtility.SaveConfig("token_list", tokenList);
                            getHomeData();
                        }
                    } else {
                        if (isAdded() && getActivity() != null)
                            Utils.showSnackBar(main_view, getContext(), response.body().getMessage());
                    }
                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded())
                        Utils.showSnackBar(main_view, getContext(), getString(R.string.server_error));
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded() && getActivity() != null)
                    Utils.showSnackBar(main_view, getContext(), getString(R.string.server_error));
            }
        });
    }


    /**
     * Saves the delivery text to preferences, then walks the rows in server order and builds a
     * view for each of types 1 to 5. Other types are skipped, as are rows with null or empty
     * items. Row index i becomes view id i+1, so ids start at 1. For example, rows typed [1, 5, 3,
     * 5] get ids 1, 2, 3, 4, and doubleIndex is 0 for the first type-5 row and 1 for the second.
     */
    private void initView(final HomeData data) {
        if (!isAdded())
            return;

        String deliveryMessage = data.getDeliveryText();
        SharePrefUtility.SaveConfig("deliveryMessage", deliveryMessage);

        // Counts the type-5 rows actually built; it only advances after initDouble has run.
        int doubleIndex = 0;
        for (int i = 0; i < data.getRows().size(); i++) {
            switch (data.getRows().get(i).getType()) {
                case 1:
                    if (data.getRows().get(i).getItems() != null && data.getRows().get(i).getItems().size() > 0) {
                        initSliderView(data.getRows().get(i).getItems(), i);
                    }

                    break;
                case 2:
                    if (data.getRows().get(i).getItems() != null && data.getRows().get(i).getItems().size() > 0) {
                        initMultiPics(data.getRows().get(i).getItems(), i);
                    }
                    break;

                case 3:
                    if (data.getRows().get(i).getItems() != null && data.getRows().get(i).getItems().size() > 0) {
                        initOffer(data.getRows().get(i).getTitle(), data.getRows().get(i).getDescription(), data.getRows().get(i).getItems(), i, data.getRows().get(i).getRelatedId());
                    }
                    break;

                case 4:
                    if (data.getRows().get(i).getItems() != null && data.getRows().get(i).getItems().size() > 0) {
                        initCircle(data.getRows().get(i).getItems(), i);
                    }
                    break;

                case 5:
                    if (data.getRows().get(i).getItems() != null && data.getRows().get(i).getItems().size() > 0) {
                        initDouble(data.getRows().get(i).getItems(), i, doubleIndex);
                        doubleIndex++;
                    }
                    break;

            }
        }

        // Runs after every row is laid out; any uncompleted order items open the upload screen
        // straight away.
        if (data.getUncompletedOrderItems() != null && data.getUncompletedOrderItems().size() > 0)
            uploadPics(data.getUncompletedOrderItems());
    }

    /**
     * Two-image row. The tap handlers are always attached, but images load only when the row has
     * at least two items. The row is appended below the last child of main_view.
     */
    private void initDouble(final List<HomeRowItems> items, int pos, int doubleIndex) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.double_pic_layout, null);
        // Ids are what the BELOW rules of later rows point at, so each row needs its own non-zero
        // id.
        view.setId(pos + 1);
        ImageView v1 = (ImageView) view.findViewById(R.id.img_icon_1);
        ImageView v2 = (ImageView) view.findViewById(R.id.img_icon_2);
        v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The items are read at click time. The images below load only when the row has at
                // least two items; a row of one item has no second item to open.
                doubleImageAction(items.get(0));
            }
        });
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards the second slot for a row that carries only one item.
                if (items.size() > 1)
                    doubleImageAction(items.get(1));
            }
        });

        // fit() sizes each image to its ImageView; the Picasso callbacks are empty, so a failed
        // load just leaves the slot blank.
        if (items != null && items.size() >= 2) {
            if (!TextUtils.isEmpty(items.get(0).getImage())) {
                Picasso.with(getContext()).load(items.get(0).getImage()).fit().into(v1, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }

            if (!TextUtils.isEmpty(items.get(1).getImage())) {
                Picasso.with(getContext()).load(items.get(1).getImage()).fit().into(v2, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                    }
                });
            }
        }

        // In a RelativeLayout, children without a rule stack at the top. Anchoring each new row
        // below the current last child chains the rows in order, and the first row, with no
        // predecessor, sits at the top.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (main_view.getChildCount() > 0) {
            int previousCount = main_view.getChildCount();
            lp.addRule(RelativeLayout.BELOW, main_view.getChildAt(previousCount - 1).getId());
        }
        main_view.addView(view, lp);
    }

    /**
     * Routes a tapped item by its type. 8 opens the products tab and 9 the discount tab. 2 or 7
     * open package detail and 3 product detail, both by relatedId. 1 opens the description as a
     * URL. 4 opens about-us or FAQ by description. 6 opens the discount tab filtered by catId. Any
     * other type does nothing. CATEGORY_CLICK is reset to 0 before each products/offers screen.
     */
    private void doubleImageAction(HomeRowItems item) {
        Bundle bundle = new Bundle();
        if (item.getType() == 8) {
            Config.CATEGORY_CLICK = 0;
            Bundle offersBundle = new Bundle();
            offersBundle.putString("param-products-ans-offers-default", "param-tab-products");
            ((HomeActivity) getContext()).navigate(R.layout.fragment_products_offers, offersBundle, "");
        } else if (item.getType() == 9) {
            Config.CATEGORY_CLICK = 0;
            Bundle offersBundle = new Bundle();
            offersBundle.putString("param-products-ans-offers-default", "param-tab-discount");
            ((HomeActivity) getContext()).navigate(R.layout.fragment_products_offers, offersBundle, "");
        } else if (item.getType() == 2 || item.getType() == 7) {
            // Package taps are counted both in Google Analytics and as a fixed Adjust event before
            // navigating.
            sendevent(item.getRelatedId());
            Adjust.trackEvent(new AdjustEvent("5dt4mf"));
            bundle.putString("packageId", String.valueOf(item.getRelatedId()));
            ((HomeActivity) getActivity()).navigate(R.layout.fragment_package_detail, bundle, "");
        } else if (item.getType() == 1) {
            if (!TextUtils.isEmpty(item.getDescription())) {
                // Any exception from parsing or launching the view intent is swallowed, e.g. when
                // no app handles the address; the tap then does nothing.
                try {
                    Intent navigation = new Intent(Intent.ACTION_VIEW);
                    navigation.setData(Uri.parse(item.getDescription()));
                    getActivity().startActivity(navigation);
                } catch (Exception n) {
                }
            }
        } else if (item.getType() == 4) {
            // Matching ignores case; a description other than these two leaves the tap without
            // effect.
            if ("about-us".equalsIgnoreCase(item.getDescription())) {
                ((HomeActivity) getActivity()).navigate(R.layout.fragment_about_us, null, "");
            } else if ("faq".equalsIgnoreCase(item.getDescription())) {
                ((HomeActivity) getActivity()).navigate(R.layout.fragment_faq, null, "");
            }
        } else if (item.getType() == 6) {
            Bundle offersBundle = new Bundle();
            Config.CATEGORY_CLICK = 0;
            offersBundle.putString("param-products-ans-offers-default", "param-tab-discount");
            offersBundle.putString("catId", "" + item.getRelatedId());
            sendevent(item.getRelatedId());
            ((HomeActivity) getActivity()).navigate(R.layout.fragment_products_offers, offersBundle, "");
        } else if (item.getType() == 3) {
            sendevent(item.getRelatedId());
            Adjust.trackEvent(new AdjustEvent("iejzqf"));
            bundle.putString("productId", String.valueOf(item.getRelatedId()));
            ((HomeActivity) getActivity()).navigate(R.layout.fragment_product_detail, bundle, "");
        }
    }


    /**
     * Google Analytics event under category "home" and action "double product", labelled with the
     * related id as text.
     */
    private void sendevent(int id) {
        ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("home")
                .setAction("double product")
                .setLabel(id + "")
                .build());
    }

    /**
     * Horizontal list of round images drawn by CircleImageAdapter. Each item becomes a Slider
     * carrying its position, related id, image, type, extra data and title. The circle row is the
     * only one that passes the title. The fragment itself is passed as the adapter's analytics
     * callback.
     */
    private void initCircle(List<HomeRowItems> list, int i) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.multi_pic_layout, null);
        view.setId(i + 1);
        RecyclerView recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        recycler_view.setLayoutManager(linearLayoutManager);
        recycler_view.setLayoutManager(linearLayoutManager);
        List<Slider> sliders = new ArrayList<>();
        for (int j = 0; j < list.size(); j++) {
            Slider slider = new Slider();
            slider.setId(j);
            slider.setCatId(list.get(j).getRelatedId() + "");
            slider.setUrl(list.get(j).getImage());
            // String.valueOf always yields non-empty text, so the code is set to the related id as
            // text for every item.
            if (!TextUtils.isEmpty(String.valueOf(list.get(j).getRelatedId()))) {
                slider.setCode(String.valueOf(list.get(j).getRelatedId()));
            }
            slider.setType(list.get(j).getType());
            slider.setDescription(list.get(j).getAdditional_data());
            slider.setTitle(list.get(j).getTitle());
            sliders.add(slider);
        }
        recycler_view.setLayoutManager(linearLayoutManager);
        recycler_view.setAdapter(new CircleImageAdapter(sliders, getContext(), "circle", this));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (main_view.getChildCount() > 0) {
            int previousCount = main_view.getChildCount();
            lp.addRule(RelativeLayout.BELOW, main_view.getChildAt(previousCount - 1).getId());
        }
        main_view.addView(view, lp);
    }



    /**
     * Offer row as a vertical list with an optional title and a "show all" link, both toggled by
     * flags read from the row description. "Show all" opens the discount tab, filtered by
     * relatedId when it is non-zero.
     */
    private void initOffer(String title, String description, List<HomeRowItems> list, int i, final int relatedId) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.offer_pic_layout, null);
        view.setId(i + 1);
        RecyclerView recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Nested scrolling is off so the list scrolls with the surrounding NestedScrollView
        // instead of on its own.
        recycler_view.setNestedScrollingEnabled(false);

        String isShowTitle = "true";
        String isShowAll = "true";
        try {
            if (!TextUtils.isEmpty(description)) {
                // Characters 6 to 9 give the title flag and the text after the last '=' gives the
                // show-all flag. For "title=true&all=false" the title shows and the link hides. A
                // description shorter than ten characters throws at the first substring, leaving
                // both flags "true". With no '=' at all, the whole description becomes the
                // show-all flag.
                isShowTitle = description.substring(6, 10);
                isShowAll = description.substring(description.lastIndexOf("=") + 1, description.length());
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        TextView tv_title = (TextView) view.findViewById(R.id.title);
        TextView tv_show_all = (TextView) view.findViewById(R.id.showAll);
        if (isShowTitle.equalsIgnoreCase("true"))
            tv_title.setVisibility(View.VISIBLE);
        else
            tv_title.setVisibility(View.GONE);
        if (isShowAll.equalsIgnoreCase("true"))
            tv_show_all.setVisibility(View.VISIBLE);
        else
            tv_show_all.setVisibility(View.GONE);

        tv_show_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CATEGORY_CLICK is reset before navigating, as in the other paths into the
                // products/offers screen.
                Config.CATEGORY_CLICK = 0;
                Bundle bundle = new Bundle();
                bundle.putString("param-products-ans-offers-default", "param-tab-discount");
                if (relatedId != 0)
                    bundle.putString("catId", "" + relatedId);
                ((HomeActivity) getContext()).navigate(R.layout.fragment_products_offers, bundle, "");
            }
        });
        tv_title.setText(title);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        recycler_view.setLayoutManager(linearLayoutManager);
        recycler_view.setLayoutManager(linearLayoutManager);
        List<Slider> sliders = new ArrayList<>();
        for (int j = 0; j < list.size(); j++) {
            Slider slider = new Slider();
            slider.setId(j);
            slider.setCatId(list.get(j).getRelatedId() + "");
            slider.setUrl(list.get(j).getImage());
            if (!TextUtils.isEmpty(String.valueOf(list.get(j).getRelatedId()))) {
                slider.setCode(String.valueOf(list.get(j).getRelatedId()));
            }
            slider.setType(list.get(j).getType());
            slider.setDescription(list.get(j).getAdditional_data());
            sliders.add(slider);
        }
        recycler_view.setLayoutManager(linearLayoutManager);
        recycler_view.setAdapter(new MultiImageAdapter(sliders, getContext(), "offer", this));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only offer rows get this 30-pixel top gap; setMargins takes raw pixels, not dp.
        lp.setMargins(0, 30, 0, 0);
        if (main_view.getChildCount() > 0) {
            int previousCount = main_view.getChildCount();
            lp.addRule(RelativeLayout.BELOW, main_view.getChildAt(previousCount - 1).getId());
        }
        main_view.addView(view, lp);
    }

    /**
     * Horizontal row of images drawn by MultiImageAdapter in "multi" mode, built from the same
     * Slider mapping as the offer row, without titles, and appended below the last child.
     */
    private void initMultiPics(List<HomeRowItems> list, int i) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.multi_pic_layout, null);
        view.setId(i + 1);
        RecyclerView recycler_view = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        recycler_view.setLayoutManager(linearLayoutManager);
        recycler_view.setLayoutManager(linearLayoutManager);
        List<Slider> sliders = new ArrayList<>();
        for (int j = 0; j < list.size(); j++) {
            Slider slider = new Slider();
            slider.setId(j);
            slider.setCatId(list.get(j).getRelatedId() + "");
            slider.setUrl(list.get(j).getImage());
            if (!TextUtils.isEmpty(String.valueOf(list.get(j).getRelatedId()))) {
                slider.setCode(String.valueOf(list.get(j).getRelatedId()));
            }
            slider.setType(list.get(j).getType());
            slider.setDescription(list.get(j).getAdditional_data());
            sliders.add(slider);
        }
        recycler_view.setLayoutManager(linearLayoutManager);
        recycler_view.setAdapter(new MultiImageAdapter(sliders, getContext(), "multi", this));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (main_view.getChildCount() > 0) {
            int previousCount = main_view.getChildCount();
            lp.addRule(RelativeLayout.BELOW, main_view.getChildAt(previousCount - 1).getId());
        }
        main_view.addView(view, lp);
    }

    /**
     * Paging slider row. Unlike the other rows, it is added to main_view with no BELOW rule, so it
     * sits at the top of the container wherever it appears in the row list.
     */
    private void initSliderView(List<HomeRowItems> list, int i) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.slider_layout_view, null);
        view.setId(i + 1);
        ViewPager slider_pager = (ViewPager) view.findViewById(R.id.slider_pager);
        custom_indicator = (InkPageIndicator) view.findViewById(R.id.indicator);
        RelativeLayout relative_slider = (RelativeLayout) view.findViewById(R.id.relative_slider);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        main_view.addView(view, lp);

        List<Slider> sliders = new ArrayList<>();
        for (int j = 0; j < list.size(); j++) {
            Slider slider = new Slider();
            slider.setId(j);
            slider.setUrl(list.get(j).getImage());
            slider.setCatId(list.get(j).getRelatedId() + "");
            if (!TextUtils.isEmpty(String.valueOf(list.get(j).getRelatedId()))) {
                slider.setCode(String.valueOf(list.get(j).getRelatedId()));
            }
            slider.setType(list.get(j).getType());
            slider.setDescription(list.get(j).getAdditional_data());
            sliders.add(slider);
        }
        // Reversed, so the server's last item becomes the first slide.
        Collections.reverse(sliders);
        // Each slider row gets an adapter of its own slides. onDestroyView clears the field.
        sliderAdapter = new SliderAdapter(getContext(), sliders, this);
        if (slider_pager != null) {
            slider_pager.setAdapter(sliderAdapter);
            // Starts the pager at a position equal to the slide count. Which slide that shows
            // depends on how SliderAdapter maps positions.
            slider_pager.setCurrentItem(sliders.size());
            if (custom_indicator != null) {
                custom_indicator.setViewPager(slider_pager);
            }
        }
    }


    /**
     * Sends a "paymentCompleted" event, ignoring any error from the tracker. It then maps each
     * uncompleted order to an OrderItem with item id, image code as path, order id, minimum size
     * and product name, and opens UploadImagesActivity with them.
     */
    private void uploadPics(List<UnCompletedOrder> uncompletedOrders) {
        ArrayList<OrderItem> orderItems = new ArrayList<>();
        try {
            ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("payment")
                    .setAction("paymentCompleted")
                    .setLabel("payment")
                    .build());
        } catch (Exception e) {
        }
        for (int i = 0; i < uncompletedOrders.size(); i++) {
            OrderItem orderItem = new OrderItem();
            orderItem.setItemId(uncompletedOrders.get(i).getOrderItem());
            orderItem.setPath(uncompletedOrders.get(i).getImageCode());
            orderItem.setOrderId(uncompletedOrders.get(i).getOrder());
            orderItem.setMinHeight(uncompletedOrders.get(i).getMinHeight());
            orderItem.setMinWidth(uncompletedOrders.get(i).getMinWidth());
            orderItem.setProductName(uncompletedOrders.get(i).getProduct());
            orderItems.add(orderItem);
        }

        // The list is non-null by construction, and non-empty whenever the caller passed at least
        // one order.
        if (orderItems != null && orderItems.size() > 0) {
            Intent intent = new Intent(getActivity(), UploadImagesActivity.class);
            Bundle bundle = new Bundle();
            // Wrapped with Parceler, so the receiver has to unwrap it the same way; the bundle
            // travels under the "data" extra.
            bundle.putParcelable("images-url", Parcels.wrap(orderItems));
            intent.putExtra("data", bundle);
            // Started from the fragment, so request 215 comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, Config.UPLOAD);
        }
    }

    /**
     * Matches on the result code rather than the request code, so any result equal to
     * Config.UPLOAD that carries "failedUpload" takes this path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: called");
        // Items whose files were missing come back under "failedUpload": the order screen takes
        // them in its failed mode, one new photo for each.
        if (resultCode == Config.UPLOAD && data != null && data.getParcelableExtra("failedUpload") != null) {
            Bundle bundle = new Bundle();
            bundle.putString("param-select-image-default", "param-tab-image");
            bundle.putString("from", "failed");
            bundle.putString("package", "failed");
            // qty is the number of failed items, e.g. three failed files give "3". The unwrapped
            // extra must be a List, otherwise the cast throws.
            bundle.putString("qty", "" + ((List) Parcels.unwrap(data.getParcelableExtra("failedUpload"))).size());
            bundle.putParcelable("failedList", data.getParcelableExtra("failedUpload"));
            ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
        }
    }


    /**
     * AnalyticEventCallBack entry point called by the adapters built above. It forwards their
     * action and label as a Google Analytics event under category "home".
     */
    @Override
    public void sendEvent(String action, String label) {
        Log.d(TAG, "sendScreenView() called");
        ((Tarikkhooneh) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("home")
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
