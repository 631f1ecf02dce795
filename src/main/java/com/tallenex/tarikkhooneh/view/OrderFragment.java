/*
 * Runs the picture-selection step of an order. Two pager tabs add gallery and Instagram picks to
 * the shared Config.photoModels list, and the Next button turns that list into local files and
 * hands them on. CheckList splits the selection. Instagram items go through downLoadImages and
 * SaveImages one position at a time, and gallery paths go through
 * copySelectedImageToAnotherFolder, CopyPicture and doCopy, which fill destinationPaths. The mode
 * from the "package" argument (empty, package, multiPackage or failed) then picks a Render task to
 * build order entries and navigate. getCurrentTabFromBundle must fill the fields before the
 * adapter builds pages, because getItem copies them into the tabs.
 */
package com.tallenex.tarikkhooneh.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.widget.IconTextView;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.InstagramUrlModel;
import com.tallenex.tarikkhooneh.model.NumberMessage;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.PhotoModel;
import com.tallenex.tarikkhooneh.model.ProductParent;
import com.tallenex.tarikkhooneh.model.ProductsDto;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.utils.components.CustomTabLayout;
import com.tallenex.tarikkhooneh.utils.components.CustomTextViewBold;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

/**
 * Fragment state outlives a single Next press: the lists below collect paths across the download
 * and copy stages and are reset only after a Render task or showConfirm hands off to the next
 * screen.
 */
public class OrderFragment extends Fragment {

    private static final String TAG = "OrderFragment";
    private ViewPager viewPager;
    private InstagramFragment instagramFragment;
    private SelectImagesFragment selectImagesFragment;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private CustomTabLayout tabs;
    private Button next;
    private TextView number;
    private GetApi getApi;
    /**
     * Holds the "from" argument. It is forwarded to both tabs and, when not empty, put under
     * "from" in the bundle that RenderSimple passes to SelectOrderActivity.
     */
    private String from = "";
    /**
     * Mode switch for the whole flow, taken from the "package" argument. An empty value selects
     * the simple route; "package", "multiPackage" and "failed" select their own Render tasks, and
     * "draft" is only tested in onResume.
     */
    private String fromPackage = "";
    private ProgressDialog mProgressDialog;
    /**
     * Quantity from the "qty" argument, kept as a string; "0" until an argument replaces it. It is
     * handed to both tabs and written back under "qty" when a single package is opened.
     */
    private String limit = "0";
    private String productId = "0";
    private String packageCategoryTitle = "";
    private String packageProductTitle = "";
    private SaveImages saveImages;
    private RenderSimple renderSimple;
    private RenderPackagesPics renderPackagesPics;
    private View rootView;
    private CopyPicture copyPicture;
    private RenderMultiPackagesPics renderMultiPackagesPics;
    private RenderFailedPics renderFailedPics;
    /**
     * Sent as the "state" extra to SelectOrderActivity by RenderSimple.
     */
    private String addImage = "";
    /**
     * Gallery paths gathered by CheckList from the selection. Its emptiness, together with the
     * download counters, decides in SaveImages whether a gallery copy must still run before
     * rendering.
     */
    private List<String> galleryList = new ArrayList<>();
    /**
     * Every path passed to copySelectedImageToAnotherFolder is appended here. The Render tasks and
     * showConfirm read it, and it is replaced by a new empty list after each hand-off.
     */
    ArrayList<String> userSelectedPics = new ArrayList<>();
    /**
     * Local files written by doCopy and SaveImages, in write order. Render tasks match these
     * against source names by their last path segment to link each picture with its copy.
     */
    ArrayList<String> destinationPaths = new ArrayList<>();
    /**
     * Read only by the Render tasks and CopyPicture: when it has entries, showConfirm lists them
     * before the flow goes on; when empty, the flow goes straight to the next screen.
     */
    List<String> problems = new ArrayList<>();
    private String minwidth;
    private String minHeight;
    private String packageNumber;
    private String warningNote;
    private boolean force_crop;
    private boolean force_scale;
    private boolean force_complete;
    /**
     * Number of Instagram items in the current Next press. Set by showInstaDownloadDialog and
     * compared with instagramDownLoadCount when the last position finishes.
     */
    private int instaPathsCount;
    /**
     * Instagram items that ended with a usable file: a draft hit adds one in downLoadImages, and a
     * non-null bitmap adds one in SaveImages.onPostExecute. CheckList resets it to 0.
     */
    private int instagramDownLoadCount;
    private LinearLayout linearLayout_download;
    /**
     * The download dialog built in showInstaDownloadDialog. SaveImages dismisses it on the last
     * position or wires its cancel and continue labels when some downloads failed.
     */
    private Dialog dialog;
    private TextView cancle;
    private TextView continue_select;
    private TextView warning;
    /**
     * Failed upload items unwrapped from the "failedList" argument. When non-empty they are shown
     * in a popup at view creation and forwarded to both tabs.
     */
    private ArrayList<OrderItem> failedList;
    /**
     * Multi-package products from the "multiPackageList" argument. RenderMultiPackagesPics copies
     * its first entry's first order line into every slot it fills.
     */
    ArrayList<SelectProduct> multiPackageProducts = new ArrayList<>();
    /**
     * Index into Config.multiPackageList of the package being filled, parsed from the
     * "multiPackageListPosition" argument and reset to 0 after navigation.
     */
    int multiPackageListPosition = 0;
    String multiPackageName = "";

    /**
     * Picks a power-of-two decode divisor that keeps both halves of the source at or above the
     * requested size. For 4000x3000 with reqWidth 1000 and reqHeight 750, halves are 2000 and
     * 1500. Divisor 1 passes (1500>=750, 2000>=1000) and becomes 2, 2 passes (750>=750,
     * 1000>=1000) and becomes 4, then 4 fails (375<750), so 4 is returned.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A source already within the requested size on both sides keeps divisor 1, so the image
        // is never decoded larger than its file.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;


            // Both halved sides must still reach the target for another doubling, so the decoded
            // image ends no smaller than the request on either side.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }



    /**
     * Draws the source into a new ARGB_8888 bitmap of exactly the given size, scaling each axis on
     * its own, so aspect ratio holds only when the two ratios match. A 4000x3000 source scaled to
     * 2800x2100 uses 0.7 on both axes. The source bitmap is left for the caller to recycle.
     */
    public static Bitmap scaleBitmap(Bitmap originalBitmap, int newWidth, int newHeight) {

        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        // Float division keeps fractional ratios; integer division here would give 0 for any
        // shrink.
        float ratioX = newWidth / (float) originalBitmap.getWidth();
        float ratioY = newHeight / (float) originalBitmap.getHeight();

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(ratioX, ratioY, 0, 0);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        // FILTER_BITMAP_FLAG gives bilinear filtering, which softens the jagged edges a plain
        // nearest-pixel scale would leave.
        canvas.drawBitmap(originalBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    public SectionsPagerAdapter getSectionsPagerAdapter() {
        return sectionsPagerAdapter;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Page to open first, read from the arguments, then updated by the page listener whenever the
     * user swipes.
     */
    private int tab_id = 0;

    /**
     * Tears down in a fixed order: views first, then the shared Config lists, then the adapter,
     * then every running task, then destinationPaths. Cancelling a task with cancel(true) makes
     * isCancelled true, so its onPostExecute is skipped and its checks stop further work.
     */
    @Override
    public void onDestroyView() {

        // rootView is null if onCreateView never finished, so the helper runs only on a built
        // view.
        if (rootView != null)
            ViewUtils.releaseResourse(rootView);

        viewPager.removeAllViews();
        viewPager.removeAllViewsInLayout();
        viewPager.destroyDrawingCache();

        // The selection shared with both tabs is dropped with the view, so a later instance starts
        // with an empty list and count.
        Config.photoModels = null;
        Config.photoModels = new ArrayList<>();

        viewPager.clearOnPageChangeListeners();

        // Gallery album paths kept in Config are also cleared here, matching the resets done after
        // each hand-off.
        Config.albumPath = null;
        Config.albumPath = new ArrayList<>();

        // Detaching the adapter before dropping the references releases the child page fragments
        // held by the pager.
        viewPager.setAdapter(null);
        sectionsPagerAdapter = null;
        viewPager = null;

        // A copy progress dialog left open would outlive the view, so it is dismissed and dropped.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        // Each background task is cancelled and nulled so none of them posts results to a view
        // that is gone.
        if (saveImages != null) {
            saveImages.cancel(true);
            saveImages = null;
        }

        if (copyPicture != null) {
            copyPicture.cancel(true);
            copyPicture = null;
        }

        if (renderPackagesPics != null) {
            renderPackagesPics.cancel(true);
            renderPackagesPics = null;
        }
        if (renderFailedPics != null) {
            renderFailedPics.cancel(true);
            renderFailedPics = null;
        }
        if (renderSimple != null) {
            renderSimple.cancel(true);
            renderSimple = null;
        }

        // Any file paths collected for an unfinished order are forgotten with the view.
        destinationPaths = null;
        destinationPaths = new ArrayList<>();

        super.onDestroyView();
    }

    /**
     * Pairs with the guarded register in onResume, so the fragment receives count events only
     * while it is visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives selection-count events on the main thread and shows the count with a fixed suffix.
     * A message arriving after onStop is not delivered, because the subscriber is unregistered
     * then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NumberMessage messages) {
        Log.e("NumberMessage ", String.valueOf(messages.getQuantity()));
        number.setVisibility(View.VISIBLE);
        number.setText(String.valueOf(messages.getQuantity()) + " عکس ");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Runs after the superclass detach so the reflective clear below acts on a fragment that is
     * already detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // clears the child fragment manager through reflection
        try {
            // The field is looked up by name on the support Fragment class. If no such field
            // exists, NoSuchFieldException is caught and printed, and detaching still completes.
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
     * Builds the tabbed picker. Arguments are read at the tab_id step before the adapter is
     * created, because getItem copies those fields into the child tabs. Tabs are bound to the
     * pager only after the adapter is set, and icons are set after that because the tabs exist
     * only then.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_order, container, false);
        // The application object must be a Tarikkhooneh instance; the cast fails otherwise. It
        // supplies the API used by getProductsFromServer and refreshToken.
        getApi = ((Tarikkhooneh) getActivity().getApplicationContext()).getApi();
        tabs = (CustomTabLayout) rootView.findViewById(R.id.tabs);
        next = (Button) rootView.findViewById(R.id.next);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        number = (TextView) rootView.findViewById(R.id.number);

        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // Besides returning the start page, this call fills from, limit, fromPackage, failedList
        // and the package fields from the arguments.
        tab_id = getCurrentTabFromBundle(getArguments());
        tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.blue));
        tabs.setSelectedTabIndicatorHeight(8);
        tabs.setSmoothScrollingEnabled(true);
        // Pages are owned by the child fragment manager, so they are tied to this fragment's life
        // rather than to the activity's.
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
        // A limit of 3 exceeds the two pages, so both tabs stay alive and keep their picks while
        // the user switches between them.
        viewPager.setOffscreenPageLimit(3);
        // The start page is set before setupWithViewPager, so the tab strip opens already
        // selecting it.
        viewPager.setCurrentItem(tab_id);
        tabs.setupWithViewPager(viewPager);
        // getTabAt(1) needs the adapter's count of 2; the tabs come from getPageTitle, and only
        // their icons are set here.
        tabs.getTabAt(1).setIcon(R.drawable.insta);
        tabs.getTabAt(0).setIcon(R.drawable.gallery);

        // The failed list is published to Config before the popup, because the popup's row taps
        // mark selection on Config.failedUploadedImages.
        if (failedList != null && failedList.size() > 0) {
            Config.failedUploadedImages = failedList;
            showFiledListPopUp(failedList);
        }

        // The product list is fetched only when the in-memory cache is missing or empty; a
        // successful fetch also stores it in preferences for SaveImages.
        List<ProductParent> product_list = (List<ProductParent>) LocalCache.get("product-cache");

        if (product_list == null || product_list.size() <= 0) {
            getProductsFromServer();
        }

        // Records the chosen page in tab_id. setupWithViewPager already added its own listener,
        // which keeps the tab strip in step with the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs) {
            @Override
            public void onPageSelected(int position) {
                tab_id = position;
            }
        });

        // Next works on the shared Config.photoModels list, which both tabs fill.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckList(Config.photoModels);
            }
        });
        return rootView;
    }

    /**
     * Shows one bold row per failed item, titled by product name and tagged with its item id.
     * Tapping a row marks only the item with that id as selected in Config.failedUploadedImages,
     * clears the flag on every other item, and closes the dialog. The title is formatted with the
     * number of failed items.
     */
    private void showFiledListPopUp(ArrayList<OrderItem> failedList) {

        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_text);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        IconTextView icon = (IconTextView) dialog.findViewById(R.id.icon);
        LinearLayout image_types = (LinearLayout) dialog.findViewById(R.id.image_types);
        image_types.setVisibility(View.VISIBLE);
        for (int i = 0; i < failedList.size(); i++) {
            final CustomTextViewBold txt = new CustomTextViewBold(getContext());
            txt.setText("" + failedList.get(i).getProductName());
            txt.setPadding(0, 10, 0, 10);
            // The tag holds the item id; the click handler compares it as text with each item's
            // id, ignoring case.
            txt.setTag(failedList.get(i).getItemId());
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Walks the Config list rather than the parameter; both name the same list
                    // because onCreateView stores it in Config before calling here.
                    for (int j = 0; j < Config.failedUploadedImages.size(); j++) {
                        if (String.valueOf(Config.failedUploadedImages.get(j).getItemId()).equalsIgnoreCase(txt.getTag().toString())) {
                            Config.failedUploadedImages.get(j).setSelected(true);
                        } else {
                            Config.failedUploadedImages.get(j).setSelected(false);
                        }
                    }

                    dialog.dismiss();

                }
            });
            image_types.addView(txt);
        }

