/*
 * Lets the user crop a local image to an aspect ratio and minimum size given in the intent, then
 * writes the crop as a JPEG into the pictures directory and returns to the caller. onCreate reads
 * the extras and calls showImage, which decodes the file into the CropImageView; renderCroper then
 * picks the ratio from the image's shape and EXIF orientation. The approve menu item takes the
 * cropped bitmap, can check its ratio against OriginWidth/OriginHeight, and starts the Crop task.
 * Crop writes the file in the background, then on the UI thread checks the file header, marks the
 * matching entry in Config's shared package lists as cropped, and sets the Config.CROP result. An
 * external editor can be opened with request code 100, after which the image is reloaded.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CropActivity extends AppCompatActivity {

    private static final String TAG = CropActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private ProgressDialog mProgressDialog;
    private CropImageView img;
    private IconTextView rotate, edit;
    /**
     * The sizes stay strings and are parsed on each use; the rotate button swaps minWidth and
     * minHeight.
     */
    private String imageUrl, minWidth, minHeight;
    /**
     * These give the ratio required when forceScale is set; they stay 0 when the extras lack them.
     */
    private int OriginWidth, OriginHeight;
    /**
     * pos is sent back to the caller in the result intent.
     */
    private int pos = 0;
    private Crop crop;
    /**
     * "multi" or "single" selects which Config list is marked after a crop; any other value sends
     * pos back as "postion" instead.
     */
    private String from = "";
    /**
     * listPosition is the index of the inner list in Config.multiPackageList.
     */
    private int listPosition = 0;
    private int realHeight;
    private boolean forceScale = false;
    private boolean isEdited = false;
    /**
     * bitmap is the full decoded source image; onDestroy recycles it.
     */
    Bitmap bitmap;
    ExifInterface exif;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("testLifeCycle", "onDestroy: called");
        // The view and EXIF references are cleared only when a live bitmap exists, but the task is
        // cancelled either way.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            img.setImageBitmap(null);
            img = null;
            exif = null;
        }
        if (crop != null) {
            // After cancel, doInBackground and onPostExecute check isCancelled, so no file is
            // written or result set once the activity is gone.
            crop.cancel(true);
            crop = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by the one RtlContextWraper.wrap returns, before any view
        // is inflated.
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        Log.d("testLifeCycle", "onCreate: called");

        mToolbar = findViewById(R.id.toolbar);
        ((TextView) mToolbar.findViewById(R.id.toolbar_title)).setText(getString(R.string.crop));
        setSupportActionBar(mToolbar);
        ActionBar bar = getSupportActionBar();
        // Home shows a right-pointing arrow; selecting it finishes with no result set, so the
        // caller gets RESULT_CANCELED.
        bar.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right).colorRes(R.color.white).actionBarSize());
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(false);

        // View.setElevation exists only from Lollipop on.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            mToolbar.setElevation(8.0F);
        }

        img = (CropImageView) findViewById(R.id.cropImageView);
        rotate = (IconTextView) findViewById(R.id.img_rotate);
        edit = (IconTextView) findViewById(R.id.img_edit);

        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle.getString("imageUrl") != null) {
                imageUrl = bundle.getString("imageUrl");
            }
            if (bundle.getString("minWidth") != null) {
                minWidth = bundle.getString("minWidth");
            }
            // getBoolean returns false when the key is absent, so only a true value changes the
            // default.
            if (bundle.getBoolean("forceScale") == true) {
                forceScale = bundle.getBoolean("forceScale");
            }
            if (bundle.getString("minHeight") != null) {
                minHeight = bundle.getString("minHeight");
            }
            // These are parsed from strings; a non-numeric value throws NumberFormatException.
            if (bundle.getString("OriginWidth") != null) {
                OriginWidth = Integer.valueOf(bundle.getString("OriginWidth"));
            }
            if (bundle.getString("OriginHeight") != null) {
                OriginHeight = Integer.valueOf(bundle.getString("OriginHeight"));
            }
            if (bundle.getString("fromWhere") != null) {
                from = bundle.getString("fromWhere");
            }
            // getInt returns 0 for a missing key, so an absent key and -1 both leave listPosition
            // at 0.
            if (bundle.getInt("multiPackageListPos") != -1) {
                listPosition = bundle.getInt("multiPackageListPos");
            }
            realHeight = bundle.getInt("realHeight");
            pos = bundle.getInt("position");
            // minWidth and minHeight must both be numeric strings here, as parseInt throws on null
            // or text.
            showImage(imageUrl, Integer.parseInt(minWidth), Integer.parseInt(minHeight));
        }

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the view's rotation is 0, each tap applies the swapped ratio and then
                // swaps the stored strings, so taps toggle: with 1500x1000 the first tap sets
                // 1000:1500, the second 1500:1000.
                if ((int) img.getRotation() == 0) {
                    img.setMinCropResultSize(Integer.parseInt(minHeight), Integer.parseInt(minWidth));
                    img.setAspectRatio(Integer.parseInt(minHeight), Integer.parseInt(minWidth));
                    String h = minHeight;
                    String w = minWidth;
                    minWidth = h;
                    minHeight = w;
                }
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor counts as installed when it has a launch intent; its result comes
                // back in onActivityResult as request code 100.
                if (getPackageManager().getLaunchIntentForPackage("com.tallenex.picchapeditor") != null) {
                    Intent intent = new Intent("com.tallenex.picchapeditor.EDITPIC_ROTATE");
                    intent.putExtra("image_path", imageUrl);
                    startActivityForResult(intent, 100);
                } else {
                    Utils.showSnackBar(mToolbar, getApplicationContext(), getString(R.string.install_picchapEditor));
                    // The condition compares a constant with itself, so the store page opens
                    // whenever the editor is missing; a failure to start it is ignored.
                    if ("cafeBazaar".equalsIgnoreCase("cafeBazaar")) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("https://cafebazaar.ir/app/com.tallenex.picchapeditor/?l=fa"));
                            startActivity(i);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });

    }

    private void showImage(String imageUrl, int minW, int minH) {
        try {
            String path = Utils.toDecimal(imageUrl);
            File file = new File(path);
            Uri uri = Uri.fromFile(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds false the whole image is decoded, and outWidth/outHeight are
            // filled in by that decode.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(Utils.toDecimal(file.getAbsolutePath()),options);
            if (bitmap!= null) {
                int width = options.outWidth;
                int height = options.outHeight;
                img.setImageBitmap(bitmap);
                // The view gets the bitmap at once and then loads the same file by URI; Crop later
                // takes the output file name from this URI.
                img.setImageUriAsync(uri);
                renderCroper(0, minW, minH, 0, width, height, path, uri);
            }
        } catch (Exception e) {
            Utils.showSnackBar(mToolbar, getApplicationContext(), "لطفا عکس را حذف و مجدد اتخاب کنید.");
            e.printStackTrace();
        }

    }

    /**
     * A landscape image with no EXIF rotation gets minW:minH; a rotated landscape image (90, 180
     * or 270) or any portrait image gets minH:minW. Example: with minW 1500 and minH 1000, a
     * 4000x3000 photo at 0 gets 1500:1000, while the same photo at 90 or a 3000x4000 photo gets
     * 1000:1500.
     */
    private void renderCroper(int sampleSize, int minW, int minH, int imgOritention, int width, int height, String file_name, Uri uri) {
        int ori = getCameraPhotoOrientation(getApplicationContext(), uri, file_name);
        Log.d(TAG, "renderCroper: ori>>>> " + ori);
        if (width >= height) {
            if (ori == 0) {
                img.setMinCropResultSize(minW, minH);
                img.setAspectRatio(minW, minH);
            } else {
                img.setMinCropResultSize(minH, minW);
                img.setAspectRatio(minH, minW);
            }
            // forceScale resets only the aspect ratio to minW:minH; the minimum result size keeps
            // the value just set.
            if (forceScale)
                img.setAspectRatio(minW, minH);
        } else {
            img.setMinCropResultSize(minH, minW);
            img.setAspectRatio(minH, minW);
            if (forceScale)
                img.setAspectRatio(minW, minH);
        }
        // Auto zoom is turned off so the view does not zoom in as the crop window is resized.
        img.setAutoZoomEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.crop_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This runs each time the menu is prepared, including after invalidateOptionsMenu rebuilds
        // it, so the icon is set again on the new item.
        menu.findItem(R.id.menu_approve).setIcon(new IconDrawable(this, MaterialIcons.md_check).colorRes(R.color.white).actionBarSize());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_approve:
                // The item is disabled so a second tap cannot start another crop; it is enabled
                // again when there is no image, when the forceScale ratio check fails, or (the menu
                // made again) when the crop is not written.
                item.setEnabled(false);
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                // The crop is taken on the UI thread while the dialog is showing; only the file
                // write runs in the background.
                Bitmap croppedBitmap = img.getCroppedImage();

                // With no image loaded there is nothing to crop.
                if (croppedBitmap == null) {
                    item.setEnabled(true);
                    Utils.showSnackBar(rotate, getApplicationContext(), getString(R.string.cropFailed));
                    mProgressDialog.dismiss();
                } else if (forceScale) {
                    // The ratios are compared as fractions, to a hundredth: 1200x800 matches
                    // 1800x1200, 1000x1000 does not match 1100x1000, and a missing origin height
                    // matches nothing.
                    if (Math.abs((float) croppedBitmap.getWidth() / croppedBitmap.getHeight() - (float) OriginWidth / OriginHeight) < 0.01f) {
                        Uri uri = img.getImageUri();
                        crop = new Crop(croppedBitmap, uri);
                        crop.execute();
                    } else {
                        item.setEnabled(true);
                        Utils.showSnackBar(rotate, getApplicationContext(), getString(R.string.froce_scale));
                        mProgressDialog.dismiss();
                    }
                } else {
                    Uri uri = img.getImageUri();
                    crop = new Crop(croppedBitmap, uri);
                    crop.execute();
                }
                break;
            // Finishing here sets no result, so the caller receives RESULT_CANCELED.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            // Memory is reported through Utils, and any failure of that report is ignored.
            Utils.sendMemoryToFabric("onLowMemory cropActivity");
        } catch (Exception e) {
        }
    }

    // Accepts a JFIF header in the first word or a PNG signature in the second word
    private Boolean isJPEG(File f) throws Exception {
        final DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        try {
            return ((input.readInt() == 0xffd8ffe0) || (input.readInt() == 0x89504e47));
        } finally {
            // The stream is closed even when readInt throws EOFException on a file shorter than
            // the bytes read; that exception still reaches the caller.
            input.close();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 100 is the request made by the edit button.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                img.clearImage();
                // The file at imageUrl is decoded again, with the current and possibly swapped
                // minWidth and minHeight.
                showImage(imageUrl, Integer.parseInt(minWidth), Integer.parseInt(minHeight));
                // isEdited is passed back to the caller in the crop result.
                isEdited = true;
            }else if (resultCode == RESULT_CANCELED){
                Utils.showSnackBar(rotate, getApplicationContext(), getString(R.string.unsuccess_edit));
            }
        }
    }

    /**
     * Crop is an inner class, so it reads and writes the activity's fields (mProgressDialog,
     * isEdited, from, pos) from onPostExecute on the UI thread.
     */
    class Crop extends AsyncTask<Void, Void, Void> {

        Uri uri;
        Bitmap croppedBitmap;
        /**
         * file stays null until the compressed image has been written.
         */
        File file;

        public Crop(Bitmap croppedBitmap, Uri uri) {
            this.uri = uri;
            this.croppedBitmap = croppedBitmap;

        }

        @Override
        protected Void doInBackground(Void... params) {
            // isFinishing is the activity's, so no file is written once the activity is closing.
            if (!isCancelled() && !isFinishing()) {
                try {
                    // The output takes the source file's last path segment, so a file of the same
                    // name in the pictures directory is overwritten.
                    String file_name = uri.getLastPathSegment().toString();
                    Log.d(TAG, " file_name : " + file_name);
                    File storage = new File(Utils.getPicturesDirectory());
                    File pictureFile = new File(storage, file_name);
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    // The crop is always saved as JPEG at quality 90, whatever the source format.
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    // If writing fails, file stays null, isJPEG then throws in onPostExecute, and
                    // that throw is caught there: the failure is shown and approve offered again.
                    file = pictureFile;
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // When cancelled or finishing, nothing is shown or returned, and the dialog is left to
            // the closing activity.
            if (!isCancelled() && !isFinishing()) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                Intent intent = new Intent();
                if (isEdited) {
                    intent.putExtra("isEdited", true);
                } else {
                    intent.putExtra("isEdited", false);
                }
                try {
                    if (isJPEG(file)) {
                        // The first entry whose first selected product has imageUrl as its path
                        // (ignoring case) is marked cropped; later duplicates are left unchanged.
                        if ("multi".equalsIgnoreCase(from)) {
                            for (int i = 0; i < Config.multiPackageList.get(listPosition).size(); i++) {
                                if (!TextUtils.isEmpty(Config.multiPackageList.get(listPosition).get(i).getSelectProductOrderList().get(0).getUrlPath())
                                        && Config.multiPackageList.get(listPosition).get(i).getSelectProductOrderList().get(0).getUrlPath().equalsIgnoreCase(imageUrl)) {
                                    Config.multiPackageList.get(listPosition).get(i).getSelectProductOrderList().get(0).setCrop(true);
                                    break;
                                }
                            }
                        } else if ("single".equalsIgnoreCase(from)) {
                            for (int i = 0; i < Config.singlePackageList.size(); i++) {
                                if (!TextUtils.isEmpty(Config.singlePackageList.get(i).getSelectProductOrderList().get(0).getUrlPath())
                                        && Config.singlePackageList.get(i).getSelectProductOrderList().get(0).getUrlPath().equalsIgnoreCase(imageUrl)) {
                                    Config.singlePackageList.get(i).getSelectProductOrderList().get(0).setCrop(true);
                                    break;
                                }
                            }
                        } else {
                            // Only in this branch does the position also go out under the key
                            // "postion"; "viewPosition" is set below in every case.
                            intent.putExtra("postion", pos);
                        }
                        intent.putExtra("viewPosition", pos);
                        // The Handler is made on the UI thread, so the result is set and the
                        // activity finished about 100 ms later on that thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setResult(Config.CROP, intent);
                                finish();
                            }
                        }, 100);
                    } else {
                        Utils.showSnackBar(rotate, getApplicationContext(), getString(R.string.cropFailed));
                        // Rebuilding the menu inflates a new approve item, which is enabled again
                        // for another try.
                        invalidateOptionsMenu();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showSnackBar(rotate, getApplicationContext(), getString(R.string.cropFailed));
                    invalidateOptionsMenu();
                }

            }
        }
    }

    /**
     * Returns the EXIF rotation in degrees; a normal or missing tag, any flip or transpose value,
     * and any read failure all give 0.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }
}
