/*
 * Lets the user sign in to Instagram inside a WebView and pick photos from their recent media.
 * onResume either shows the OAuth login page or, when a token is stored, shows the cached photo
 * list or starts getUserData. getUserData reads the user's media count and chains into getMedia,
 * and OAuthWebViewClient catches the login redirect, stores the token and starts the same chain.
 * getMedia fetches pages of 30 through max_id, appends each page to a LocalCache list and hands
 * the whole list to initView on the UI thread. The scroll listener asks for further pages, guarded
 * by canLoadMore and a cached end-of-list flag. Taps come back through click, which keeps
 * selectedPath, selectedItems, pos and the static Config.photoModels in step and updates the saved
 * draft list.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.InstagramAdapterCallback;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.InstagramUrlModel;
import com.tallenex.tarikkhooneh.model.NumberMessage;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.PhotoModel;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.utils.components.CustomTextViewBold;
import com.tallenex.tarikkhooneh.view.adapter.InstagramAdapter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements InstagramAdapterCallback so the adapter can report taps to click; initView passes
 * this fragment to the adapter as that callback.
 */
public class InstagramFragment extends Fragment implements InstagramAdapterCallback {


    private static final String TAG = "InstagramFragment";
    private WebView webView;
    private LinearLayout progressBar;
    private View view;
    private RecyclerView instagram_recycler_view;
    private TextView error;
    private RelativeLayout bottomView;
    private TextView number;
    private Button next;
    /**
     * Paging cursor sent as max_id; empty means the first page, and each successful response
     * replaces it with pagination.next_max_id when that key is present.
     */
    private String max_id = "";
    private boolean loading = true;
    /**
     * Page size sent as count, and also the length getMedia compares each page with when deciding
     * whether the list has ended.
     */
    private int COUNT = 30;
    /**
     * Draft entries parsed from the draftList preference in initView; click edits this list when
     * it has entries and writes it back as JSON.
     */
    ArrayList<SelectProduct> selectProducts = new ArrayList<>();
    /**
     * Thumbnail URLs of drafts that carry an InstagramUrlModel, collected in initView and handed
     * to the adapter; each initView call appends to it.
     */
    List<String> draftPath = new ArrayList<>();
    private InstagramAdapter instagramAdapter;
    private String accessToken = "";
    private String from;
    private String fromPackage = "";
    private String productId = "0";
    private String packageCategoryTitle = "";
    private String packageProductTitle = "";
    private String packageNumber;
    /**
     * Maximum number of photos, parsed with Integer.valueOf in click and initView; "0" means no
     * limit is enforced.
     */
    private String limit = "0";
    private String minHeight, minwidth;
    private String warningNote;
    private String addImage = "";
    private LinearLayout progressBar_loadmore;
    /**
     * Appended to Config.INSTAGRAM_HOST for the login page; with response_type token the token
     * comes back in the redirect URL's fragment, which accessTokenFrom parses.
     */
    public static final String AUTH_URL = "oauth/authorize/";
    public static final String RESPONSE_TYPE = "token";
    int userMediaCount = 0; // count of user's total photo
    int recievedMediaCount = 0; // count of current received Media as JsonObj
    ArrayList<OrderItem> failedPics = new ArrayList<>();

    public InstagramAdapter getInstagramAdapter() {
        return instagramAdapter;
    }

    public void setInstagramAdapter(InstagramAdapter instagramAdapter) {
        this.instagramAdapter = instagramAdapter;
    }

    public String getWarningNote() {
        return warningNote;
    }

    public ArrayList<OrderItem> getFailedPics() {
        return failedPics;
    }

    public void setFailedPics(ArrayList<OrderItem> failedPics) {
        this.failedPics = failedPics;
    }

