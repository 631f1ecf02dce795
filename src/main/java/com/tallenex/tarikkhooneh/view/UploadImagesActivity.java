/*
 * Shows the upload progress of a list of order images while UploadService sends them, and closes
 * itself when the service reports the end. onCreate unwraps the list from the "data" bundle, binds
 * it to the adapter and starts the service with the same list. A broadcast receiver turns the
 * service's five actions into adapter updates through handleProgress, or into a delayed finish
 * with result Config.UPLOAD. Back and the home button are both swallowed, so the screen leaves
 * only through those finish paths.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.service.UploadService;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.adapter.UploadingImagesAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.parceler.Parcels;

public class UploadImagesActivity extends AppCompatActivity {


    /**
     * Action names this activity's receiver listens for; each is added to the filter in
     * registerProgressReceiver.
     */
    public static final String mBroadcastProgress = "com.tallenex.photoapp.progress";
    public static final String mBroadcastCompleteUpload = "com.tallenex.photoapp.complete";
    public static final String mBroadcastFailedUpload = "com.tallenex.photoapp.failed";
    public static final String mBroadcastUploadAll = "com.tallenex.photoapp.uploadall";
    public static final String mBroadcastNotExist = "com.tallenex.photoapp.notexist";
    private static final String TAG = UploadImagesActivity.class.getSimpleName();
    /**
     * Key under which the Parceler-wrapped image list is read from the incoming bundle and written
     * to the service bundle.
     */
    public static final String IMAGES_URL = "images-url";
    private IconTextView img_done;
    int count = 0;
    TextView progress_percent;
    private UploadingImagesAdapter mAdapter;
    private IntentFilter mIntentFilter;
    int failedUpload = 0;
    ProgressBar progressBar = null;
    ImageView img_product;
    private RecyclerView rv_uploadingImages;
    /**
     * Items being uploaded; the same list backs the adapter and is marked complete in
     * handleProgress.
     */
    private ArrayList<OrderItem> imageList;
    private LinearLayoutManager layoutManager;
    private GetApi getApi;
    ArrayList<OrderItem> failedPics = new ArrayList<>();
    private ArrayList<SelectProduct> picList;


    /**
     * Maps each action to a handleProgress flag pair: complete passes is_complete true, progress
     * passes isPregress true, failed passes both false. Missing extras default to 0.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("uploadService", "intent.getAction() >>> " + intent.getAction());
            if (intent.getAction().equals(mBroadcastCompleteUpload)) {
                int position = intent.getIntExtra("CompletePosition", 0);
                int CompleteOrderItem = intent.getIntExtra("CompleteOrderItem", 0);
                Log.d("uploadService", "mBroadcastCompleteUpload >>> ");
                handleProgress(position, true, false, 0, CompleteOrderItem);

            } else if (intent.getAction().equals(mBroadcastFailedUpload)) {
                int position = intent.getIntExtra("failedPosition", 0);
                Log.d("uploadService", "mBroadcastFailedUpload >>> ");
                int failedOrderItem = intent.getIntExtra("failedOrderItem", 0);
                handleProgress(position, false, false, 0, failedOrderItem);
            } else if (intent.getAction().equals(mBroadcastProgress)) {
                int position = intent.getIntExtra("position", 0);
                int progress = intent.getIntExtra("progress", 0);
                int positionOrderItem = intent.getIntExtra("positionOrderItem", 0);

                Log.d("uploadService", "mBroadcastProgress >>> progress=  " + progress);
                handleProgress(position, false, true, progress, positionOrderItem);

            } else if (intent.getAction().equals(mBroadcastUploadAll)) {
                // Upload-all and not-exist end the screen; other actions only update rows.
                closeActivity();
            } else if (intent.getAction().equals(mBroadcastNotExist)) {
                closeActivityWithFailedList(intent);
            }
        }
    };

    /**
     * Shows the done icon, then after 3 seconds finishes with Config.UPLOAD, returning the
     * received broadcast intent as result data so its extras reach the caller.
     */
    private void closeActivityWithFailedList(final Intent intent) {

        img_done.setVisibility(View.VISIBLE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(Config.UPLOAD, intent);
                finish();
            }
        }, 3000);
    }


    //بستن خودکار فعالیت ارسال تصویر بعد از اتمام عملیات
    private void closeActivity() {

        img_done.setVisibility(View.VISIBLE);
        // Only this path drops the "home-cache" entry; the not-exist path leaves it in place.
        LocalCache.remove("home-cache");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(Config.UPLOAD);
                finish();
            }
        }, 3000);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: called");
        // Registration happens only when the image list was non-empty, which onDestroy does not
        // check.
        unregisterReceiver(mReceiver);

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while images are uploading
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home item is consumed without action, so it cannot leave the screen
                // mid-upload.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // RtlContextWraper.wrap.
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_images);
        Log.d(TAG, "onCreate: called");


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        final TextView mToolbarName = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mToolbarName.setText(getString(R.string.uploadingImages));
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // setElevation exists only from Lollipop, so older versions keep the default toolbar.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            toolbar.setElevation(8);
        }
        getApi = ((Tarikkhooneh) getApplicationContext()).getApi();

        if (getIntent() != null) {
            Bundle bundle = getIntent().getBundleExtra("data");
            if (bundle != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<SelectProduct>>() {
                }.getType();
                // Gson needs the TypeToken to rebuild the generic ArrayList<SelectProduct> from
                // the JSON string stored under "picList".
                picList = gson.fromJson(SharePrefUtility.getConfig("picList", ""), type);

                imageList = Parcels.unwrap(bundle.getParcelable(IMAGES_URL));
                // With a missing or empty list, no receiver, views, adapter or service are set up,
                // and the screen stays blank.
                if (imageList != null && imageList.size() > 0) {
                    registerProgressReceiver();
                    rv_uploadingImages = findViewById(R.id.rv_uploadingImages);
                    img_done = findViewById(R.id.img_done);

                    layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                    rv_uploadingImages.setLayoutManager(layoutManager);
                    ((SimpleItemAnimator) rv_uploadingImages.getItemAnimator()).setSupportsChangeAnimations(false);

                    mAdapter = new UploadingImagesAdapter(imageList, getApplicationContext());
                    rv_uploadingImages.setAdapter(mAdapter);


                    Intent intent = new Intent(this, UploadService.class);
                    Bundle serviceBundle = new Bundle();
                    // The service gets the same list, wrapped with Parceler under IMAGES_URL
                    // inside a "data" bundle, the same way this activity received it.
                    serviceBundle.putParcelable(IMAGES_URL, Parcels.wrap(imageList));
                    intent.putExtra("data", serviceBundle);
                    startService(intent);
                }
            }
        }
    }

    private void registerProgressReceiver() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(mBroadcastCompleteUpload);
        mIntentFilter.addAction(mBroadcastFailedUpload);
        mIntentFilter.addAction(mBroadcastProgress);
        mIntentFilter.addAction(mBroadcastUploadAll);
        mIntentFilter.addAction(mBroadcastNotExist);
        registerReceiver(mReceiver, mIntentFilter);
    }

    /**
     * A completion is matched by item id rather than by position: the first item whose getItemId
     * equals positionOrderItem is marked uploaded. Every event, including plain progress, then
     * reaches the adapter through a Handler post, so updates keep their arrival order, each
     * shifted by 2000 ms.
     */
    private void handleProgress(final int position, final boolean is_complete, final boolean isPregress, final int progress, final int positionOrderItem) {
        if (is_complete) {
            for (int i = 0; i < imageList.size(); i++) {
                if (imageList.get(i).getItemId() == positionOrderItem) {
                    imageList.get(i).setUploadCompleted(true);
                    break;
                }
            }
        }

        //با کمک هندلر لازم هست تا بعد از 2 ثانیه عملیات
        //نمایش درصد بارگدزاری تصویر نمایش داده شود

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mAdapter.setProgress(progress, position, is_complete, isPregress, positionOrderItem);
            }
        }, 2000);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Registers the receiver again on every resume, on top of the registration made in
        // onCreate.
        registerProgressReceiver();
    }
}