        icon.setVisibility(View.GONE);
        // The count label is hidden because the title dialog shows failed items instead.
        title.setText(String.format(getString(R.string.fail_list), failedList.size()));

        dialog.show();
    }

    /**
     * Registers for count events only when not yet registered, because a second register call
     * would throw. It then refreshes the count label from the shared selection, since events sent
     * while stopped were missed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // An empty selection hides the label; otherwise the label shows the current count with a
        // fixed suffix.
        if (Config.photoModels != null) {
            if (Config.photoModels.size() == 0) {
                number.setVisibility(View.GONE);
            } else {
                number.setText(String.valueOf(Config.photoModels.size()) + " عکس ");
            }
        }

        // In simple and draft modes the gallery list is emptied on every resume. CheckList only
        // appends to it, so paths from an earlier Next press would otherwise be counted again.
        if ("".equalsIgnoreCase(fromPackage) || "draft".equalsIgnoreCase(fromPackage)) {
            if (galleryList != null && galleryList.size() > 0) {
                galleryList = null;
                galleryList = new ArrayList<>();
            }
        }
    }

    /**
     * Entry point of the Next button. It zeroes both download counters, then sorts the selection
     * into Instagram models and gallery paths. With any Instagram item the download dialog takes
     * over; otherwise the selection's paths are copied at once, routed by fromPackage. An empty
     * selection only shows a snackbar.
     */
    private void CheckList(List<PhotoModel> photoModels) {

        // Counters restart for each press, so the comparison at the end of the downloads reflects
        // only this batch.
        instagramDownLoadCount = 0;
        instaPathsCount = 0;

        // An empty selection never starts a copy or a download.
        if (photoModels.size() > 0) {

            List<InstagramUrlModel> instagramPaths = new ArrayList<>();

            // Items whose type is neither "instagram" nor "gallery" are left out of both lists.
            for (int i = 0; i < photoModels.size(); i++) {
                if (photoModels.get(i).getType().equalsIgnoreCase("instagram")) {
                    instagramPaths.add(photoModels.get(i).getInstagramUrlModels());
                } else if (photoModels.get(i).getType().equalsIgnoreCase("gallery")) {
                    galleryList.add(photoModels.get(i).getPath());
                }
            }

            // With Instagram items present the gallery copy is deferred: SaveImages starts it
            // after the last download, using galleryList.
            if (instagramPaths.size() > 0) {
                showInstaDownloadDialog(instagramPaths);
            } else {
                // The models list stays empty on this route, because no Instagram item was
                // selected.
                ArrayList<String> listofImages = new ArrayList<>();
                ArrayList<InstagramUrlModel> models = new ArrayList<>();
                for (int i = 0; i < Config.photoModels.size(); i++) {
                    Log.d(TAG, "onPostExecute: listofImages" + Config.photoModels.get(i).getPath());
                    // Each item gives either its own path or, when that is empty, its Instagram
                    // model's path; an item with neither is skipped.
                    if (!TextUtils.isEmpty(Config.photoModels.get(i).getPath())) {
                        listofImages.add(Config.photoModels.get(i).getPath());
                    } else if (!TextUtils.isEmpty(Config.photoModels.get(i).getInstagramUrlModels().getPath())) {
                        listofImages.add(Config.photoModels.get(i).getInstagramUrlModels().getPath());
                    }
                }
                // Each mode string maps to the same string passed as from to the copy. Any other
                // fromPackage value, such as "draft", starts no copy here.
                if ("".equalsIgnoreCase(fromPackage)) {
                    copySelectedImageToAnotherFolder(galleryList, listofImages, models, "simple");
                } else if ("package".equalsIgnoreCase(fromPackage)) {
                    copySelectedImageToAnotherFolder(galleryList, listofImages, models, "package");
                } else if ("failed".equalsIgnoreCase(fromPackage)) {
                    copySelectedImageToAnotherFolder(galleryList, listofImages, models, "failed");

                } else if ("multiPackage".equalsIgnoreCase(fromPackage)) {
                    copySelectedImageToAnotherFolder(galleryList, listofImages, models, "multiPackage");
                }
            }

        } else {
            // An empty selection only shows a prompt asking the user to pick pictures.
            Utils.showSnackBar(rootView, getContext(), getString(R.string.select_pic));
        }
    }

    /**
     * Builds a full-width, non-cancelable dialog with one row per Instagram item, in list order,
     * then starts downloading at position 0 with high resolution preferred. The row index must
     * match the list position, because downLoadImages finds each row with getChildAt(position).
     */
    private void showInstaDownloadDialog(List<InstagramUrlModel> instagramPaths) {

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<SelectProduct>>() {
        }.getType();

        // Saved draft items are read from preferences as JSON. When the stored value is empty,
        // Gson returns null and downLoadImages treats that as no draft.
        final ArrayList<SelectProduct> draft = gson.fromJson(SharePrefUtility.getConfig("draftList", ""), type);

        // The dialog is kept in a field because SaveImages, on the last position, must dismiss it
        // or wire its buttons.
        dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.insta_download_layout);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Copying the window's current attributes before widening keeps its other settings and
        // changes only the width and height.
        params.copyFrom(window.getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        // Not cancelable, so the user cannot leave mid-download; only the cancel and continue
        // labels close it later.
        dialog.setCancelable(false);

        linearLayout_download = (LinearLayout) dialog.findViewById(R.id.download_linear);
        cancle = (TextView) dialog.findViewById(R.id.cancle);
        continue_select = (TextView) dialog.findViewById(R.id.continue_select);
        warning = (TextView) dialog.findViewById(R.id.warning);

        // Total used by the final comparison in SaveImages and by the failure warning text.
        instaPathsCount = instagramPaths.size();

        for (int i = 0; i < instagramPaths.size(); i++) {

            LinearLayout child = (LinearLayout) getActivity().getLayoutInflater()
                    .inflate(R.layout.instagram_download_layout_row, null);
            IconTextView img_done = (IconTextView) child.findViewById(R.id.img_done);
            IconTextView img_fail = (IconTextView) child.findViewById(R.id.img_fail);
            ImageView thumbnail = (ImageView) child.findViewById(R.id.thumbnail);
            ProgressBar progressbar = (ProgressBar) child.findViewById(R.id.progressbar);

            // A thumbnail is shown only when the model has one; otherwise the row keeps an empty
            // image beside its progress bar.
            if (instagramPaths.get(i) != null && !TextUtils.isEmpty(instagramPaths.get(i).getThumbnail()))
                Picasso.with(getContext()).load(instagramPaths.get(i).getThumbnail()).fit().centerInside().into(thumbnail);

            linearLayout_download.addView(child);

        }

        // show() can throw if the host window is no longer valid; the error is printed and the
        // downloads still start.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        downLoadImages(instagramPaths, 0, false, draft);
    }

    /**
     * Handles one position and leaves the next to a callback or to SaveImages. The chain is
     * sequential: a draft hit moves on directly, a successful download moves on from
     * SaveImages.onPostExecute, and a failure moves on from the failure handler. isStandard false
     * tries the high-resolution URL first and falls back to the standard one.
     */
    private void downLoadImages(final List<InstagramUrlModel> instagramPaths, final int position, final boolean isStandard, final ArrayList<SelectProduct> draft) {
        // The row at this index is the one inflated for the same position in
        // showInstaDownloadDialog.
        LinearLayout child = (LinearLayout) linearLayout_download.getChildAt(position);
        final IconTextView img_done = (IconTextView) child.findViewById(R.id.img_done);
        final IconTextView img_fail = (IconTextView) child.findViewById(R.id.img_fail);
        ImageView thumbnail = (ImageView) child.findViewById(R.id.thumbnail);
        final ProgressBar progressbar = (ProgressBar) child.findViewById(R.id.progressbar);

        /*
         * Pictures whose thumbnail is already in the draft are not downloaded again,
         * they are marked as done instead
         * */
        boolean isInDraft = false;
        // A match is a case-insensitive equality of thumbnails. When matched and the model's path
        // ends with "null", the draft's image URL becomes the path; SaveImages builds such paths
        // when it had no bitmap.
        if (draft != null && draft.size() > 0) {
            for (int i = 0; i < draft.size(); i++) {
                if (draft.get(i).getInstagramUrlModel() != null
                        && !TextUtils.isEmpty(draft.get(i).getInstagramUrlModel().getThumbnail())
                        && position <= instagramPaths.size()) {
                    if (instagramPaths.get(position) != null
                            && instagramPaths.get(position).getThumbnail() != null
                            && !TextUtils.isEmpty(instagramPaths.get(position).getThumbnail())) {
                        if (instagramPaths.get(position).getThumbnail().equalsIgnoreCase(draft.get(i).getInstagramUrlModel().getThumbnail())) {
                            isInDraft = true;
                            if (!TextUtils.isEmpty(instagramPaths.get(position).getPath()) && instagramPaths.get(position).getPath().endsWith("null")) {
                                instagramPaths.get(position).setPath(draft.get(i).getImageUrl());
                            }
                        }
                    }
                }
            }
        }

        // A draft hit counts as downloaded without any network call. On the last position
        // SaveImages runs with a null bitmap only to do the final routing; otherwise the next
        // position is handled at once. With three items and position 1 in the draft, the count
        // rises and position 2 starts in the same call.
        if (isInDraft) {
            img_done.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.GONE);
            img_fail.setVisibility(View.GONE);
            instagramDownLoadCount++;
            if (position == instagramPaths.size() - 1) {
                String url = instagramPaths.get(position).getStandardResolution();
                saveImages = new SaveImages(null, position, instagramPaths, url, draft);
                saveImages.execute();
            } else {
                // Direct recursion: a long run of draft hits nests one call per item.
                downLoadImages(instagramPaths, position + 1, false, draft);
            }
        } else {
            progressbar.setVisibility(View.VISIBLE);

            // A new client per position, with 60-second connect and write timeouts and a
            // 180-second read timeout for large images.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(60, TimeUnit.SECONDS);
            builder.writeTimeout(60, TimeUnit.SECONDS);
            builder.readTimeout(60 * 3, TimeUnit.SECONDS);
            OkHttpClient client = builder.build();
            // Stays null when no usable URL exists. Then no request is sent, and nothing in this
            // method moves on to the next position.
            HttpUrl.Builder igUrlBuilder = null;
            // The standard-only path is taken on the 502 retry.
            if (isStandard) {


                if (instagramPaths.get(position) != null && !TextUtils.isEmpty(instagramPaths.get(position).getStandardResolution()))
                    igUrlBuilder = HttpUrl.parse(instagramPaths.get(position).getStandardResolution()).newBuilder();

            } else {

                // High resolution wins when present; the standard URL is used only when the high
                // one is empty.
                if (instagramPaths.get(position) != null && !TextUtils.isEmpty(instagramPaths.get(position).getHighResolution())) {

                    igUrlBuilder = HttpUrl.parse(instagramPaths.get(position).getHighResolution()).newBuilder();

                } else if (instagramPaths.get(position) != null && !TextUtils.isEmpty(instagramPaths.get(position).getStandardResolution())) {
                    igUrlBuilder = HttpUrl.parse(instagramPaths.get(position).getStandardResolution()).newBuilder();
                }
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });

            if (igUrlBuilder != null) {

                Request request = new Request.Builder()
                        .url(igUrlBuilder.build().toString())
                        .build();

                // OkHttp runs both callbacks on a background thread, which is why every view
                // change below is posted with runOnUiThread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "onFailure: " + e.getMessage());

                        // Once the fragment is detached nothing is updated, and the chain stops at
                        // this position.
                        if (isAdded()) {

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.showSnackBar(rootView, getContext(), getString(R.string.unsucess_download_instagram));
                                    img_fail.setVisibility(View.VISIBLE);
                                    progressbar.setVisibility(View.GONE);

                                    // On the last position the warning shows how many items did
                                    // not arrive, and SaveImages runs with a null bitmap only to
                                    // route the batch.
                                    if (position == instagramPaths.size() - 1) {
                                        // The shown number is instaPathsCount minus successes so
                                        // far; with 3 items and 2 successes it shows 1.
                                        warning.setText(String.format(getString(R.string.warning_insta_download), (instaPathsCount - instagramDownLoadCount)));
                                        cancle.setVisibility(View.VISIBLE);
                                        continue_select.setVisibility(View.VISIBLE);
                                        String url = instagramPaths.get(position).getStandardResolution();
                                        saveImages = new SaveImages(null, position, instagramPaths, url, draft);
                                        saveImages.execute();
                                    } else {
                                        // A failed item does not stop the batch; the next position
                                        // starts again with high resolution preferred.
                                        downLoadImages(instagramPaths, position + 1, false, draft);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) throws IOException {
                        if (isAdded()) {
                            if (response.isSuccessful()) {

                                try {
                                    // A body that is not an image decodes to null; SaveImages then
                                    // writes no file and does not count the item.
                                    Bitmap input = BitmapFactory.decodeStream(response.body().byteStream());
                                    String url = instagramPaths.get(position).getStandardResolution();
                                    // Called on the OkHttp thread; the bitmap, position and list
                                    // travel into SaveImages.
                                    copyBitmapToFolder(input, position, instagramPaths, url, draft);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            img_done.setVisibility(View.VISIBLE);
                                            progressbar.setVisibility(View.GONE);
                                        }
                                    });
                                } catch (Exception e) {
                                    // Any error while decoding or saving is logged, and the row
                                    // keeps its progress bar.
                                    Log.e(TAG, e.getMessage());
                                    e.printStackTrace();
                                }
                            } else {
                                // Non-success codes are handled on the main thread; only a 502 on
                                // the first attempt is retried.
                                Log.d(TAG, "onResponse: error== " + response.code() + "  " + response.message());
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A 502 retries the same position once, with the standard
                                        // resolution; it does not skip ahead.
                                        if (response.code() == 502 && !isStandard) {
                                            // retry the same picture with the standard resolution
                                            downLoadImages(instagramPaths, position, true, draft);
                                        } else {
                                            // The snackbar shows a 1-based position. The last
                                            // position ends in a SaveImages run, as on a failure.
                                            Utils.showSnackBar(rootView, getContext(),
                                                    String.format(getString(R.string.download_unsuccessfully_position), position + 1));
                                            img_fail.setVisibility(View.VISIBLE);
                                            progressbar.setVisibility(View.GONE);
                                            // Not the last item: continue with the next position
                                            // using the high resolution first.
                                            if (position != instagramPaths.size() - 1) {
                                                downLoadImages(instagramPaths, position + 1, false, draft);
                                            } else {
                                                String url = instagramPaths.get(position).getStandardResolution();
                                                saveImages = new SaveImages(null, position, instagramPaths, url, draft);
                                                saveImages.execute();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Wraps one downloaded bitmap in SaveImages and starts it. The field keeps only the latest
     * task, so onDestroyView cancels that one alone.
     */
    private void copyBitmapToFolder(Bitmap bitmap, int position,
                                    List<InstagramUrlModel> instagramPaths, String standardResolution, ArrayList<SelectProduct> draft) {
        saveImages = new SaveImages(bitmap, position, instagramPaths, standardResolution, draft);
        saveImages.execute();

    }

    /**
     * Finishes one Instagram position. The background step writes the bitmap, if any, as a JPEG
     * and, in simple mode, loads the saved product list. The main-thread step points every
     * matching model at the file, then either downloads the next position or, on the last, routes
     * the whole batch by fromPackage.
     */
    @SuppressLint("StaticFieldLeak")
    class SaveImages extends AsyncTask<Void, Void, Void> {

        Bitmap bitmap;
        int position;
        List<InstagramUrlModel> paths;
        String fileName;
        String standardResolution;
        ArrayList<ProductParent> productList = new ArrayList<>();
        ArrayList<SelectProduct> draft = new ArrayList<>();

        public SaveImages(Bitmap bitmap, int position, List<InstagramUrlModel> paths, String standardResolution, ArrayList<SelectProduct> draft) {
            this.bitmap = bitmap;
            this.position = position;
            this.paths = paths;
            this.standardResolution = standardResolution;
            this.draft = draft;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A cancelled task writes nothing and leaves productList at its initial empty list.
            if (!isCancelled()) {
                // A null bitmap means the item came from the draft or failed; no file is written
                // and fileName stays null.
                if (bitmap != null) {
                    File path = new File(Utils.getPicturesDirectory());
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    // The name is a fixed prefix plus a random number from 0 to 9999. The prefix
                    // is how RenderSimple and copySelectedImageToAnotherFolder recognise
                    // downloaded pictures, and an older file of the same name is replaced.
                    fileName = "Image-instagram-picchap" + new Random().nextInt(10000) + ".jpg";
                    File file = new File(path, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        // Written as JPEG at quality 90, whatever format the download had.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // Only the simple route checks the product list; in preferences an empty value
                // makes Gson return null and leads to the no-product snackbar.
                if ("".equalsIgnoreCase(fromPackage)) {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<ProductParent>>() {
                    }.getType();
                    productList = gson.fromJson(SharePrefUtility.getConfig("product_list", ""), type);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A cancelled task, or a fragment no longer attached, skips all routing, and the chain
            // stops here.
            if (!isCancelled()) {
                if (isAdded()) {
                    try {
                        // Every Instagram model whose standard URL equals this task's URL,
                        // ignoring case, gets the new path, and the path is recorded in
                        // destinationPaths.
                        if (Config.photoModels.size() > 0) {
                            for (int i = 0; i < Config.photoModels.size(); i++) {
                                if (Config.photoModels.get(i).getType().equalsIgnoreCase("instagram")) {
                                    if (Config.photoModels.get(i).getInstagramUrlModels().getStandardResolution().equalsIgnoreCase(standardResolution)) {
                                        // The directory and fileName are joined directly. With a
                                        // null bitmap fileName is null, so the path ends in
                                        // "null", the form the draft check and the package render
                                        // tasks test for.
                                        Config.photoModels.get(i).getInstagramUrlModels().setPath(Utils.getPicturesDirectory() + fileName);
                                        Config.photoModels.get(i).getInstagramUrlModels().setDestinationPath(Utils.getPicturesDirectory() + fileName);
                                        destinationPaths.add((Utils.getPicturesDirectory() + fileName));
                                    }
                                }
                            }
                        }

                        // Only a real bitmap counts as a success here; draft hits were already
                        // counted in downLoadImages.
                        if (bitmap != null) {
                            instagramDownLoadCount = instagramDownLoadCount + 1;
                        }

                        // Routing happens once, after the last position; earlier positions fall
                        // through to the next download.
                        if (position == paths.size() - 1) {

                            // Builds the source list for the render step. A model path that still
                            // starts with Config.INSTAGRAM_CDN is a remote address, so the model's
                            // local path is used in its place.
                            ArrayList<String> listofImages = new ArrayList<>();
                            for (int i = 0; i < Config.photoModels.size(); i++) {
                                Log.d(TAG, "onPostExecute: listofImages" + Config.photoModels.get(i).getPath());
                                if (!TextUtils.isEmpty(Config.photoModels.get(i).getPath())) {
                                    if (!(Config.photoModels.get(i).getPath().startsWith(Config.INSTAGRAM_CDN))) {
                                        listofImages.add(Config.photoModels.get(i).getPath());
                                    } else {
                                        listofImages.add(Config.photoModels.get(i).getInstagramUrlModels().getPath());
                                    }
                                } else if (!TextUtils.isEmpty(Config.photoModels.get(i).getInstagramUrlModels().getPath())) {
                                    listofImages.add(Config.photoModels.get(i).getInstagramUrlModels().getPath());
                                }
                            }

                            // Collects Instagram models that now have a local path, so
                            // RenderSimple can attach their thumbnail and URLs to products.
                            final ArrayList<InstagramUrlModel> models = new ArrayList<>();

                            // The simple route needs a loaded product list; without one the dialog
                            // closes and a snackbar explains.
                            if ("".equalsIgnoreCase(fromPackage)) {

                                if (productList != null && productList.size() > 0) {
                                    for (int i = 0; i < Config.photoModels.size(); i++) {
                                        if (Config.photoModels.get(i).getType().equalsIgnoreCase("instagram")) {
                                            if (!TextUtils.isEmpty(Config.photoModels.get(i).getInstagramUrlModels().getPath())) {
                                                models.add(Config.photoModels.get(i).getInstagramUrlModels());
                                            }
                                        }
                                    }
                                    // Four cases cross gallery picks with download success. All
                                    // downloaded and no gallery picks render at once; gallery
                                    // picks go through the copy first. When some failed, the
                                    // warning counts them, cancel only closes, and continue
                                    // proceeds with what arrived.
                                    if (galleryList.size() == 0 && instagramDownLoadCount == instaPathsCount) {

                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        renderSimple = new RenderSimple(userSelectedPics, destinationPaths, models);
                                        renderSimple.execute();

                                    } else if (galleryList.size() == 0 && instagramDownLoadCount < instaPathsCount) {

                                        // Example: 3 items with 2 successes shows 1 failed item;
                                        // the user decides whether to go on.
                                        warning.setVisibility(View.VISIBLE);
                                        warning.setText(String.format(getString(R.string.warning_insta_download), (instaPathsCount - instagramDownLoadCount)));
                                        cancle.setVisibility(View.VISIBLE);
                                        continue_select.setVisibility(View.VISIBLE);

                                        // Cancel only closes the dialog; the selection and files
                                        // stay as they are.
                                        cancle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (dialog != null && dialog.isShowing()) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        });

                                        // Continue renders with the files that did arrive.
                                        continue_select.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (dialog != null && dialog.isShowing()) {
                                                    dialog.dismiss();
                                                }
                                                renderSimple = new RenderSimple(userSelectedPics, destinationPaths, models);
                                                renderSimple.execute();
                                            }
                                        });
                                    } else if (galleryList.size() != 0 && instagramDownLoadCount == instaPathsCount) {
                                        // Gallery picks still need copying; their results join the
                                        // Instagram files in destinationPaths, which
                                        // copySelectedImageToAnotherFolder keeps because they
                                        // carry the download prefix.
                                        if (dialog != null && dialog.isShowing()) {
                                            dialog.dismiss();
                                        }
                                        // The simple mode is passed explicitly, because this
                                        // branch runs only when fromPackage is empty.
                                        copySelectedImageToAnotherFolder(galleryList, listofImages, models, "simple");
                                    } else if (galleryList.size() != 0 && instagramDownLoadCount < instaPathsCount) {

                                        // Same warning as the gallery-free case, but continue
                                        // leads to the gallery copy instead of a render.
                                        warning.setVisibility(View.VISIBLE);
                                        warning.setText(String.format(getString(R.string.warning_insta_download), (instaPathsCount - instagramDownLoadCount)));
                                        cancle.setVisibility(View.VISIBLE);
                                        continue_select.setVisibility(View.VISIBLE);

                                        cancle.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (dialog != null && dialog.isShowing()) {
                                                    dialog.dismiss();
                                                }
                                            }
                                        });

                                        continue_select.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (dialog != null && dialog.isShowing()) {
                                                    dialog.dismiss();
                                                }
                                                copySelectedImageToAnotherFolder(galleryList, listofImages, models, "simple");
                                            }
                                        });
                                    }
                                } else {
                                    // Without a product list the batch goes no further; only a
                                    // snackbar is shown.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    Utils.showSnackBar(rootView, getContext(), getString(R.string.no_avaiable_product_list));
                                }

                            } else if ("package".equalsIgnoreCase(fromPackage) || "failed".equalsIgnoreCase(fromPackage) || "multiPackage".equalsIgnoreCase(fromPackage)) {

                                // Package modes share the four-way choice but need no product
                                // list; each mode then picks its own render task.
                                if (galleryList.size() == 0 && instagramDownLoadCount == instaPathsCount) {

                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    // The package render tasks receive the full source list built
                                    // above, not userSelectedPics.
                                    if ("package".equalsIgnoreCase(fromPackage)) {
                                        renderPackagesPics = new RenderPackagesPics(listofImages, destinationPaths);
                                        renderPackagesPics.execute();
                                    } else if ("failed".equalsIgnoreCase(fromPackage)) {
                                        // The failed route pairs the source list with the failed
                                        // items from the arguments.
                                        renderFailedPics = new RenderFailedPics(listofImages, failedList);
                                        renderFailedPics.execute();
                                    } else if ("multiPackage".equalsIgnoreCase(fromPackage)) {
                                        renderMultiPackagesPics = new RenderMultiPackagesPics(listofImages, destinationPaths);
                                        renderMultiPackagesPics.execute();
                                    }

                                } else if (galleryList.size() == 0 && instagramDownLoadCount < instaPathsCount) {

                                    // Same partial-failure warning; continue dispatches by mode.
                                    warning.setVisibility(View.VISIBLE);
                                    warning.setText(String.format(getString(R.string.warning_insta_download), (instaPathsCount - instagramDownLoadCount)));
                                    cancle.setVisibility(View.VISIBLE);
                                    continue_select.setVisibility(View.VISIBLE);

                                    cancle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });

                                    // Continue falls back to the failed render for any package
                                    // mode other than package and multiPackage.
                                    continue_select.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }

                                            // fromPackage is read when the user taps, not when the
                                            // listener was set.
                                            if ("package".equalsIgnoreCase(fromPackage)) {
                                                renderPackagesPics = new RenderPackagesPics(listofImages, destinationPaths);
                                                renderPackagesPics.execute();
                                            } else if ("multiPackage".equalsIgnoreCase(fromPackage)) {
                                                renderMultiPackagesPics = new RenderMultiPackagesPics(listofImages, destinationPaths);
                                                renderMultiPackagesPics.execute();
                                            } else {
                                                renderFailedPics = new RenderFailedPics(listofImages, failedList);
                                                renderFailedPics.execute();
                                            }
                                        }
                                    });


                                } else if (galleryList.size() != 0 && instagramDownLoadCount == instaPathsCount) {
                                    // With gallery picks pending, the copy runs and the mode
                                    // string tells CopyPicture which render follows.
                                    if (dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    // Maps the current mode to the copy's mode; anything but
                                    // package and multiPackage is sent as "failed".
                                    if ("package".equalsIgnoreCase(fromPackage)) {
                                        copySelectedImageToAnotherFolder(galleryList, listofImages, models, "package");
                                    } else if ("multiPackage".equalsIgnoreCase(fromPackage)) {
                                        copySelectedImageToAnotherFolder(galleryList, listofImages, models, "multiPackage");
                                    } else {
                                        copySelectedImageToAnotherFolder(galleryList, listofImages, models, "failed");
                                    }

                                } else if (galleryList.size() != 0 && instagramDownLoadCount < instaPathsCount) {

                                    // Partial failure with gallery picks: continue starts the copy
                                    // for the current mode.
                                    warning.setVisibility(View.VISIBLE);
                                    warning.setText(String.format(getString(R.string.warning_insta_download), (instaPathsCount - instagramDownLoadCount)));
                                    cancle.setVisibility(View.VISIBLE);
                                    continue_select.setVisibility(View.VISIBLE);

                                    cancle.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                        }
                                    });

                                    // The copy runs only after the user confirms going on without
                                    // the missing items.
                                    continue_select.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (dialog != null && dialog.isShowing()) {
                                                dialog.dismiss();
                                            }
                                            if ("package".equalsIgnoreCase(fromPackage)) {
                                                copySelectedImageToAnotherFolder(galleryList, listofImages, models, "package");
                                            } else if ("multiPackage".equalsIgnoreCase(fromPackage)) {
                                                copySelectedImageToAnotherFolder(galleryList, listofImages, models, "multiPackage");
                                            } else {
                                                copySelectedImageToAnotherFolder(galleryList, listofImages, models, "failed");
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Not the last position: the chain goes on with the next item, high
                            // resolution preferred.
                            downLoadImages(paths, position + 1, false, draft);
                        }
                    } catch (Exception e) {
                        // Any error during routing is printed, and the batch stops without further
                        // routing.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only logs; nothing is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory: called");

    }

    /**
     * Copies each gallery path into the pictures directory, then routes by mode. Each copy goes
     * through doCopy, which records the destination and may shrink large files, so
     * destinationPaths grows by one entry per source.
     */
    @SuppressLint("StaticFieldLeak")
    class CopyPicture extends AsyncTask<Void, Void, Void> {
        List<String> albumPath;
        String from;
        ArrayList<InstagramUrlModel> models;

        public CopyPicture(List<String> albumPath, ArrayList<InstagramUrlModel> models, String from) {
            this.albumPath = albumPath;
            this.models = models;
            this.from = from;
        }

        /**
         * Runs the copies off the main thread; a cancelled task copies nothing.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (!isCancelled()) {
                for (int i = 0; i < albumPath.size(); i++) {


                    // For /sdcard/DCIM/a.jpg the destination is the pictures directory plus
                    // "a.jpg", then passed through Utils.toDecimal.
                    String sourceImagePath = albumPath.get(i);
                    String destinationImagePath = Utils.getPicturesDirectory()
                            + albumPath.get(i).substring(albumPath.get(i).lastIndexOf("/") + 1, albumPath.get(i).length());

                    destinationImagePath = Utils.toDecimal(destinationImagePath);
                    final File destination = new File(destinationImagePath);
                    Log.d(TAG, "doInBackground: >>>>> " + destination);
                    // A new name is copied directly.
                    if (!destination.exists()) {
                        doCopy(sourceImagePath, destination, destinationImagePath, true);
                    } else {
                        // An existing file of the same name is compared by byte length to decide
                        // whether it already holds the same picture.
                        File source = new File(sourceImagePath);
                        double sourceLength = source.length();
                        double destinationLength = destination.length();

                        // Different lengths mean another picture holds the name, so the copy gets
                        // a "copy" prefix and a random number from 0 to 9999, such as
                        // "copy4821a.jpg".
                        if (sourceLength != destinationLength) {

                            Random rand = new Random();
                            int n = rand.nextInt(10000);
                            // doCopy rebuilds its destination File from this path, so the File
                            // passed next only affects its first log line.
                            destinationImagePath = Utils.getPicturesDirectory() + "copy" + n + albumPath.get(i).substring(albumPath.get(i).lastIndexOf("/") + 1, albumPath.get(i).length());
                            doCopy(sourceImagePath, source, destinationImagePath, true);
                        } else {
                            // Package modes always get a fresh numbered copy, so one picture used
                            // twice gets two separate files.
                            if ("multiPackage".equalsIgnoreCase(from) || "package".equalsIgnoreCase(from)) {

                                Random rand = new Random();
                                int n = rand.nextInt(10000);
                                destinationImagePath = Utils.getPicturesDirectory() + "copy" + n + albumPath.get(i).substring(albumPath.get(i).lastIndexOf("/") + 1, albumPath.get(i).length());
                                // The random name is passed through Utils.toDecimal inside doCopy.
                                doCopy(sourceImagePath, source, destinationImagePath, true);
                            } else
                                doCopy(sourceImagePath, source, destinationImagePath, false);
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Closes the copy progress dialog, then hands userSelectedPics and destinationPaths to the
         * render task for the mode. The simple route checks problems and the presence of any
         * pictures first.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {

                if (isAdded()) {

                    // The dialog opened in copySelectedImageToAnotherFolder is closed before any
                    // render starts.
                    if (mProgressDialog != null && mProgressDialog.isShowing())
                        mProgressDialog.dismiss();


                    // Package and failed are decided by this task's from; multiPackage is tested
                    // against fromPackage.
                    if ("package".equalsIgnoreCase(from)) {
                        renderPackagesPics = new RenderPackagesPics(userSelectedPics, destinationPaths);
                        renderPackagesPics.execute();
                    } else if ("failed".equalsIgnoreCase(from)) {
                        renderFailedPics = new RenderFailedPics(userSelectedPics, failedList);
                        renderFailedPics.execute();
                    } else if ("multiPackage".equalsIgnoreCase(fromPackage)) {
                        renderMultiPackagesPics = new RenderMultiPackagesPics(userSelectedPics, destinationPaths);
                        renderMultiPackagesPics.execute();
                    } else {
                        // With pictures present, recorded problems go to the confirm dialog first;
                        // otherwise rendering starts at once.
                        if (userSelectedPics != null && userSelectedPics.size() > 0) {
                            if (problems.size() > 0) {
                                showConfirm(problems, userSelectedPics, models, "simple", null, null);
                            } else {

                                renderSimple = new RenderSimple(userSelectedPics, destinationPaths, models);
                                renderSimple.execute();
                            }
                        } else {
                            // No pictures: the confirm dialog opens, but its OK only closes
                            // because the list is empty, and the snackbar asks the user to choose
                            // again.
                            showConfirm(problems, userSelectedPics, models, "simple", null, null);
                            Utils.showSnackBar(rootView, getContext(), "عکسی موجود نیست. لطفا عکس ها رو مجدد انتخاب کنید.");
                            // The selection is cleared so that the next attempt starts from
                            // scratch.
                            Config.photoModels = null;
                            Config.photoModels = new ArrayList<>();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shrinks files above 6 MB (6 × 1024 × 1024 bytes) in place; smaller files are left alone. An
     * 8,388,608-byte file is 8.0 MB, so it is logged to analytics, decoded in full, scaled to 70%
     * per side (4000x3000 becomes 2800x2100, about half the pixels) and rewritten as JPEG at
     * quality 90. path is used only in the log line.
     */
    private void resizeBitmap(File destination, String path) {

        Log.d(TAG, "resizeBitmap() called with: destination = [" + destination
                + "], path = [" + path + "] destinationLength :  " + destination.length()
                + " path : " + path.equalsIgnoreCase(destination.getPath()));

        BitmapFactory.Options options = new BitmapFactory.Options();
        long destinationLength = destination.length();
        // Bytes divided by 1024 squared gives megabytes as a double, so 6.0 compares exactly with
        // the threshold.
        double sizeInMb = (destinationLength / (Math.pow(1024, 2)));
        if (sizeInMb > 6.0) {
            // Analytics calls are wrapped on their own, so a reporting failure never blocks the
            // resize.
            try {
                Answers.getInstance().logCustom(new CustomEvent("file size more than 6 " + Utils.getDeviceName())
                        .putCustomAttribute("file size", (destinationLength / (Math.pow(1024, 2))))
                        .putCustomAttribute("destination", destination.getAbsolutePath()));
                FirebaseCrash.log("file size more than 6 " + Utils.getDeviceName());
                FirebaseCrash.log("destination " + destination.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A decode failure that raises an Exception, such as a null bitmap reaching getWidth,
            // shows a low-storage snackbar and leaves the file as it was.
            try {
                // Default options decode the whole image at full size, which needs enough memory
                // for the large file.
                Bitmap in = BitmapFactory.decodeFile(destination.getPath(), options);
                int originalWidth = in.getWidth();
                int originalHeight = in.getHeight();

                // Truncating casts: 4001 * 0.7 = 2800.7 becomes 2800.
                int newWidth = (int) (originalWidth * 0.7);
                int newHeight = (int) (originalHeight * 0.7);

                Bitmap out = scaleBitmap(in, newWidth, newHeight);
                Log.d(TAG, "resizeBitmap: >>>> out : " + out + " density :  " + out.getDensity() + " with : " + out.getWidth() + " height : " + out.getHeight());
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(destination);
                    out.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                    fOut.flush();
                    fOut.close();
                    // Both bitmaps are recycled only after a successful write; if writing throws,
                    // they are left for garbage collection.
                    in.recycle();
                    out.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Utils.showSnackBar(rootView,
                        getContext(),
                        "حافظه دستگاه شما کافی نیست" + "، " + "لطفاً حافظه را خالی کنید و ادامه دهید");
                e.printStackTrace();
            }

        }
    }


    /**
     * Copies one file, records its destination and checks its size. The copy runs only when
     * isForce is true and the source exists. The path is still appended to destinationPaths and
     * passed to resizeBitmap in every case, so an existing same-length file is reused as is.
     */
    private void doCopy(String sourceImagePath, File destination, String destinationImagePath, boolean isForce) {
        Log.d(TAG, "doInBackground: >>>> file.exists : " + destination.exists());
        Log.d(TAG, "copySelectedImageToAnotherFolder: sourceImagePath : " + sourceImagePath);
        // The destination path is passed through Utils.toDecimal again here, so callers may pass
        // it in either form.
        destinationImagePath = Utils.toDecimal(destinationImagePath);
        Log.d(TAG, "copySelectedImageToAnotherFolder: destinationImagePath : " + destinationImagePath);
        final File source = new File("", sourceImagePath);
        destination = new File("", destinationImagePath);

        // isForce false is the same-name, same-length case from CopyPicture, where the existing
        // file is kept.
        if (isForce && source.exists()) {

            Log.d(TAG, "doInBackground: > source.exists : " + source.exists());

            FileChannel src = null;
            try {
                // Opening the source stream can throw; that is printed and the later steps still
                // run.
                src = new FileInputStream(source).getChannel();

                FileChannel dst = null;
                try {
                    dst = new FileOutputStream(destination).getChannel();
                    // Transfers the whole source from position 0; the channels are closed only
                    // when this succeeds.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "copySelectedImageToAnotherFolder: destination: " + destination.length());

        // Added even when nothing was copied, so render tasks can still find an existing copy by
        // name.
        destinationPaths.add(destinationImagePath);
        // Runs on CopyPicture's background thread, so the large decode and write stay off the main
        // thread.
        resizeBitmap(destination, sourceImagePath);
    }


    /**
     * Turns local files into SelectProduct entries in Config.selectProducts, then opens
     * SelectOrderActivity. With an empty product list it makes one entry per destination file.
     * With a filled list it adds only sources whose original URL is not already present. Each
     * entry gets a single placeholder order line with zero price and ids.
     */
    class RenderSimple extends AsyncTask<Void, Void, Void> {

        ArrayList<String> listofImages;
        ArrayList<String> destinationPaths;
        ArrayList<InstagramUrlModel> models;

        public RenderSimple(ArrayList<String> listofImages, ArrayList<String> destinationPaths, ArrayList<InstagramUrlModel> models) {
            this.listofImages = listofImages;
            this.destinationPaths = destinationPaths;
            this.models = models;
        }

        /**
         * Does nothing when cancelled, detached or when Config.selectProducts is null.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (!isCancelled()) {
                if (isAdded()) {

                    // First batch: entries are built from the copied files themselves.
                    if (Config.selectProducts != null && Config.selectProducts.size() == 0) {
                        if (destinationPaths != null && destinationPaths.size() > 0) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // With bounds-only decoding off, each file is fully decoded just to
                            // read outWidth and outHeight; the bitmap is discarded.
                            options.inJustDecodeBounds = false;
                            for (int i = 0; i < destinationPaths.size(); i++) {

                                BitmapFactory.decodeFile(destinationPaths.get(i), options);
                                int width = options.outWidth;
                                int height = options.outHeight;
                                int density = options.inDensity;

                                // The image URL is the local copy; the original URL is found below
                                // by name.
                                SelectProduct product = new SelectProduct();
                                product.setImageUrl(Utils.toDecimal(destinationPaths.get(i)));

                                // The source whose last path segment appears inside the copy's
                                // name becomes the original. "copy37a.jpg" contains "a.jpg", so a
                                // numbered copy still finds its source. A later match overwrites
                                // an earlier one.
                                for (int j = 0; j < listofImages.size(); j++) {
                                    Log.d("destSub", "doInBackground: destinationPaths>>>>>   " + destinationPaths.get(i).substring(destinationPaths.get(i).lastIndexOf("/") + 1));
                                    Log.d("destSub", "doInBackground: listofImages>>>>>>  " + Utils.toDecimal(listofImages.get(j).substring(listofImages.get(j).lastIndexOf("/") + 1)));
                                    // Tried first on the raw name, then on the name passed through
                                    // Utils.toDecimal.
                                    if (destinationPaths.get(i).substring(destinationPaths.get(i).lastIndexOf("/") + 1).contains(listofImages.get(j).substring(listofImages.get(j).lastIndexOf("/") + 1))) {
                                        product.setOriginalUrl(Utils.toDecimal(listofImages.get(j)));
                                    } else if (destinationPaths.get(i).substring(destinationPaths.get(i).lastIndexOf("/") + 1).contains((Utils.toDecimal(listofImages.get(j).substring(listofImages.get(j).lastIndexOf("/") + 1))))) {
                                        product.setOriginalUrl(Utils.toDecimal(listofImages.get(j)));
                                    }
                                }

                                // The title is the copy's file name, including any "copy" prefix.
                                product.setImageTitle(destinationPaths.get(i).substring(destinationPaths.get(i).lastIndexOf("/") + 1, destinationPaths.get(i).length()));
                                product.setPrice(0L);
                                product.setHeight(height);
                                product.setWidth(width);
                                product.setDensity(density);
                                // Downloaded pictures are recognised by the file-name prefix
                                // SaveImages uses, then matched to their model by exact path,
                                // ignoring case.
                                if (destinationPaths.get(i).contains("Image-instagram-picchap")) {
                                    if (models != null && models.size() > 0) {
                                        for (int j = 0; j < models.size(); j++) {
                                            // Only title, thumbnail and both resolutions are
                                            // copied into a new model; the local path is not
                                            // carried over.
                                            if (models.get(j).getPath().equalsIgnoreCase(destinationPaths.get(i))) {
                                                product.setThumbnail(models.get(j).getThumbnail());
                                                product.setDownloadUrl(models.get(j).getStandardResolution());
                                                InstagramUrlModel instagramUrlModel = new InstagramUrlModel();
                                                instagramUrlModel.setTitle(models.get(j).getTitle());
                                                instagramUrlModel.setThumbnail(models.get(j).getThumbnail());
                                                instagramUrlModel.setHighResolution(models.get(j).getHighResolution());
                                                instagramUrlModel.setStandardResolution(models.get(j).getStandardResolution());
                                                product.setInstagramUrlModel(instagramUrlModel);
                                            }
                                        }
                                    }
                                }
                                // A single placeholder order line with zero price and ids and
                                // empty type, which the next screen fills.
                                List<SelectProductOrder> selectProductOrders = new ArrayList<>();
                                SelectProductOrder orderProduct = new SelectProductOrder();
                                orderProduct.setPrice(0L);
                                orderProduct.setParentId(0);
                                orderProduct.setType("");
                                orderProduct.setTypeId(0);
                                orderProduct.setParent("");
                                selectProductOrders.add(orderProduct);
                                product.setSelectProductOrderList(selectProductOrders);

                                Config.selectProducts.add(product);
                            }
                        }
                    } else if (Config.selectProducts != null && Config.selectProducts.size() > 0) {

                        // Later batch: a source is new only if no existing product has it as
                        // original URL, after Utils.toDecimal and ignoring case.
                        ArrayList<String> listofNewImages = new ArrayList<>();

                        for (int i = 0; i < listofImages.size(); i++) {
                            boolean isExist = false;
                            for (int j = 0; j < Config.selectProducts.size(); j++) {
                                // The break ends the search at the first match, since one is
                                // enough to skip the image.
                                if (Utils.toDecimal(listofImages.get(i)).equalsIgnoreCase(Config.selectProducts.get(j).getOriginalUrl())) {
                                    isExist = true;
                                    break;
                                }
                            }
                            if (!isExist) {
                                listofNewImages.add(listofImages.get(i));
                            }
                        }

                        // No new images means nothing is added, but the activity is still opened
                        // with the existing products.
                        if (listofNewImages.size() > 0) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            for (int i = 0; i < listofNewImages.size(); i++) {

                                // These options are reused for every file; without
                                // inJustDecodeBounds each file is fully decoded to read its size.
                                BitmapFactory.decodeFile(listofNewImages.get(i), options);
                                int width = options.outWidth;
                                int height = options.outHeight;
                                int density = options.inDensity;

                                SelectProduct product = new SelectProduct();
                                product.setOriginalUrl(Utils.toDecimal(listofNewImages.get(i)));
                                // The local copy is found by name containment, as in the first
                                // batch; with no copies the source path itself is used.
                                if (destinationPaths != null && destinationPaths.size() > 0) {
                                    for (int j = 0; j < destinationPaths.size(); j++) {

                                        if (destinationPaths.get(j).substring(destinationPaths.get(j).lastIndexOf("/") + 1, destinationPaths.get(j).length()).contains((Utils.toDecimal(listofNewImages.get(i).substring(listofNewImages.get(i).lastIndexOf("/") + 1, listofNewImages.get(i).length()))))) {
                                            product.setImageUrl(destinationPaths.get(j));
                                        }
                                    }
                                } else {
                                    // Without copies the image URL falls back to the source path.
                                    product.setImageUrl(Utils.toDecimal(listofNewImages.get(i)));
                                }
                                product.setImageTitle(listofNewImages.get(i).substring(listofNewImages.get(i).lastIndexOf("/") + 1, listofNewImages.get(i).length()));
                                product.setPrice(0L);
                                product.setHeight(height);
                                product.setWidth(width);
                                product.setDensity(density);
                                // The prefix test here runs on the source path, which for
                                // downloaded pictures is already the local file.
                                if (listofNewImages.get(i).contains("Image-instagram-picchap")) {
                                    if (models != null && models.size() > 0) {
                                        for (int j = 0; j < models.size(); j++) {
                                            if (models.get(j).getPath().equalsIgnoreCase(listofNewImages.get(i))) {

                                                product.setThumbnail(models.get(j).getThumbnail());
                                                product.setDownloadUrl(models.get(j).getStandardResolution());
                                                InstagramUrlModel instagramUrlModel = new InstagramUrlModel();
                                                instagramUrlModel.setTitle(models.get(j).getTitle());
                                                instagramUrlModel.setThumbnail(models.get(j).getThumbnail());
                                                instagramUrlModel.setHighResolution(models.get(j).getHighResolution());
                                                instagramUrlModel.setStandardResolution(models.get(j).getStandardResolution());
                                                product.setInstagramUrlModel(instagramUrlModel);
                                            }
                                        }
                                    }
                                }
                                // Same placeholder order line as in the first batch.
                                List<SelectProductOrder> selectProductOrders = new ArrayList<>();
                                SelectProductOrder orderProduct = new SelectProductOrder();
                                orderProduct.setPrice(0L);
                                orderProduct.setParentId(0);
                                orderProduct.setType("");
                                orderProduct.setTypeId(0);
                                orderProduct.setParent("");
                                selectProductOrders.add(orderProduct);
                                product.setSelectProductOrderList(selectProductOrders);

                                // Appended to the existing products, after them.
                                Config.selectProducts.add(product);
                            }
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Opens SelectOrderActivity with CLEAR_TOP, the add state and the optional from value, and
         * clears the Instagram tab's saved path and the fragment's collected lists.
         * Config.selectProducts is left filled for the next screen.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                if (isAdded()) {
                    Intent intent = new Intent(getActivity(), SelectOrderActivity.class);
                    Bundle bundle = new Bundle();
                    // CLEAR_TOP reuses an existing SelectOrderActivity in the task and closes any
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    bundle.putString("state", addImage);
                    if (!TextUtils.isEmpty(from)) {
                        bundle.putString("from", from);
                    }
                    // The Instagram tab must have been created by the adapter; its saved path is
                    // cleared so that the tab starts fresh.
                    if (instagramFragment.getInstagramAdapter() != null)

                        instagramFragment.getInstagramAdapter().setSavedPath(null);
                    // The source list is swapped for a new one rather than cleared, because this
                    // task still holds the old list.
                    userSelectedPics = null;
                    userSelectedPics = new ArrayList<>();
                    // Inside this task, destinationPaths names the task's own field, which
                    // shadows the fragment's list: the fragment's is reset, as userSelectedPics is.
                    OrderFragment.this.destinationPaths = null;
                    OrderFragment.this.destinationPaths = new ArrayList<>();
                    // The bundle is attached only after all keys are set.
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                }
            }
        }
    }


    /**
     * Fills the empty slots of Config.singlePackageList with the chosen pictures and opens the
     * single-package screen. Each image takes the first slot whose first order line has no URL
     * path, gets its local copy and size, and is marked accepted or not by its dimensions. Images
     * left over after every slot is taken are ignored.
     */
    class RenderPackagesPics extends AsyncTask<Void, Void, Void> {

        ArrayList<String> listofImages;
        ArrayList<String> destinationPaths;
        ArrayList<SelectProduct> selectProducts = new ArrayList<>();

        public RenderPackagesPics(ArrayList<String> listofImages, ArrayList<String> destinationPaths) {
            this.listofImages = listofImages;
            this.destinationPaths = destinationPaths;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isCancelled()) {
                if (isAdded()) {

                    // Nothing is assigned for an empty list, but onPostExecute still runs on the
                    // existing slots.
                    if (listofImages != null && listofImages.size() > 0) {

                        // Walks backward so that removing an entry does not shift the entries not
                        // yet checked.
                        for (int i = listofImages.size() - 1; i >= 0; i--) {

                            // Drops paths ending in "null" (downloads that produced no file) and
                            // paths whose last segment is empty, such as one ending in "/". The
                            // caller's list is edited in place.
                            if ((listofImages.get(i) != null && listofImages.get(i).endsWith("null"))
                                    || TextUtils.isEmpty(listofImages.get(i)
                                    .substring(listofImages.get(i).lastIndexOf("/") + 1, listofImages.get(i).length()))
                                    || "".equalsIgnoreCase(listofImages.get(i)
                                    .substring(listofImages.get(i).lastIndexOf("/") + 1, listofImages.get(i).length()))) {
                                listofImages.remove(i);

                            }
                        }

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Bounds-only decoding fills outWidth and outHeight without allocating
                        // pixels.
                        options.inJustDecodeBounds = true;
                        for (int i = 0; i < listofImages.size(); i++) {
                            // Slots whose first order line already has a URL path are skipped, so
                            // earlier fills survive a second pass.
                            for (int j = 0; j < Config.singlePackageList.size(); j++) {
                                // Every slot must have at least one order line, since its first
                                // line is read without a check.
                                if (TextUtils.isEmpty(Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getUrlPath())) {

                                    BitmapFactory.decodeFile(listofImages.get(i), options);
                                    int width = options.outWidth;
                                    int height = options.outHeight;
                                    int density = options.inDensity;

                                    // Image and original URL both get the source path here; the
                                    // local copy goes into the new order line below.
                                    Config.singlePackageList.get(j).setImageUrl(listofImages.get(i));
                                    Config.singlePackageList.get(j).setOriginalUrl(listofImages.get(i));
                                    Config.singlePackageList.get(j).setImageTitle(listofImages.get(i).substring(listofImages.get(i).lastIndexOf("/") + 1, listofImages.get(i).length()));
                                    Config.singlePackageList.get(j).setHeight(height);
                                    Config.singlePackageList.get(j).setWidth(width);
                                    Config.singlePackageList.get(j).setDensity(density);
                                    Config.singlePackageList.get(j).setPortrait(1);
                                    try {
                                        // The copy is the destination path ending with the source
                                        // name after Utils.toDecimal. Any error in this block is
                                        // ignored, leaving the slot's old order line.
                                        for (int k = 0; k < destinationPaths.size(); k++) {
                                            // A numbered copy such as "copy37a.jpg" still ends
                                            // with "a.jpg" and matches.
                                            if (destinationPaths.get(k).endsWith(Utils.toDecimal(listofImages.get(i).substring(listofImages.get(i).lastIndexOf("/") + 1, listofImages.get(i).length())))) {
                                                String urlPath = destinationPaths.get(k);
                                                Log.d(TAG, " =-=-=- urlPath : " + urlPath);
                                                List<SelectProductOrder> selectProductOrders = new ArrayList<>();
                                                // The new line copies parent, type, width, height
                                                // and parent name from the slot's old first line and
                                                // adds the local path, file size and quantity 1.
                                                SelectProductOrder orderProduct = new SelectProductOrder();
                                                orderProduct.setUrlPath(urlPath);
                                                double sourceLength = new File(urlPath).length();
                                                // File length in bytes, read from the copy on disk.
                                                orderProduct.setFileSize(sourceLength);
                                                orderProduct.setParentId(Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getParentId());
                                                orderProduct.setType(Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getType());
                                                orderProduct.setTypeId(Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getTypeId());
                                                orderProduct.setWidth(Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getWidth());
                                                orderProduct.setHeight(Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getHeight());
                                                orderProduct.setParent(Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getParent());
                                                orderProduct.setQty(1);

                                                selectProductOrders.add(orderProduct);
                                                Config.singlePackageList.get(j).setSelectProductOrderList(selectProductOrders);
                                            }
                                        }

                                    } catch (Exception e) {
                                    }

                                    // Rejected only when both sides are smaller than required in
                                    // either orientation. For a required height of 1800 and width
                                    // of 1200, a 1000-wide by 1500-high image fails (1500<1800 and
                                    // 1000<1200). A 2000-wide by 1000-high image passes, because
                                    // 2000 is not below 1200 and 2000 is not below 1800.
                                    if ((height < Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getHeight()
                                            && width < Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getWidth())
                                            || (width < Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getHeight()
                                            && height < Config.singlePackageList.get(j).getSelectProductOrderList().get(0).getWidth())) {
                                        Config.singlePackageList.get(j).getSelectProductOrderList().get(0).setAccepted(false);

                                    } else {
                                        Config.singlePackageList.get(j).getSelectProductOrderList().get(0).setAccepted(true);

                                    }
                                    // Each image fills at most one slot; the break moves to the
                                    // next image.
                                    break;
                                }
                            }

                        }
                    }
                }
            }
            return null;
        }

        /**
         * When slots exist and there are no problems, two back presses unwind the stack, the
         * single-package screen opens with the package settings, and every selection list is
         * reset. With problems the confirm dialog decides instead. With no slots a snackbar asks
         * the user to choose again.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                if (isAdded()) {
                    // Checks the slot list, not the images, so an empty slot list means no package
                    // to show.
                    if (Config.singlePackageList != null && Config.singlePackageList.size() > 0) {


                        // Problems pause the flow in showConfirm, which does its own back presses
                        // and navigation.
                        if (problems.size() > 0) {
                            showConfirm(problems, userSelectedPics, null, "package", Config.singlePackageList, null);
                        } else {
                            // The back-stack depth only feeds the loop bound below.
                            int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();

                            // count - (count - 2) equals 2 for any count, so exactly two back
                            // presses run.
                            for (int i = 0; i < (count - (count - 2)); ++i) {
                                getActivity().onBackPressed();
                            }
                            // These keys carry the package settings back to the single-package
                            // screen; force flags and qty come from the arguments.
                            Bundle bundle = new Bundle();
                            // The package name is a fixed string here rather than an argument.
                            bundle.putString("packageName", "لیست خرید");
                            bundle.putString("packageNumber", packageNumber);
                            bundle.putString("warning_note", warningNote);
                            bundle.putBoolean("force_crop", force_crop);
                            bundle.putBoolean("force_completed", force_complete);
                            bundle.putBoolean("force_scale", force_scale);
                            bundle.putString("qty", limit);

                            ((HomeActivity) getActivity()).navigate(R.layout.single_package_fragment, bundle, "");

                            // Selection, collected paths and album paths are reset after
                            // navigation, so a new pick starts empty.
                            Config.photoModels = null;
                            Config.photoModels = new ArrayList<>();

                            userSelectedPics = null;
                            userSelectedPics = new ArrayList<>();
                            destinationPaths = null;
                            destinationPaths = new ArrayList<>();
                            listofImages = null;
                            listofImages = new ArrayList<>();
                            selectProducts = null;
                            selectProducts = new ArrayList<>();


                            // The Instagram tab must exist here too; its saved path is cleared.
                            if (instagramFragment.getInstagramAdapter() != null)
                                instagramFragment.getInstagramAdapter().setSavedPath(null);
                            Config.albumPath = null;
                            Config.albumPath = new ArrayList<>();
                        }
                    } else {
                        // No slots to show: the selection is cleared and the user is asked to
                        // choose again.
                        Utils.showSnackBar(rootView, getContext(), "عکسی موجود نیست. لطفا عکس ها رو مجدد انتخاب کنید.");
                        Config.photoModels = null;
                        Config.photoModels = new ArrayList<>();

                    }
                }
            }
        }
    }

    /**
     * Same slot filling as RenderPackagesPics, but on the package at multiPackageListPosition in
     * Config.multiPackageList. Each new order line takes its required fields from the first line
     * of multiPackageProducts' first entry rather than from the slot, and the multi-item package
     * screen opens afterwards.
     */
    class RenderMultiPackagesPics extends AsyncTask<Void, Void, Void> {

        ArrayList<String> listofImages;
        ArrayList<String> destinationPaths;

        public RenderMultiPackagesPics(ArrayList<String> listofImages, ArrayList<String> destinationPaths) {
            this.listofImages = listofImages;
            this.destinationPaths = destinationPaths;
        }

        /**
         * Does nothing when cancelled or detached.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (!isCancelled()) {
                if (isAdded()) {

                    if (listofImages != null && listofImages.size() > 0) {

                        // Same backward clean-up of "null"-ending and empty-named paths, editing
                        // the caller's list in place.
                        for (int i = listofImages.size() - 1; i >= 0; i--) {

                            if ((listofImages.get(i) != null && listofImages.get(i).endsWith("null"))
                                    || TextUtils.isEmpty(listofImages.get(i)
                                    .substring(listofImages.get(i).lastIndexOf("/") + 1, listofImages.get(i).length()))
                                    || "".equalsIgnoreCase(listofImages.get(i)
                                    .substring(listofImages.get(i).lastIndexOf("/") + 1, listofImages.get(i).length()))) {
                                listofImages.remove(i);

                            }
                        }

                        // Bounds-only decoding, as in the single-package task.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        for (int i = 0; i < listofImages.size(); i++) {
                            // The position must be a valid index into Config.multiPackageList, and
                            // every slot needs at least one order line.
                            for (int j = 0; j < Config.multiPackageList.get(multiPackageListPosition).size(); j++) {
                                // Only slots without a URL path on their first order line take a
                                // new picture.
                                if (TextUtils.isEmpty(Config.multiPackageList.get(multiPackageListPosition).get(j).getSelectProductOrderList().get(0).getUrlPath())) {

                                    BitmapFactory.decodeFile(listofImages.get(i), options);
                                    int width = options.outWidth;
                                    int height = options.outHeight;
                                    int density = options.inDensity;

                                    Config.multiPackageList.get(multiPackageListPosition).get(j).setImageUrl(listofImages.get(i));
                                    Config.multiPackageList.get(multiPackageListPosition).get(j).setOriginalUrl(listofImages.get(i));
                                    Config.multiPackageList.get(multiPackageListPosition).get(j).setImageTitle(listofImages.get(i).substring(listofImages.get(i).lastIndexOf("/") + 1, listofImages.get(i).length()));
                                    Config.multiPackageList.get(multiPackageListPosition).get(j).setHeight(height);
                                    Config.multiPackageList.get(multiPackageListPosition).get(j).setWidth(width);
                                    Config.multiPackageList.get(multiPackageListPosition).get(j).setDensity(density);
                                    Config.multiPackageList.get(multiPackageListPosition).get(j).setPortrait(1);
                                    try {
                                        for (int k = 0; k < destinationPaths.size(); k++) {
                                            if (destinationPaths.get(k).endsWith(Utils.toDecimal(listofImages.get(i).substring(listofImages.get(i).lastIndexOf("/") + 1, listofImages.get(i).length())))) {
                                                String urlPath = destinationPaths.get(k);
                                                Log.d(TAG, " =-=-=- urlPath : " + urlPath);
                                                List<SelectProductOrder> selectProductOrders = new ArrayList<>();
                                                SelectProductOrder orderProduct = new SelectProductOrder();
                                                orderProduct.setUrlPath(urlPath);
                                                double sourceLength = new File(urlPath).length();
                                                orderProduct.setFileSize(sourceLength);
                                                // multiPackageProducts must have an entry with an
                                                // order line; any error here is ignored, and the
                                                // slot keeps its old line.
                                                orderProduct.setParentId(multiPackageProducts.get(0).getSelectProductOrderList().get(0).getParentId());
                                                orderProduct.setType(multiPackageProducts.get(0).getSelectProductOrderList().get(0).getType());
                                                orderProduct.setTypeId(multiPackageProducts.get(0).getSelectProductOrderList().get(0).getTypeId());
                                                orderProduct.setWidth(multiPackageProducts.get(0).getSelectProductOrderList().get(0).getWidth());
                                                orderProduct.setHeight(multiPackageProducts.get(0).getSelectProductOrderList().get(0).getHeight());
                                                orderProduct.setParent(multiPackageProducts.get(0).getSelectProductOrderList().get(0).getParent());
                                                orderProduct.setQty(1);

                                                selectProductOrders.add(orderProduct);
                                                Config.multiPackageList.get(multiPackageListPosition).get(j).setSelectProductOrderList(selectProductOrders);
                                            }
                                        }

                                    } catch (Exception e) {
                                    }

                                    // After a matched copy the slot's first line carries
                                    // multiPackageProducts' sizes, so acceptance uses those;
                                    // otherwise it uses the slot's own sizes.
                                    if ((height < Config.multiPackageList.get(multiPackageListPosition).get(j).getSelectProductOrderList().get(0).getHeight()
                                            && width < Config.multiPackageList.get(multiPackageListPosition).get(j).getSelectProductOrderList().get(0).getWidth())
                                            || (width < Config.multiPackageList.get(multiPackageListPosition).get(j).getSelectProductOrderList().get(0).getHeight()
                                            && height < Config.multiPackageList.get(multiPackageListPosition).get(j).getSelectProductOrderList().get(0).getWidth())) {
                                        Config.multiPackageList.get(multiPackageListPosition).get(j).getSelectProductOrderList().get(0).setAccepted(false);

                                    } else {
                                        Config.multiPackageList.get(multiPackageListPosition).get(j).getSelectProductOrderList().get(0).setAccepted(true);

                                    }
                                    // One slot per image, then the next image.
                                    break;
                                }
                            }

                        }
                    }
                }
            }
            return null;
        }

        /**
         * Like the single-package finish, but the back-press count depends on stack depth and the
         * screen opened is the multi-item package.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                if (isAdded()) {
                    // The package at multiPackageListPosition must exist.
                    if (Config.multiPackageList.get(multiPackageListPosition) != null && Config.multiPackageList.get(multiPackageListPosition).size() > 0) {


                        // The "multipackage" tag here is matched ignoring case in showConfirm.
                        if (problems.size() > 0) {
                            showConfirm(problems, userSelectedPics, null, "multipackage", Config.multiPackageList.get(multiPackageListPosition), null);
                        } else {
                            // Depth of the activity's back stack, used to decide how many screens
                            // to unwind.
                            int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                            // The third back press takes this screen away too, and getActivity()
                            // with it.
                            HomeActivity activity = (HomeActivity) getActivity();

                            // A depth of 5 gives 5 - 3 = 2 presses.
                            if (count == 5) {
                                for (int i = 0; i < (count - 3); ++i) {

                                    getActivity().onBackPressed();
                                }

                            } else {
                                // Any other depth gives count - (count - 3) = 3 presses.
                                for (int i = 0; i < (count - (count - 3)); ++i) {

                                    getActivity().onBackPressed();
                                }
                            }
                            // The name and number of the package being filled are sent to the
                            // multi-item screen.
                            Bundle bundle = new Bundle();
                            bundle.putString("packageName", multiPackageName);
                            bundle.putString("packageNumber", packageNumber);
                            bundle.putString("warning_note", warningNote);

                            activity.navigate(R.layout.fragment_multi_item_package, bundle, "");

                            Config.photoModels = null;
                            Config.photoModels = new ArrayList<>();

                            userSelectedPics = null;
                            userSelectedPics = new ArrayList<>();
                            destinationPaths = null;
                            destinationPaths = new ArrayList<>();
                            listofImages = null;
                            listofImages = new ArrayList<>();

                            if (instagramFragment.getInstagramAdapter() != null)
                                instagramFragment.getInstagramAdapter().setSavedPath(null);
                            Config.albumPath = null;
                            Config.albumPath = new ArrayList<>();
                            multiPackageProducts = null;
                            multiPackageProducts = new ArrayList<>();

                            // Position and name go back to their defaults after the hand-off.
                            multiPackageListPosition = 0;
                            multiPackageName = "";
                        }
                    } else {
                        // No package at that position, or an empty one: the selection is cleared
                        // and the user is asked again.
                        Utils.showSnackBar(rootView, getContext(), "عکسی موجود نیست. لطفا عکس ها رو مجدد انتخاب کنید.");
                        Config.photoModels = null;
                        Config.photoModels = new ArrayList<>();

                    }
                }
            }
        }
    }

    /**
     * Sends the chosen replacement pictures for failed uploads to SelectedFailedUploadActvity. The
     * background step swaps in Config.failedUploadedImages, whose selection flags the popup set,
     * whenever pictures were given.
     */
    class RenderFailedPics extends AsyncTask<Void, Void, Void> {

        ArrayList<String> listofFailedPath;
        ArrayList<OrderItem> failedItems = new ArrayList<>();

        public RenderFailedPics(ArrayList<String> listofFailedPath, ArrayList<OrderItem> failedItems) {
            this.listofFailedPath = listofFailedPath;
            this.failedItems = failedItems;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (!isCancelled()) {
                if (isAdded()) {

                    try {

                        // With no pictures the items passed in stay as they are; onPostExecute
                        // then only shows a snackbar.
                        if (listofFailedPath != null && listofFailedPath.size() > 0) {
                            // The Config list carries the flag set by the failed-list popup.
                            failedItems = Config.failedUploadedImages;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            return null;
        }

        /**
         * With pictures and no problems, it opens the failed-upload screen with the paths and
         * wrapped items, clears the selection and goes back one screen.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                if (isAdded()) {
                    if (listofFailedPath != null && listofFailedPath.size() > 0) {


                        // Problems defer the hand-off to showConfirm with the same items.
                        if (problems.size() > 0) {
                            showConfirm(problems, userSelectedPics, null, "failed", null, failedItems);
                        } else {


                            Intent intent = new Intent(getActivity(), SelectedFailedUploadActvity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Bundle bundle = new Bundle();
                            // Under the bundle key "pics" the screen receives the paths as a
                            // string list and the items wrapped with Parceler.
                            bundle.putStringArrayList("failedPaths", listofFailedPath);
                            bundle.putParcelable("failedOrder", Parcels.wrap(failedItems));
                            intent.putExtra("pics", bundle);
                            startActivity(intent);
                            Config.photoModels = null;
                            Config.photoModels = new ArrayList<>();
                            // One back press removes this picker after the new activity is
                            // started.
                            getActivity().onBackPressed();
                        }

                    } else {
                        Utils.showSnackBar(rootView, getContext(), "عکسی موجود نیست. لطفا عکس ها رو مجدد انتخاب کنید.");
                        Config.photoModels = null;
                        Config.photoModels = new ArrayList<>();

                    }
                }
            }
        }
    }

    /**
     * Shows the problems one per line; OK then continues the mode's route. Each route uses the
     * fragment's fields and the Config lists as well as the parameters, and its reset matches the
     * Render task it stands in for. An empty userSelectedPics parameter makes OK only close the
     * dialog.
     */
    private void showConfirm(List<String> problems, final ArrayList<String> userSelectedPics, final ArrayList<InstagramUrlModel> models, final String from, final ArrayList<SelectProduct> products, final ArrayList<OrderItem> failList) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.problem_dialog);
        TextView problem_text = (TextView) dialog.findViewById(R.id.problem);
        TextView ok = (TextView) dialog.findViewById(R.id.ok);

        // Problems are joined with a newline after each, including the last.
        String problemsText = "";
        for (int i = 0; i < problems.size(); i++) {
            problemsText = problemsText + problems.get(i) + "\n";
        }
        problem_text.setText(problemsText);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tests the parameter list, which is the fragment's list at the time the dialog
                // opened.
                if (userSelectedPics != null && userSelectedPics.size() > 0) {
                    // The simple route renders with the fragment's current lists, not the
                    // parameters.
                    if ("simple".equalsIgnoreCase(from)) {
                        if (isAdded()) {

                            renderSimple = new RenderSimple(OrderFragment.this.userSelectedPics, destinationPaths, models);
                            renderSimple.execute();
                            dialog.dismiss();
                        }
                    } else if ("package".equalsIgnoreCase(from)) {
                        // The number of back presses depends on stack depth: 7 and 8 give 3, 6
                        // gives 3, 5 gives 2; any other depth gives none.
                        int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                        if (count == 7) {
                            for (int i = 0; i < (count - 4); ++i) {

                                getActivity().onBackPressed();
                            }
                        } else if (count == 8) {
                            for (int i = 0; i < (count - 5); ++i) {
                                getActivity().onBackPressed();
                            }
                        } else if (count == 6) {
                            for (int i = 0; i < (count - 3); ++i) {
                                getActivity().onBackPressed();
                            }
                        } else if (count == 5) {
                            for (int i = 0; i < (count - 3); ++i) {

                                getActivity().onBackPressed();
                            }
                        }

                        // Same package settings bundle as RenderPackagesPics sends.
                        Bundle bundle = new Bundle();
                        bundle.putString("packageName", "لیست خرید");
                        bundle.putString("packageNumber", packageNumber);
                        bundle.putString("packageNumber", packageNumber);
                        bundle.putString("warning_note", warningNote);
                        bundle.putBoolean("force_crop", force_crop);
                        bundle.putBoolean("force_completed", force_complete);
                        bundle.putBoolean("force_scale", force_scale);
                        bundle.putString("qty", limit);

                        ((HomeActivity) getActivity()).navigate(R.layout.single_package_fragment, bundle, "");


                        // The selection, collected pictures and album paths are reset after
                        // navigation, as in the render task.
                        Config.photoModels = null;
                        Config.photoModels = new ArrayList<>();

                        OrderFragment.this.userSelectedPics = null;
                        OrderFragment.this.userSelectedPics = new ArrayList<>();


                        if (instagramFragment.getInstagramAdapter() != null)
                            instagramFragment.getInstagramAdapter().setSavedPath(null);
                        Config.albumPath = null;
                        Config.albumPath = new ArrayList<>();
                        OrderFragment.this.userSelectedPics = null;
                        OrderFragment.this.userSelectedPics = new ArrayList<>();

                        dialog.dismiss();
                    } else if ("multipackage".equalsIgnoreCase(from)) {

                        // The multi-package route unwinds a single screen, unlike the depth-based
                        // count in RenderMultiPackagesPics.
                        getActivity().onBackPressed();


                        Bundle bundle = new Bundle();
                        bundle.putString("packageName", multiPackageName);
                        bundle.putString("packageNumber", packageNumber);
                        bundle.putString("warning_note", warningNote);

                        ((HomeActivity) getActivity()).navigate(R.layout.fragment_multi_item_package, bundle, "");

                        Config.photoModels = null;
                        Config.photoModels = new ArrayList<>();

                        OrderFragment.this.userSelectedPics = null;
                        OrderFragment.this.userSelectedPics = new ArrayList<>();


                        if (instagramFragment.getInstagramAdapter() != null)
                            instagramFragment.getInstagramAdapter().setSavedPath(null);
                        Config.albumPath = null;
                        Config.albumPath = new ArrayList<>();
                        OrderFragment.this.userSelectedPics = null;
                        OrderFragment.this.userSelectedPics = new ArrayList<>();

                        dialog.dismiss();

                    } else if ("failed".equalsIgnoreCase(from)) {

                        // The failed route opens the same screen as RenderFailedPics, with the
                        // parameter lists.
                        Intent intent = new Intent(getActivity(), SelectedFailedUploadActvity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        // The paths are the confirmed user pictures; the items are the list passed
                        // in.
                        bundle.putStringArrayList("failedPaths", userSelectedPics);
                        bundle.putParcelable("failedOrder", Parcels.wrap(failList));
                        intent.putExtra("pics", bundle);
                        startActivity(intent);
                        Config.photoModels = null;
                        Config.photoModels = new ArrayList<>();
                        if (instagramFragment.getInstagramAdapter() != null)

                            instagramFragment.getInstagramAdapter().setSavedPath(null);
                        Config.albumPath = null;
                        Config.albumPath = new ArrayList<>();
                        OrderFragment.this.userSelectedPics = null;
                        OrderFragment.this.userSelectedPics = new ArrayList<>();
                        // Goes back after starting the activity, then closes the dialog.
                        getActivity().onBackPressed();
                        dialog.dismiss();

                    }
                } else {
                    // Nothing to continue with; the dialog just closes.
                    dialog.dismiss();
                }
            }
        });


        dialog.show();

    }

    /**
     * Adds the given pictures to the fragment's userSelectedPics, makes sure the pictures
     * directory exists and, if it is writable, starts CopyPicture on albumPath behind a progress
     * dialog. If the directory cannot be written, nothing but the append happens.
     */
    private void copySelectedImageToAnotherFolder(List<String> albumPath, ArrayList<String> userSelectedPics, ArrayList<InstagramUrlModel> models, String from) {
        Log.d(TAG, "copySelectedImageToAnotherFolder() called");
        // The parameter shadows the field; this loop copies from the parameter into the field with
        // this.
        for (int i = 0; i < userSelectedPics.size(); i++) {
            this.userSelectedPics.add(userSelectedPics.get(i));
        }
        // The directory must be writable; a failing mkdirs shows up as canWrite returning false.
        File destDir = new File(Utils.getPicturesDirectory());

        if (!destDir.exists())
            destDir.mkdirs();
        try {
            if (destDir.canWrite()) {

                // Not cancelable; CopyPicture closes it in onPostExecute.
                mProgressDialog = new ProgressDialog(getContext());
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(getString(R.string.copy_images));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();

                // keep earlier paths only when downloaded instagram images are among them
                boolean isReset = true;
                for (int j = 0; j < destinationPaths.size(); j++) {
                    if (destinationPaths.get(j).contains("Image-instagram-picchap")) {
                        isReset = false;
                    }
                }

                // When the list is reset, earlier paths are dropped so the render step sees only
                // this copy's results.
                if (isReset && destinationPaths != null) {
                    destinationPaths = null;
                    destinationPaths = new ArrayList<>();
                }

                // The mode string picks the render task after copying.
                copyPicture = new CopyPicture(albumPath, models, from);
                copyPicture.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the first 50 products. On success they go into the in-memory cache, which onCreateView
     * checks, and into preferences as JSON under "product_list", which SaveImages reads in simple
     * mode. A 401 tries a token refresh with the stored tokens; other errors show a server-error
     * snackbar.
     */
    private void getProductsFromServer() {
        // Offset 0 and limit 50, so only the first page of products is cached.
        Map<String, Integer> params = new HashMap<>();
        params.put("offset", 0);
        params.put("limit", 50);


        // Retrofit delivers these callbacks on the main thread, so views can be changed directly.
        getApi.getProducts(params).enqueue(new retrofit2.Callback<ProductsDto>() {
            @Override
            public void onResponse(retrofit2.Call<ProductsDto> call, retrofit2.Response<ProductsDto> response) {

                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful()
                        + " message : " + response.message() + " code : "
                        + response.code() + " raw : " + response.raw());


                if (response != null && response.isSuccessful()) {

                    // Missing results show the server's detail text instead of caching.
                    if (response.body().getData().getResults() != null) {
                        if (isAdded()) {

                            // Results are cached only while attached.
                            LocalCache.put("product-cache", response.body().getData().getResults());

                            // The same results are stored as JSON, so a later SaveImages run can
                            // read them without the cache.
                            SharePrefUtility.SaveConfig("product_list",
                                    new Gson().toJson(response.body().getData().getResults()));

                        }
                    } else {
                        Utils.showSnackBar(rootView, getContext(), response.body().getDetail());
                    }
                } else if (response != null && !response.isSuccessful()) {
                    if (isAdded()) {

                        // An expired token triggers a refresh, which fetches products again if it
                        // succeeds.
                        if (response.code() == 401) {

                            // With no stored tokens the user is asked to sign in again.
                            RegisterDetail registerDetail = Utils.getTokenList();

                            if (registerDetail != null) {

                                refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken());

                            } else {
                                Utils.showSnackBar(rootView, getContext(), getString(R.string.signin_again));
                            }

                        } else {
                            // Any other error code shows a generic server error.
                            Utils.showSnackBar(rootView, getContext(), getString(R.string.server_error));
                        }
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ProductsDto> call, Throwable t) {

                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());

                // Network failures show the same server error, but only while attached.
                if (isAdded()) {

                    Utils.showSnackBar(rootView, getContext(), getString(R.string.server_error));
                }

            }
        });


    }

    /**
     * Sends the stored token pair with the device id to refresh the session. On a true result it
     * shows the server's message, saves the new details as JSON under "token_list", and requests
     * the products again. A false result shows the message; a non-success response does nothing.
     */
    private void refreshToken(String token, String refreshToken) {

        RegisterDetail registerDetail = new RegisterDetail();
        registerDetail.setRefreshToken(refreshToken);
        registerDetail.setToken(token);
        // The device id is taken from Utils.getAdvertsimentId.
        registerDetail.setDevice_id(Utils.getAdvertsimentId());

        getApi.postRefreshToken(registerDetail).enqueue(new retrofit2.Callback<RegisterDto>() {
            @Override
            public void onResponse(retrofit2.Call<RegisterDto> call, retrofit2.Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful()
                        + " message : " + response.message() + " code : "
                        + response.code() + " raw : " + response.raw());

                // Only a successful response with a true result saves new tokens.
                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {

                        if (isAdded() && getActivity() != null) {

                            Utils.showSnackBar(rootView, getContext(), response.body().getMessage());
                            // Saved before refetching, so the product call after it uses the new
                            // tokens.
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            // Refetch after the refresh; a further 401 would start another
                            // refresh.
                            getProductsFromServer();
                        }
                    } else {
                        if (isAdded() && getActivity() != null) {
                            Utils.showSnackBar(rootView, getContext(), response.body().getMessage());
                        }
                    }
                } else {
                    // A non-success response from the refresh shows nothing.
                    if (response != null && !response.isSuccessful()) {

                    }
                }
            }

            // A network failure shows the server error while attached.
            @Override
            public void onFailure(retrofit2.Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getProducts " + t.getStackTrace().toString() + " " + t.getMessage());

                if (isAdded() && getActivity() != null) {

                    Utils.showSnackBar(rootView, getContext(), getString(R.string.server_error));
                }
            }
        });
    }

    /**
     * Supplies the two pages: gallery picks at 0 and Instagram picks at 1. Both child fragments
     * are cached in fields, so later calls return the same instances. saveState returns null, so
     * no page state is kept across a restore.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * An IllegalStateException while removing a page is printed instead of crashing; the page
         * is then left to the fragment manager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                super.destroyItem(container, position, object);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }

        /**
         * Gallery tab settings are applied only when the fragment is first created; the Instagram
         * tab is set up again on every call.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment = null;
            // Positions other than 0 and 1 return null; getCount limits the pager to those two.
            switch (position) {
                case 0:
                    // Each setting is passed only when not empty, so the child keeps its own
                    // default otherwise.
                    if (selectImagesFragment == null) {
                        selectImagesFragment = new SelectImagesFragment();
                        if (!TextUtils.isEmpty(from))
                            selectImagesFragment.setFrom(from);
                        if (!TextUtils.isEmpty(limit))
                            selectImagesFragment.setLimit(limit);
                        if (!TextUtils.isEmpty(fromPackage))
                            selectImagesFragment.setFromPackage(fromPackage);
                        if (!TextUtils.isEmpty(productId))
                            selectImagesFragment.setProductId(productId);
                        if (!TextUtils.isEmpty(packageCategoryTitle))
                            selectImagesFragment.setPackageCategoryTitle(packageCategoryTitle);
                        if (!TextUtils.isEmpty(packageProductTitle))
                            selectImagesFragment.setPackageProductTitle(packageProductTitle);
                        if (!TextUtils.isEmpty(minHeight))
                            selectImagesFragment.setMinHeight(minHeight);
                        if (!TextUtils.isEmpty(minwidth))
                            selectImagesFragment.setMinwidth(minwidth);
                        if (!TextUtils.isEmpty(packageNumber))
                            selectImagesFragment.setPackageNumber(packageNumber);
                        if (!TextUtils.isEmpty(warningNote))
                            selectImagesFragment.setWarningNote(warningNote);
                        // A non-null failed list is passed even when empty.
                        if (failedList != null)
                            selectImagesFragment.setFailedPics(failedList);
                    }
                    fragment = selectImagesFragment;
                    break;
                case 1:
                    // The Instagram fragment is created once; the settings below are applied on
                    // every getItem.
                    if (instagramFragment == null) {
                        instagramFragment = new InstagramFragment();
                    }

                    if (!TextUtils.isEmpty(from))
                        instagramFragment.setFrom(from);
                    if (!TextUtils.isEmpty(limit))
                        instagramFragment.setLimit(limit);
                    if (!TextUtils.isEmpty(fromPackage))
                        instagramFragment.setFromPackage(fromPackage);
                    if (!TextUtils.isEmpty(productId))
                        instagramFragment.setProductId(productId);
                    if (!TextUtils.isEmpty(packageCategoryTitle))
                        instagramFragment.setPackageCategoryTitle(packageCategoryTitle);
                    if (!TextUtils.isEmpty(packageProductTitle))
                        instagramFragment.setPackageProductTitle(packageProductTitle);
                    if (!TextUtils.isEmpty(minHeight))
                        instagramFragment.setMinHeight(minHeight);
                    if (!TextUtils.isEmpty(minwidth))
                        instagramFragment.setMinwidth(minwidth);
                    if (!TextUtils.isEmpty(packageNumber))
                        instagramFragment.setPackageNumber(packageNumber);
                    if (!TextUtils.isEmpty(warningNote))
                        instagramFragment.setWarningNote(warningNote);
                    if (failedList != null)
                        instagramFragment.setFailedPics(failedList);
                    fragment = instagramFragment;
                    break;

            }
            return fragment;
        }

        /**
         * Returning null means no saved page states are handed to restoreState after a
         * configuration change or process restore.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * Fixed at two pages: gallery and Instagram.
         */
        @Override
        public int getCount() {
            return 2;
        }

        /**
         * Titles come from string resources; any other position gets none.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {

                case 0:
                    return getString(R.string.tab_select_gallery);
                case 1:
                    return getString(R.string.tab_instagram);
            }
            return null;
        }
    }


    /**
     * Copies the arguments into fields and returns the start tab. String keys replace a field only
     * when present. The three force flags are set only when the argument is true, so a missing or
     * false key leaves them unchanged. A null bundle keeps every default and returns tab 0.
     */
    public int getCurrentTabFromBundle(Bundle extras) {
        int currentTab = 0;
        if (extras != null) {
            // The bundle must carry "param-select-image-default"; if it is missing, state is null
            // and the equals check at the end throws.
            String state = extras.getString("param-select-image-default");

            // Each string is read twice, once to test for null and once to store it.
            if (extras.getString("from") != null) {
                from = extras.getString("from");
            }

            if (extras.getString("qty") != null) {
                limit = extras.getString("qty");
            }

            if (extras.getString("package") != null) {
                fromPackage = extras.getString("package");
            }

            if (extras.getString("productId") != null) {
                productId = extras.getString("productId");
            }

            if (extras.getString("packageCategoryTitle") != null) {
                packageCategoryTitle = extras.getString("packageCategoryTitle");
            }

            if (extras.getString("packageProductTitle") != null) {
                packageProductTitle = extras.getString("packageProductTitle");
            }

            if (extras.getString("minwidth") != null) {
                minwidth = extras.getString("minwidth");
            }

            if (extras.getString("minHeight") != null) {
                minHeight = extras.getString("minHeight");
            }

            if (extras.getString("packageNumber") != null) {
                packageNumber = extras.getString("packageNumber");
            }

            if (extras.getString("warning_note") != null) {
                warningNote = extras.getString("warning_note");
            }

            // getBoolean returns false for a missing key, so only a true flag is stored.
            if (extras.getBoolean("force_crop")) {
                force_crop = extras.getBoolean("force_crop");
            }

            if (extras.getBoolean("force_completed")) {
                force_complete = extras.getBoolean("force_completed");
            }

            if (extras.getBoolean("force_scale")) {
                force_scale = extras.getBoolean("force_scale");
            }

            // Parceler unwraps the parcel back to the failed item list.
            if (extras.getParcelable("failedList") != null) {
                failedList = Parcels.unwrap(extras.getParcelable("failedList"));
            }

            // Stored as received; RenderMultiPackagesPics later reads its first entry.
            if (extras.getParcelableArrayList("multiPackageList") != null) {
                multiPackageProducts = extras.getParcelableArrayList("multiPackageList");
            }

            // Arrives as a string and must be a number; any other text makes parseInt throw
            // NumberFormatException.
            if (extras.getString("multiPackageListPosition") != null) {
               multiPackageListPosition = Integer.parseInt(extras.getString("multiPackageListPosition"));
            }

            if (extras.getString("multiPackageName") != null) {
                multiPackageName = extras.getString("multiPackageName");
            }

            // "param-tab-image" gives tab 0, "param-tab-instagram" gives tab 1, and any other
            // value keeps tab 0.
            if (state.equals("param-tab-image")) {
                currentTab = 0;
            } else if (state.equals("param-tab-instagram")) {
                currentTab = 1;
            }
        }
        return currentTab;
    }

}
