/*
 * Shows one package passed in the fragment arguments: its name, the days left, one row per package
 * item with total and remaining quantities, and a sentence with the summed remaining quantity. For
 * packages where is_vas() is true, a cancel-subscription link is shown. Tapping it shows
 * unsubscribe HTML in a WebView dialog. That HTML is fetched through getApi the first time and
 * then kept in LocalCache under "unsub". When items remain and days are left, a purchase link asks
 * HomeActivity to open the package detail screen for the same package id.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.MyPackageData;
import com.tallenex.tarikkhooneh.model.PreferenceDTO;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;

import java.io.IOException;
import java.lang.reflect.Field;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MypackageDetailFragment extends Fragment {
    private static final String TAG = MypackageDetailFragment.class.getSimpleName();
    private View view;
    private GetApi getApi;
    /**
     * Besides holding the cancel link, it serves as the snackbar anchor in the unsubscribe
     * callbacks, so it must be set before showSubCancle can run.
     */
    TextView cancle_sub;
    private TextView purchase;

    public MypackageDetailFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        if (view != null) {
            // The view is only non-null after onCreateView has inflated it, so a fragment that
            // never built its view skips the release.
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // After the normal detach, the support Fragment's private mChildFragmentManager is set
            // to null through reflection. If the field is not found or cannot be written, the
            // exception is printed and detach still completes.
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
        view = inflater.inflate(R.layout.fragment_my_package_detail, container, false);
        // The API client comes from the application object, which must be a Tarikkhooneh;
        // showSubCancle depends on this field being set here.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        final TextView title = (TextView) view.findViewById(R.id.tv_title);
        final TextView txt_remain_day = (TextView) view.findViewById(R.id.tv_remainDay);
        LinearLayout linear_sample = (LinearLayout) view.findViewById(R.id.linear_sample);
        final TextView description = (TextView) view.findViewById(R.id.description);
        cancle_sub = (TextView) view.findViewById(R.id.cancle_sub);
        purchase = (TextView) view.findViewById(R.id.purchase);
        cancle_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cached text skips the network call. Null or empty text goes through
                // showSubCancle, which stores the fetched text under the same "unsub" key before
                // showing it, so later taps reuse it.
                String unsub = (String) LocalCache.get("unsub");
                if (TextUtils.isEmpty(unsub)) {
                    showSubCancle();
                } else {
                    showUnsubDialog(unsub);
                }
            }
        });

        if (getArguments() != null) {
            // Arguments must hold a Parceler-wrapped MyPackageData under "mypackeData". When the
            // arguments or the unwrapped data are missing, every view keeps its layout defaults.
            final MyPackageData myPackageData = Parcels.unwrap(getArguments().getParcelable("mypackeData"));
            if (myPackageData != null) {
                title.setText(myPackageData.getPackageName());

                if (myPackageData.is_vas()) {
                    cancle_sub.setVisibility(View.VISIBLE);

                } else {
                    cancle_sub.setVisibility(View.GONE);
                }

                // Zero days means expired. Any other count, for example 12, produces use_package +
                // " 12 " + day.
                if (myPackageData.getDaysLeft() != 0) {
                    txt_remain_day.setText(getString(R.string.use_package) + " " + myPackageData.getDaysLeft() + " " + getString(R.string.day));
                } else {
                    txt_remain_day.setText(getString(R.string.expire_packge));
                }

                // Totals the remaining quantity over all items. Items with 3 and 2 remaining give
                // 5, which fills the package_remain format below.
                int remain=0;
                for (int i = 0; i < myPackageData.getPackageItem().size(); i++) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Each row is inflated without a parent, so its root layout params are not
                    // applied; addView on the LinearLayout gives it that layout's defaults.
                    View row_layout = vi.inflate(R.layout.my_package_row_layout, null);

                    TextView tv_type = (TextView) row_layout.findViewById(R.id.tv_type);
                    TextView tv_qty_total = (TextView) row_layout.findViewById(R.id.tv_qty_total);
                    TextView tv_qty_remain = (TextView) row_layout.findViewById(R.id.tv_qty_remain);
                    tv_type.setText(myPackageData.getPackageItem().get(i).getProduct());
                    tv_qty_total.setText(myPackageData.getPackageItem().get(i).getTotalQuantity() + "");
                    tv_qty_remain.setText(myPackageData.getPackageItem().get(i).getRemainingQuantity() + "");
                    remain = remain + myPackageData.getPackageItem().get(i).getRemainingQuantity();
                    linear_sample.addView(row_layout);
                }
                // With nothing remaining, the description keeps the visibility set in the layout.
                if (remain > 0) {
                    description.setVisibility(View.VISIBLE);
                    description.setText(String.format(getString(R.string.package_remain), remain));
                }

                // Both conditions must hold. A package with items left but 0 days, or days left
                // but 0 items, gets no purchase action.
                if (remain > 0 && myPackageData.getDaysLeft() != 0) {
                    purchase.setVisibility(View.VISIBLE);
                    purchase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = new Bundle();
                            // The id is passed as a string, and the host context is cast to
                            // HomeActivity, so this fragment must live inside that activity.
                            bundle.putString("packageId", String.valueOf(myPackageData.getPackageId()));
                            ((HomeActivity) getContext()).navigate(R.layout.fragment_package_detail, bundle, "");
                        }
                    });
                }


            }
        }


        return view;
    }


    /**
     * Asks the server for the unsubscribe text. A successful call with a true result caches the
     * text and shows the dialog; a false result shows the body's detail in a snackbar; an HTTP
     * error shows the raw error body; a network failure shows server_error. Every UI step waits
     * for isAdded(), so a detached fragment ignores late answers.
     */
    private void showSubCancle() {
        ProgressDialog pd = new ProgressDialog(getContext());
        pd.setIndeterminate(true);
        pd.setMessage(getString(R.string.please_wait));
        pd.setCancelable(false);
        getApi.getUnsub().enqueue(new Callback<PreferenceDTO>() {
            @Override
            public void onResponse(Call<PreferenceDTO> call, Response<PreferenceDTO> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (isAdded()) {
                        if (response.body().isResult()) {
                            LocalCache.put("unsub", response.body().getData().getText());
                            showUnsubDialog(response.body().getData().getText());
                        } else {
                            Utils.showSnackBar(cancle_sub, getContext(), response.body().getDetail());
                        }
                    }
                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded()) {
                        try {
                            // Reading the error body can throw IOException; in that case the stack
                            // trace is printed and no snackbar appears.
                            Utils.showSnackBar(cancle_sub, getContext(), response.errorBody().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<PreferenceDTO> call, Throwable t) {
                Log.d(TAG, "onFailure: showSubCancle " + t.getStackTrace().toString() + " " + t.getMessage());
                if (isAdded()) {
                    Utils.showSnackBar(cancle_sub, getContext(), getString(R.string.server_error));
                }
            }
        });
    }

    /**
     * Null or empty text shows nothing. Otherwise a title-less dialog stretched to the screen
     * width renders the text as HTML with JavaScript enabled.
     */
    private void showUnsubDialog(String unsub) {
        if (!TextUtils.isEmpty(unsub)) {
            Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.show_unsub);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            // Starting from the window's current attributes keeps its other settings while only
            // width and height change.
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            WebView webView = (WebView) dialog.findViewById(R.id.webView);
            webView.getSettings().setJavaScriptEnabled(true);
            // The base URL lets relative references in the HTML resolve against the app's assets
            // folder.
            webView.loadDataWithBaseURL("file:///android_asset/", unsub, "text/html; charset=utf-8", null, null);
            dialog.show();
        }
    }
}