    public void setWarningNote(String warningNote) {
        this.warningNote = warningNote;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getPackageNumber() {
        return packageNumber;
    }

    public void setPackageNumber(String packageNumber) {
        this.packageNumber = packageNumber;
    }

    public String getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(String minHeight) {
        this.minHeight = minHeight;
    }

    public String getMinwidth() {
        return minwidth;
    }

    public void setMinwidth(String minwidth) {
        this.minwidth = minwidth;
    }

    public String getPackageProductTitle() {
        return packageProductTitle;
    }

    public void setPackageProductTitle(String packageProductTitle) {
        this.packageProductTitle = packageProductTitle;
    }

    public String getPackageCategoryTitle() {
        return packageCategoryTitle;
    }

    public void setPackageCategoryTitle(String packageCategoryTitle) {
        this.packageCategoryTitle = packageCategoryTitle;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getFromPackage() {
        return fromPackage;
    }

    public void setFromPackage(String fromPackage) {
        this.fromPackage = fromPackage;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Drops the view references so the grid and the adapter, which holds this fragment as its
     * callback, can be released. Later network callbacks check instagram_recycler_view for null,
     * and the next initView builds a new adapter because instagramAdapter is null.
     */
    @Override
    public void onDestroyView() {
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        if (instagram_recycler_view != null) {
            if (instagramAdapter != null) {
                if (instagramAdapter.getSavedPath() != null)
                    instagramAdapter.setSavedPath(null);
            }
            // Detaching the adapter before the field is cleared lets the RecyclerView let go of
            // it.
            instagram_recycler_view.setAdapter(null);
            instagramAdapter = null;
            instagram_recycler_view = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the support Fragment's private child manager field by reflection so a later
        // attach does not reuse it; if the field is missing or inaccessible, the exception is only
        // printed and detach goes on.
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
     * Runs each time the fragment returns to the front, so the token, the cache and the login
     * state are checked again on every resume rather than once.
     */
    @Override
    public void onResume() {
        super.onResume();
        accessToken = SharePrefUtility.getConfig("instagramAccessToken", "");
        if (!TextUtils.isEmpty(accessToken)) {
            progressBar.setVisibility(View.VISIBLE);
            // The cache holds every page fetched so far; when it is present, no request is made
            // and the grid is rebuilt from it.
            List<InstagramUrlModel> finalImagePathsCache = (List<InstagramUrlModel>) LocalCache.get("instagramImagesCache");
            if (finalImagePathsCache == null) {
                getUserData(accessToken);
            } else {
                initView(finalImagePathsCache);
            }
        } else {

            // Cookies are cleared before the login page is shown so the WebView starts without a
            // stored session.
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            webView.setVisibility(View.VISIBLE);
            // The client must be set before loadUrl so that the redirect carrying the token
            // reaches shouldOverrideUrlLoading.
            webView.setWebViewClient(new OAuthWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);


            webView.loadUrl(Config.INSTAGRAM_HOST + AUTH_URL + "?" + "client_id="
                    + "YOUR_INSTAGRAM_CLIENT_ID" + "&redirect_uri="
                    + "http://oauth-redirect.example" + "&response_type=" + RESPONSE_TYPE);


        }
    }

    /**
     * Fetches the signed-in user's profile only to read counts.media into userMediaCount, which
     * getMedia later compares with recievedMediaCount to detect the last page. On success it calls
     * getMedia from OkHttp's background thread.
     */
    private void getUserData(String accessToken) {
        OkHttpClient client = new OkHttpClient();
        HttpUrl.Builder httpBuider = HttpUrl.parse(Config.INSTAGRAM_HOST + "v1/users/self/").newBuilder();
        httpBuider.addQueryParameter("access_token", accessToken);
        String url = httpBuider.build().toString();
        // The logged URL has access_token replaced by *** so the token is not written to the log.
        Log.d(TAG, "getUserData: url=  " + httpBuider.build().newBuilder().setQueryParameter("access_token", "***").build());
        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: getUserData: " + e.getMessage());
                // The callback runs off the UI thread and may arrive after the fragment is gone;
                // isAdded guards getActivity and getString, which need an attached fragment.
                if(isAdded()){
                    Utils.showSnackBar(view, getContext(), getString(R.string.unsuccess_instagram));
                    // userDataFailed is posted as a Runnable so its view changes run on the UI
                    // thread.
                    getActivity().runOnUiThread(userDataFailed);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // toString logs the body object, not its content, so the body stays unread for the
                // single string() call below.
                Log.d(TAG, "onResponse: " + response.body().toString());

                if (isAdded()) {
                    if (response.isSuccessful()) {
                        String responseStr = response.body().string();
                        try {
                            JSONObject jsonObject = new JSONObject(responseStr);
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONObject counts = data.getJSONObject("counts");
                            // Counts every kind of media, not only images, which matches
                            // recievedMediaCount adding each page's full data length.
                            int mediaCount = counts.getInt("media");

                            userMediaCount = mediaCount;
                            Log.d(TAG, "onResponse: get userInfo media count = " + mediaCount);
                            // Called here on OkHttp's thread; getMedia posts its own view work to
                            // the UI thread.
                            getMedia(accessToken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Utils.showSnackBar(view, getContext(), getString(R.string.unsuccess_instagram));
                        // A 400 whose meta.error_type is OAuthAccessTokenException means the
                        // stored token no longer works, so the token and the cookies are cleared
                        // and the login page is shown again, on the UI thread because views are
                        // touched.
                        if (response.code() == 400) {
                            String responseStr = null;
                            try {
                                responseStr = response.body().string();
                                JSONObject object = new JSONObject(responseStr);
                                JSONObject meta = object.getJSONObject("meta");
                                String error_type = meta.getString("error_type");
                                //already logged out and accesstoken is not valid anymore
                                if ("OAuthAccessTokenException".equalsIgnoreCase(error_type)) {

                                    // Storing an empty token makes the next onResume show the
                                    // login page instead of calling the API.
                                    SharePrefUtility.SaveConfig("instagramAccessToken", "");
                                    CookieSyncManager.createInstance(getContext());
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.removeAllCookie();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.setVisibility(View.VISIBLE);
                                            progressBar.setVisibility(View.GONE);
                                            progressBar_loadmore.setVisibility(View.GONE);
                                            bottomView.setVisibility(View.GONE);
                                            if (instagram_recycler_view != null) {
                                                instagram_recycler_view.setVisibility(View.GONE);
                                            }
                                            webView.setWebViewClient(new OAuthWebViewClient());
                                            webView.getSettings().setJavaScriptEnabled(true);
                                            webView.loadUrl(Config.INSTAGRAM_HOST + AUTH_URL + "?" + "client_id="
                                                    + "YOUR_INSTAGRAM_CLIENT_ID" + "&redirect_uri="
                                                    + "http://oauth-redirect.example" + "&response_type=" + RESPONSE_TYPE);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other error answer ends the loading as a failure does.
                            getActivity().runOnUiThread(userDataFailed);
                        }
                    }
                }

            }
        });
    }


    /**
     * Sends a Google Analytics screen hit and an event whose category, action and label are all
     * TAG; onCreateView calls it, so each view creation is counted once.
     */
    private void sendScreenView() {
        Log.d(TAG, "sendScreenView() called");

        // Get an instance of your Application.
        Tarikkhooneh application = (Tarikkhooneh) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();

        // Build and send a screen hit.
        tracker.setScreenName(TAG + " : ");

        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Build and send an event.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(TAG)
                .setAction(TAG)
                .setLabel(TAG)
                .build());


    }

    /**
     * Watches the login WebView for the redirect to the OAuth redirect address and turns it into a
     * stored token; page start and finish show and hide the spinner.
     */
    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {


            // the fragment of the callback URL carries the access token, so it is not logged
            Log.d(TAG, "Redirecting URL " + url.split("#")[0]);

            // HttpUrl.parse returns null for a URL it can't parse, and isOAuthRedirect treats null
            // as no match, so such a URL loads normally.
            HttpUrl candidate = HttpUrl.parse(url);
            if (isOAuthRedirect(candidate)) {
                String token = accessTokenFrom(candidate);
                if (!TextUtils.isEmpty(token)) {
                    Log.d(TAG, "shouldOverrideUrlLoading: access token received");
                    SharePrefUtility.SaveConfig("instagramAccessToken", token);
                    accessToken = token;
                    getUserData(token);
                }
                // Returning true for every redirect match, even one without a token, keeps the
                // WebView from loading the redirect address itself.
                return true;

            }
            return false;
        }

        /**
         * Matches on scheme, host ignoring case, and port only; path, query and fragment are
         * ignored, so any URL on the redirect origin counts as the redirect.
         */
        private boolean isOAuthRedirect(HttpUrl candidate) {
            HttpUrl redirect = HttpUrl.parse("http://oauth-redirect.example");
            return candidate != null && redirect != null
                    && candidate.scheme().equals(redirect.scheme())
                    && candidate.host().equalsIgnoreCase(redirect.host())
                    && candidate.port() == redirect.port();
        }

        /**
         * Splits the fragment on & and returns the value after the first = of the access_token
         * pair. For the fragment "state=x&access_token=ab=c" the result is "ab=c". A pair such as
         * "=v" is skipped because eq must be above 0, and null comes back when no pair matches.
         */
        private String accessTokenFrom(HttpUrl candidate) {
            String fragment = candidate.fragment();
            if (fragment == null) {
                return null;
            }
            for (String pair : fragment.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "access_token".equals(pair.substring(0, eq))) {
                    return pair.substring(eq + 1);
                }
            }
            return null;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished URL: " + url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            Log.d(TAG, "Page error: " + rerr.toString());
            super.onReceivedError(view, req, rerr);
        }

    }


    /**
     * Only binds views and sets up the three-column grid; loading waits for onResume, which runs
     * after this and chooses between the login page and the photos.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_instagram, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        progressBar = (LinearLayout) view.findViewById(R.id.progressBar);
        instagram_recycler_view = (RecyclerView) view.findViewById(R.id.instagram_recycler_view);
        instagram_recycler_view.addItemDecoration(new GridInsetDecoration(getActivity()));
        // The scroll listener reads instagram_recycler_view, which is set just above.
        instagram_recycler_view.addOnScrollListener(mRecyclerViewOnScrollListener);
        GridLayoutManager imageGridLayoutManager = new GridLayoutManager(getActivity(), 3);
        instagram_recycler_view.setLayoutManager(imageGridLayoutManager);

        error = (TextView) view.findViewById(R.id.error);
        bottomView = (RelativeLayout) view.findViewById(R.id.bottomView);
        number = (TextView) view.findViewById(R.id.number);
        next = (Button) view.findViewById(R.id.next);
        progressBar_loadmore = (LinearLayout) view.findViewById(R.id.progressBar_loadmore);
        sendScreenView();
        return view;
    }


    /**
     * Gives every column but the first a left inset and every row but the first a top inset, using
     * the two inset fields.
     */
    public class GridInsetDecoration extends RecyclerView.ItemDecoration {

        private int insetHorizontal = 0;
        private int insetVertical = 0;

        public GridInsetDecoration(Context context) {
        }

        /**
         * Retrieve any offsets for the given item. Each field of <code>outRect</code> specifies
         * the number of pixels that the item view should be inset by, similar to padding or margin.
         *
         * @param outRect Rect to receive the output.
         * @param view    The child view to decorate
         * @param parent  RecyclerView this ItemDecoration is decorating
         * @param state   The current state of RecyclerView.
         */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            int pos = lp.getViewPosition();
            // A view with no adapter position, such as one being removed, gets no offset.
            if (pos == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            int spanIndex = lp.getSpanIndex();
            outRect.left = (spanIndex == 0 ? 0 : insetHorizontal);
            // In the three-column grid, positions 0, 1 and 2 have a span index equal to their
            // position, so only the first row skips the top inset; position 4 has span index 1 and
            // gets both insets.
            outRect.top = (spanIndex == pos ? 0 : insetVertical);
            outRect.right = 0;
            outRect.bottom = 0;

        }
    }

    /**
     * Toggles one photo. A path not in selectedPath is added if the limit allows; a path already
     * there is removed together with its PhotoModel and any matching draft. selectedPath, pos,
     * selectedItems and Config.photoModels all change here, and each change to Config.photoModels
     * is followed by a NumberMessage on the EventBus that carries its new size.
     */
    @Override
    public void click(View view, View checkView, String path, int position, final InstagramUrlModel instagramUrlModel) {
        boolean select = false;

        PhotoModel photoModel = new PhotoModel();
        photoModel.setDownLoadUrl(instagramUrlModel.getStandardResolution());
        photoModel.setType("instagram");
        // The local path is preferred, and the standard resolution URL is used as the path when
        // there is none; the deselect branch matches photo models by this same value.
        if (!TextUtils.isEmpty(instagramUrlModel.getPath()))
            photoModel.setPath(instagramUrlModel.getPath());
        else
            photoModel.setPath(instagramUrlModel.getStandardResolution());
        photoModel.setInstagramUrlModels(instagramUrlModel);
        if (!selectedPath.contains(path)) {
            // A limit of 0 means no limit. With limit "3" and three photo models already chosen,
            // the tap only shows the over-limit snackbar and select stays false, so the view is
            // not marked.
            if (Integer.valueOf(limit) != 0) {
                if (Config.photoModels.size() >= Integer.valueOf(limit)) {
                    Utils.showSnackBar(this.view, getContext(), getString(R.string.number_over));
                } else {
                    selectedPath.add(path);
                    Config.photoModels.add(photoModel);

                    EventBus.getDefault().post(new NumberMessage(Config.photoModels.size()));
                    pos.add(position);
                    Log.d("Contains Test", "No");
                    select = true;
                    // When failed uploads are being replaced, the picked path is set on each
                    // failed item marked selected, then the list is shown again so the user can
                    // choose which item the next pick goes to.
                    if (!TextUtils.isEmpty(from) && from.equalsIgnoreCase("failed")) {
                        for (int i = 0; i < Config.failedUploadedImages.size(); i++) {
                            if (Config.failedUploadedImages.get(i).isSelected()) {
                                Config.failedUploadedImages.get(i).setPath(path);
                            }
                        }
                        showFiledListPopUp(Config.failedUploadedImages);
                    }

                }
            } else {
                selectedPath.add(path);
                pos.add(position);
                Config.photoModels.add(photoModel);
                EventBus.getDefault().post(new NumberMessage(Config.photoModels.size()));
                Log.d("Contains Test", "No");
                select = true;
            }
        } else {
            // Deselecting removes only the first photo model whose path equals this one, ignoring
            // case.
            selectedPath.remove(path);

            if (Config.photoModels.size() > 0) {
                for (int i = 0; i < Config.photoModels.size(); i++) {
                    if (!TextUtils.isEmpty(Config.photoModels.get(i).getPath())) {
                        if (Config.photoModels.get(i).getPath().equalsIgnoreCase(photoModel.getPath())) {
                            Config.photoModels.remove(i);
                            break;
                        }
                    }
                }

            }
            EventBus.getDefault().post(new NumberMessage(Config.photoModels.size()));
            // if the image was saved as a draft, remove it from the saved draft list
            if(selectProducts!=null && selectProducts.size() > 0){
                for (int i = 0; i < selectProducts.size(); i++) {

                    if (selectProducts.get(i).getImageUrl().substring(selectProducts.get(i).getImageUrl().lastIndexOf("/"), selectProducts.get(i).getImageUrl().length())
                            .equalsIgnoreCase(path.substring(path.lastIndexOf("/", path.length()))))

                    {
                        selectProducts.remove(i);
                        // Marking the position true makes the final block take its clearing
                        // branch, which hides the check view and unselects the view, even for a
                        // draft that this method never marked.
                        selectedItems.put(position, true);

                        SharePrefUtility.SaveConfig("draftList", new Gson().toJson(selectProducts));
                        break;
                    }

                }

            }else{
                // With no drafts in memory, the draftList preference is parsed instead, and the
                // same match and save are applied to that list.
                Gson gson = new Gson();

                Type collectionType = new TypeToken<ArrayList<SelectProduct>>() {
                }.getType();
                ArrayList<SelectProduct> list = gson.fromJson(SharePrefUtility.getConfig("draftList", ""), collectionType);

                if(list!= null && list.size()>0){
                    for (int i = 0; i < list.size(); i++) {

                        if (list.get(i).getImageUrl().substring(list.get(i).getImageUrl().lastIndexOf("/"), list.get(i).getImageUrl().length())
                                .equalsIgnoreCase(path.substring(path.lastIndexOf("/", path.length()))))

                        {
                            list.remove(i);
                            selectedItems.put(position, true);

                            SharePrefUtility.SaveConfig("draftList", gson.toJson(list));
                            break;
                        }

                    }
                }

            }



            if (pos.size() > position)
                pos.remove(position);
        }

        // Runs for both branches: a marked position is always cleared, while an unmarked one is
        // marked only when the add above succeeded.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            checkView.setVisibility(View.GONE);
            view.setSelected(false);
        } else {
            if (select) {
                selectedItems.put(position, true);
                view.setSelected(true);
                checkView.setVisibility(View.VISIBLE);
            }

        }


    }

    /**
     * Shows a dialog without a title that lists each failed item as its product name and file
     * name; tapping a row marks that item alone as selected in Config.failedUploadedImages and
     * closes the dialog.
     */
    private void showFiledListPopUp(final ArrayList<OrderItem> failedUploadedImages) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_text);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        final IconTextView close = (IconTextView) dialog.findViewById(R.id.icon);
        final LinearLayout image_types = (LinearLayout) dialog.findViewById(R.id.image_types);
        image_types.setVisibility(View.VISIBLE);
        for (int i = 0; i < failedUploadedImages.size(); i++) {
            final CustomTextViewBold txt = new CustomTextViewBold(getContext());
            // The file name is the text after the last slash, so the path "/a/b/c.jpg" shows as
            // "name , c.jpg".
            txt.setText(failedUploadedImages.get(i).getProductName() + " , " + failedUploadedImages.get(i).getPath().substring(failedUploadedImages.get(i).getPath().lastIndexOf("/") + 1, failedUploadedImages.get(i).getPath().length()));

            txt.setPadding(0, 10, 0, 10);
            // The item id is kept as the tag and compared, as text and ignoring case, with each
            // item's id when the row is tapped.
            txt.setTag(failedUploadedImages.get(i).getItemId());
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < Config.failedUploadedImages.size(); i++) {
                        if (String.valueOf(Config.failedUploadedImages.get(i).getItemId()).equalsIgnoreCase(txt.getTag().toString())) {
                            Config.failedUploadedImages.get(i).setSelected(true);

                        } else {
                            Config.failedUploadedImages.get(i).setSelected(false);
                        }
                    }
                    dialog.dismiss();
                }
            });
            image_types.addView(txt);
        }
        close.setVisibility(View.GONE);
        title.setText(String.format(getString(R.string.fail_list), failedUploadedImages.size()));

        dialog.show();
    }

    /**
     * Requests one page of recent media, keeps only the image entries, builds an InstagramUrlModel
     * for each with a high resolution URL and any draft title, appends the page to the cached list
     * and redraws the grid. It may run on OkHttp's thread (from getUserData) or on the UI thread
     * (from the scroll listener), so all view work is posted with runOnUiThread.
     */
    private void getMedia(String accessToken) {
        // Once the end flag is stored, no request is made, and only the spinners are hidden.
        if (!getEndofList()) {
            OkHttpClient client = new OkHttpClient();
            HttpUrl.Builder httpBuider = HttpUrl.parse(Config.INSTAGRAM_HOST + "v1/users/self/media/recent/").newBuilder();
            httpBuider.addQueryParameter("access_token", accessToken);
            httpBuider.addQueryParameter("count", COUNT + "");
            // Without max_id the request asks for the newest page; later calls carry the cursor
            // saved from the previous response.
            if (!TextUtils.isEmpty(max_id))
                httpBuider.addQueryParameter("max_id", max_id);
            String url = httpBuider.build().toString();
            Log.d(TAG, "getMedia: url=  " + httpBuider.build().newBuilder().setQueryParameter("access_token", "***").build());
            Request request = new Request.Builder()
                    .url(url)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d(TAG, "onFailure: " + e.getMessage());
                    if (isAdded())
                        getActivity().runOnUiThread(mediaFailed);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d(TAG, "onResponse: " + response.body().toString());

                    if (isAdded()) {
                        if (response.isSuccessful()) {
                            String responseStr = response.body().string();
                            try {
                                JSONObject jsonObject = new JSONObject(responseStr);
                                JSONObject pagination = jsonObject.getJSONObject("pagination");
                                // When next_max_id is absent, max_id keeps its previous value.
                                if (pagination != null) {
                                    if (pagination.has("next_max_id"))
                                        max_id = pagination.getString("next_max_id");
                                }
                                JSONArray data = jsonObject.getJSONArray("data");
                                List<InstagramUrlModel> finalImagePaths = new ArrayList<>();
                                Gson gson = new Gson();

                                Type collectionType = new TypeToken<ArrayList<SelectProduct>>() {
                                }.getType();
                                // The draft list is read once per page so that a title can be
                                // copied to each model whose thumbnail URL matches a draft's.
                                ArrayList<SelectProduct> list = gson.fromJson(SharePrefUtility.getConfig("draftList", ""), collectionType);


                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject media = data.getJSONObject(i);
                                    // Only entries of type image become models, so a page can add
                                    // fewer grid items than its data length.
                                    if ("image".equalsIgnoreCase(media.getString("type"))) {
                                        JSONObject images = media.getJSONObject("images");
                                        String thumbnailUrl = images.getJSONObject("thumbnail").getString("url");
                                        String standardUrl = images.getJSONObject("standard_resolution").getString("url");

                                        InstagramUrlModel instagramUrlModel = new InstagramUrlModel();
                                        instagramUrlModel.setThumbnail(thumbnailUrl);
                                        instagramUrlModel.setStandardResolution(standardUrl);

                                        //changing the url to high resulotion instead of standard resuloution
                                        try {
                                            HttpUrl standardHttpUrl = HttpUrl.parse(standardUrl).newBuilder().build();

                                            Log.d(TAG, " =-=-=-= build :  " + standardHttpUrl.pathSize() + " " + standardHttpUrl.pathSegments());

                                            List<String> segments = new ArrayList<String>();
                                            // Only four- and five-segment paths are reduced. Any
                                            // other path size leaves segments empty.
                                            if (standardHttpUrl.pathSize() == 5) {
                                                for (int j = 0; j < standardHttpUrl.pathSegments().size(); j++) {
                                                    segments.add(standardHttpUrl.pathSegments().get(j));
                                                }
                                                //removing items 1,2,3
                                                for (int j = segments.size() - 1; j >= 0 ; j--) {
                                                    // Indexes are walked from the end so that each
                                                    // removal leaves the indexes still to be checked in
                                                    // place.
                                                    if (j == 1 || j == 2 || j == 3) {
                                                        segments.remove(j);
                                                    }
                                                }

                                                Log.d(TAG, " =-=-=-= build url :  " + segments.toString());

                                            } else if (standardHttpUrl.pathSize() == 4) {
                                                for (int j = 0; j < standardHttpUrl.pathSegments().size(); j++) {
                                                    segments.add(standardHttpUrl.pathSegments().get(j));
                                                }
                                                //removing items 1,2
                                                for (int j = segments.size() - 1; j >= 0 ; j--) {
                                                    if (j == 1 || j == 2 ) {
                                                        segments.remove(j);
                                                    }
                                                }


                                                Log.d(TAG, " =-=-=-= build url :  " + segments.toString());
                                            }

                                            String[] urlSplit = standardUrl.split("/");
                                            //http https :
                                            String scheme = urlSplit[0];
                                            //empty string
                                            String emptyPart = urlSplit[1];
                                            //url_resoulution
                                            String instagram_url = urlSplit[2];

                                            // Only a four- or five-segment path fills segments. For
                                            // any other length, get(0) throws, and the catch below
                                            // falls back to the standard resolution URL.
                                            String firstSegment = segments.get(0);
                                            String hash = segments.get(1);

                                            String url = scheme + "/" + emptyPart + "/" + instagram_url + "/" + firstSegment + "/" + hash;
                                            instagramUrlModel.setHighResolution(url);
                                            Log.d(TAG, "onResponse: highResulotion " + scheme + " " + emptyPart + " " + instagram_url + " " + firstSegment + " " + hash);
                                            Log.d(TAG, "onResponse: url_high == " + url);

                                            // This sits inside the try, so a draft title is copied
                                            // only when the high resolution URL was built; on the
                                            // fallback path the model gets no title.
                                            if (list != null && list.size() > 0) {
                                                for (int j = 0; j < list.size(); j++) {
                                                    if (thumbnailUrl.equalsIgnoreCase(list.get(j).getThumbnail())) {
                                                        instagramUrlModel.setTitle(list.get(j).getImageTitle());
                                                        break;
                                                    }
                                                }

                                            }


                                        } catch (Exception e) {
                                            // Any failure while rebuilding, including
                                            // HttpUrl.parse returning null, falls back to the
                                            // standard URL.
                                            instagramUrlModel.setHighResolution(standardUrl);
                                            e.printStackTrace();
                                        }


                                        finalImagePaths.add(instagramUrlModel);
                                    }
                                }
                                // Counts every returned item, image or not, so the total can be
                                // compared with userMediaCount from getUserData.
                                recievedMediaCount += data.length();
                                Log.d(TAG, "onResponse: recievedmediaCount= " + recievedMediaCount);
                                // With 75 media and pages of 30, the flag is stored false after 30
                                // and after 60; the third page brings 15, the total reaches 75 and
                                // the flag is stored true. A short page whose total doesn't match,
                                // or a full page that goes past the count, leaves the flag as it
                                // was.
                                if (data.length() < COUNT) {
                                    if (recievedMediaCount == userMediaCount)
                                        setEndOfList(true, "IndexEndOfList");
                                } else {
                                    if (recievedMediaCount < userMediaCount) {
                                        setEndOfList(false, "IndexEndOfList");
                                        loading = true;

                                    } else if (recievedMediaCount == userMediaCount) {
                                        setEndOfList(true, "IndexEndOfList");
                                    }
                                }

                                // Appending to the cached list grows it by one page per call; the
                                // grid always receives the whole list, not just the new page.
                                List<InstagramUrlModel> finalImagePathsCache = (List<InstagramUrlModel>) LocalCache.get("instagramImagesCache");
                                if (finalImagePathsCache != null) {
                                    for (InstagramUrlModel item : finalImagePaths) {
                                        finalImagePathsCache.add(item);
                                    }
                                } else {
                                    finalImagePathsCache = finalImagePaths;
                                }
                                LocalCache.put("instagramImagesCache", finalImagePathsCache);

                                if (isAdded()) {
                                    // A final copy is needed so the anonymous Runnable can capture
                                    // the list.
                                    final List<InstagramUrlModel> finalImagePathsCache1 = finalImagePathsCache;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // With the view gone (the screen on the back stack),
                                            // onResume shows the cached list when it comes back.
                                            if (instagram_recycler_view != null)
                                                initView(finalImagePathsCache1);
                                            // canLoadMore is set back to true here, after a parsed
                                            // page reaches the UI, or by mediaFailed when none
                                            // comes. Scrolling therefore
                                            // cannot start a second page request while one is
                                            // pending.
                                            canLoadMore = true;
                                            Log.d(TAG, "onResponse: canloadMore after response: " + canLoadMore);
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Log.d(TAG, "onResponse: " + response.code() + " " + response.message() + " " + response.body().toString());
                            // For 400 answers, an expired token gets the same handling as in
                            // getUserData, while OAuthParameterException only shows a message and
                            // hides the spinners.
                            if (response.code() == 400) {
                                String responseStr = null;
                                try {
                                    responseStr = response.body().string();
                                    JSONObject object = new JSONObject(responseStr);
                                    JSONObject meta = object.getJSONObject("meta");
                                    String error_type = meta.getString("error_type");

                                    //already logged out and accesstoken is not valid anymore
                                    if ("OAuthAccessTokenException".equalsIgnoreCase(error_type) && isAdded()) {

                                        SharePrefUtility.SaveConfig("instagramAccessToken", "");
                                        CookieSyncManager.createInstance(getContext());
                                        CookieManager cookieManager = CookieManager.getInstance();
                                        cookieManager.removeAllCookie();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                webView.setVisibility(View.VISIBLE);
                                                progressBar.setVisibility(View.GONE);
                                                progressBar_loadmore.setVisibility(View.GONE);
                                                bottomView.setVisibility(View.GONE);
                                                if (instagram_recycler_view != null) {
                                                    instagram_recycler_view.setVisibility(View.GONE);
                                                }
                                                webView.setWebViewClient(new OAuthWebViewClient());
                                                webView.getSettings().setJavaScriptEnabled(true);
                                                webView.loadUrl(Config.INSTAGRAM_HOST + AUTH_URL + "?" + "client_id="
                                                        + "YOUR_INSTAGRAM_CLIENT_ID" + "&redirect_uri="
                                                        + "http://oauth-redirect.example" + "&response_type=" + RESPONSE_TYPE);
                                            }
                                        });


                                    } else if("OAuthParameterException".equalsIgnoreCase(error_type) && isAdded()){
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utils.showSnackBar( view,getContext(),"Missing client_id or access_token URL parameter.");
                                                progressBar.setVisibility(View.GONE);
                                                progressBar_loadmore.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Every other status code runs mediaFailed, which also lets
                                // scrolling ask again.
                                getActivity().runOnUiThread(mediaFailed);
                            }
                        }
                    }
                }
            });
        } else {
            // At the end of the list, only the spinners are hidden, on the UI thread: getUserData
            // calls this from OkHttp's thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the scroll listener made this call, canLoadMore stays false, so later
                    // scrolls no longer reach getMedia.
                    progressBar.setVisibility(View.GONE);
                    progressBar_loadmore.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Switches from the login or loading state to the grid and gives the adapter the full photo
     * list plus the draft thumbnails; it touches views, so it must run on the UI thread, and it
     * needs instagram_recycler_view to be set.
     */
    private void initView(List<InstagramUrlModel> photoModels) {
        progressBar.setVisibility(View.GONE);
        progressBar_loadmore.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        bottomView.setVisibility(View.VISIBLE);
        instagram_recycler_view.setVisibility(View.VISIBLE);

        Gson gson = new Gson();

        Type collectionType = new TypeToken<ArrayList<SelectProduct>>() {
        }.getType();
        // The draft list is stored as JSON under draftList; Gson returns null for an empty string,
        // which the check below covers.
        selectProducts = gson.fromJson(SharePrefUtility.getConfig("draftList", ""), collectionType);
        if(selectProducts!=null && selectProducts.size() > 0){
            for (int i = 0; i < selectProducts.size(); i++) {
                if(selectProducts.get(i).getInstagramUrlModel()!=null)
                    if (!TextUtils.isEmpty(selectProducts.get(i).getInstagramUrlModel().getThumbnail())) {
                        draftPath.add(selectProducts.get(i).getInstagramUrlModel().getThumbnail());
                    }

            }

        }


        // The adapter is created once, with the limit; later calls replace its contents instead of
        // building a new adapter.
        if (instagramAdapter == null) {
            instagramAdapter = new InstagramAdapter(getContext(), photoModels, draftPath, this, Integer.valueOf(limit));
            instagram_recycler_view.setAdapter(instagramAdapter);

        } else {
            instagramAdapter.removeAll();
            instagramAdapter.addNew(photoModels);
            instagramAdapter.notifyDataSetChanged();
            // Reattaches the adapter when the RecyclerView has lost it while the field still holds
            // one.
            if (instagram_recycler_view.getAdapter() == null)
                instagram_recycler_view.setAdapter(instagramAdapter);
        }


    }

    /**
     * Paths chosen in this fragment; click uses this list to decide between selecting and
     * deselecting.
     */
    List<String> selectedPath = new ArrayList<>();
    /**
     * Grid positions currently shown as checked, keyed by adapter position.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Starts the next page request from the scroll state instead of from each scroll step.
     */
    private RecyclerView.OnScrollListener mRecyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Checks only when the finger lifts and the list settles or stops, not on every drag
            // frame.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) //if RecyclerView is still being dragged
                return;

            if (!canLoadMore) {
                Log.d(TAG, "onScrollStateChanged: can load more : " + canLoadMore);
                return;
            }

            GridLayoutManager layoutManager = (GridLayoutManager) instagram_recycler_view.getLayoutManager();
            int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
            // Prefetches once the last visible item is past half the list: with 30 items, position
            // 16 starts a request and position 15 does not.
            if (lastVisibleItemPosition > recyclerView.getAdapter().getItemCount() / 2) {
                progressBar_loadmore.setVisibility(View.VISIBLE);
                loading = false;
                // Cleared before the request so that later scroll events can't start a second one
                // while this page is pending.
                canLoadMore = false;
                Log.d(TAG, "onScrollStateChanged: om loading : " + canLoadMore);
                getMedia(accessToken);
            }
        }
    };

    /**
     * Adapter positions of selected items, added on each successful select.
     */
    List<Integer> pos = new ArrayList<>();
    /**
     * Gate for page requests: false from a scroll-started request until the page reaches the UI or
     * mediaFailed runs.
     */
    boolean canLoadMore = true;

    /**
     * The user's data that doesn't come ends the loading and shows the error text.
     */
    private Runnable userDataFailed = new Runnable() {
        @Override
        public void run() {
            // The Runnable is queued on the UI thread and may run after detach, so attachment is
            // checked again here.
            if(isAdded()){
                progressBar.setVisibility(View.GONE);
                progressBar_loadmore.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                if (instagram_recycler_view != null) {
                    instagram_recycler_view.setVisibility(View.GONE);
                }
                if (error != null) {
                    error.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * A page that doesn't come stops the spinners and lets the next scroll ask for it again.
     */
    private Runnable mediaFailed = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                Utils.showSnackBar(view, getContext(), getString(R.string.unsuccess_instagram));
                progressBar.setVisibility(View.GONE);
                progressBar_loadmore.setVisibility(View.GONE);
                canLoadMore = true;
            }
        }
    };

    /**
     * Stores the flag in LocalCache under key. The boolean test holds for both values, so only an
     * empty key stops the write. getMedia always passes IndexEndOfList, the key getEndofList
     * reads.
     */
    private void setEndOfList(boolean endOfList, String key) {
        Log.d(TAG, "set end of list: " + endOfList + " ");
        Log.d(TAG, "put endOfList in key: " + key + " ");
        if ((Boolean.TRUE.equals(endOfList) || Boolean.FALSE.equals(endOfList)) && !TextUtils.isEmpty(key)) {
            LocalCache.put(key, endOfList);
        }
    }

    /**
     * Treats a missing entry as more pages to load, so the first fetch always goes out.
     */
    private boolean getEndofList() {
        if (LocalCache.get("IndexEndOfList") != null)
            return (boolean) LocalCache.get("IndexEndOfList");
        else
            return false;
    }
}
