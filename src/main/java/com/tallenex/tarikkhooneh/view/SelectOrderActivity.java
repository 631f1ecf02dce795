/*
 * Lets the user step through the images in the shared Config.selectProducts list. For each image
 * the user picks a category and a size, sets a quantity, crops the picture and records each choice
 * as an order on that image. Categories come from JSON stored in preferences; clicking a category
 * builds the size row, and clicking a size sets the quantity limits, the crop frame and, when
 * price tiers exist, the unit price. The insert button either adds a new order or updates the
 * existing one for the same category and size: a new order's cropped bitmap is saved by a
 * background task, which appends the order when it finishes, and too-small crops are refused.
 * reInitView rebuilds the screen for one image index after navigation, deletion and results from
 * SelectedProductActivity. The click handlers must set the instance fields (selectedImageUrl, min,
 * max, width, height, productPrices, currentPrice) before insertInList or editOrder read them.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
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
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.InstagramUrlModel;
import com.tallenex.tarikkhooneh.model.PhotoModel;
import com.tallenex.tarikkhooneh.model.Product;
import com.tallenex.tarikkhooneh.model.ProductParent;
import com.tallenex.tarikkhooneh.model.ProductPrice;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.utils.ScreenSize;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Every lookup into Config.selectProducts matches the shown image by comparing its URL to
 * selectedImageUrl, ignoring case, so products sharing a URL are summed, edited and deleted
 * together.
 */
public class SelectOrderActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String PRODUCT_LIST = "product-list";
    public static final String USER_IMAGE_LIST = "user-image-list";
    /**
     * Besides being an extra key, INSTAGRAM is the PhotoModel type that the add-picture handler
     * gives to images whose path contains "Image-instagram-picchap".
     */
    public static final String INSTAGRAM = "instagram";
    public static final String USER_DESTINATION_LIST = "user-destination-list";
    public static final String INSTAGRAM_IMAGE_LIST = "instagram-image-list";
    /**
     * Filled by getImagesFromFolder with the file paths of the pictures directory, then pruned in
     * place to the paths that also appear in userDestinationPaths.
     */
    ArrayList<String> imageList = new ArrayList<String>();
    private Toolbar mToolbar;
    private RelativeLayout main_part;
    private CropImageView img;
    private TextView tv_totalPrice, tv_imageTitle, tv_previous, tv_next, tv_price, tv_count;
    private TextView dummy;
    private LinearLayout linear_finals, linear_parent, linear_type, linear_add_del, linear_previous, linear_next, progressBar;
    private Button btn_hit_qty;
    private IconTextView img_add, img_del, img_previous, img_next, img_rotate, img_add_pic, img_delete, img_edit;
    File[] listFile;
    /**
     * Category tree parsed in onCreate from the "product_list" preference. Each ProductParent
     * becomes one tab in linear_parent, and its Product list becomes the size tabs in linear_type.
     */
    private List<ProductParent> productList = new ArrayList<>();
    /**
     * Name and id of the tapped category and size tabs. reInitView resets them to "" and -1, and
     * insertInList and showOrders copy or compare them, so a tab must have been clicked before an
     * order is inserted.
     */
    private String selectedParentName = "";
    private String selectedChildName = "";
    private int selectedParentId = -1;
    private int selectedChildId = -1;
    /**
     * Path of the shown product; it is the key for every search of Config.selectProducts in this
     * class.
     */
    private String selectedImageUrl = "";
    /**
     * Position of the shown product in Config.selectProducts. The next and previous buttons move
     * it, and reInitView wraps it at the ends.
     */
    private int currentIndex = 0;
    private ArrayList<String> userDestinationPaths;
    private boolean edit = false;
    /**
     * "category,size" label of the last selected size or tapped order row, in the same format as
     * the order rows' tags that editOrder searches.
     */
    private String currentItem = "";
    /**
     * Quantity limits and minimum pixel size of the selected size tab. width and height also
     * decide whether a cropped image is accepted in editOrder and SaveImage.onPostExecute.
     */
    private int min = 0;
    private int max = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Price tiers of the selected size. Every tier lookup in this class takes the price of the
     * last tier, in list order, whose up_to is at least the quantity.
     */
    private List<ProductPrice> productPrices = new ArrayList<>();
    /**
     * Pending background save of a cropped image; onDestroy cancels it so its completion code does
     * not run against a destroyed screen.
     */
    private SaveImage saveImage;
    /**
     * currentPrice is the unit price of the selected size for the quantity shown; totalPrice holds
     * the last computed sum of the shown image's orders.
     */
    private long currentPrice;
    private long totalPrice;
    private String instagram = "";
    private ArrayList<InstagramUrlModel> instagramUrlModels = new ArrayList<>();
    /**
     * "where" extra from the launching intent. When it equals "draft", leaving through the
     * add-picture button returns Config.FROM_DRAFT as the result code.
     */
    private String where = "";
    private LinearLayout warning;
    /**
     * Pixel size stored on the shown SelectProduct; renderCroper compares the two values to choose
     * a landscape or portrait crop frame.
     */
    private int realWidth;
    private int realHeight;
    private int currentMinWidth = 0;
    private int currentMinHeight = 0;
    /**
     * Set by handleImage when a saved order's crop rectangle is loaded; cropRect keeps that
     * rectangle.
     */
    private boolean hasCropPoint = false;
    private Rect cropRect;
    private String selectedPath = "";
    /**
     * True until handleImage restores a saved order's frame. While it is false, renderCroper
     * applies the size's width and height in the given order without checking the image
     * orientation.
     */
    private boolean setAspectRatio = true;

    /**
     * Identifies the tutorial sequence to the showcase library, which keeps its progress under
     * this id.
     */
    private static final String SHOWCASE_ID = "sequence example";
    private boolean isFirstTime;
    private static final String TAG = SelectOrderActivity.class.getSimpleName();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("testLifeCycle", "onDestroy: called");
        // Cancelling keeps SaveImage from writing if it has not started, and AsyncTask then calls
        // onCancelled instead of onPostExecute, so Config and the views are not touched after
        // destruction.
        if (saveImage != null) {
            saveImage.cancel(true);
            saveImage = null;
        }
        if (img != null) {
            img.clearImage();
            img = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("testLifeCycle", "onPause: ");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly; it opens the same confirmation as the home arrow, whose
        // OK clears the draft and the shared lists.
        showConfirmDialog();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // API 18 and below get the left-to-right locale and later levels right-to-left, the same
        // split used for the toolbar arrow and the order row layouts; it is applied again on every
        // resume.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Utils.setLocaleLTR(this);
        } else {
            Utils.setLocaleRTL(this);
        }
        Log.d("testLifeCycle", "onResume: ");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_orders);
        Log.d("testLifeCycle", "onCreate: called");

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setPadding(0, 0, 0, 0);
        TextView toolbar_title = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        toolbar_title.setText(getString(R.string.setting_product));

        // The next-step button saves the current Config.selectProducts as JSON under "draftList"
        // before handing the list to SelectedProductActivity. Its answer comes back through
        // onActivityResult under Config.SELECTED_PRODUCTS.
        LinearLayout linear_parent_next = (LinearLayout) mToolbar.findViewById(R.id.next_step);
        linear_parent_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePrefUtility.SaveConfig("draftList",new Gson().toJson(Config.selectProducts));
                Intent newIn=new Intent(SelectOrderActivity.this,SelectedProductActivity.class);
                newIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                newIn.putParcelableArrayListExtra("selected-products", Config.selectProducts);
                startActivityForResult(newIn, Config.SELECTED_PRODUCTS);
            }
        });


        setSupportActionBar(mToolbar);
        final ActionBar ab = getSupportActionBar();

        // The arrow points left on API 18 and below and right otherwise, matching the layout
        // direction chosen in onResume.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ab.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_left).colorRes(R.color.white).actionBarSize());
        } else {
            ab.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right).colorRes(R.color.white).actionBarSize());
        }
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mToolbar.setElevation(8);
        }

        main_part = (RelativeLayout) findViewById(R.id.main_part);
        // The main area takes 70% of the screen height. The crop view takes 35% on screens whose
        // R.string.screen is "hdpi" or "mdpi" and 39% elsewhere; for a 1920 px tall screen that is
        // 1344 px and (int) 748.8 = 748 px.
        float screenHeight = ScreenSize.getInstance().getScreenHeight(this);
        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) main_part.getLayoutParams();
        mainParams.height = (int) (screenHeight * 0.7);
        main_part.setLayoutParams(mainParams);
        img = (CropImageView) findViewById(R.id.img);

        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
        if (getString(R.string.screen).equalsIgnoreCase("hdpi") || getString(R.string.screen).equalsIgnoreCase("mdpi")) {
            imgParams.height = (int) (screenHeight * 0.35);
        } else {
            imgParams.height = (int) (screenHeight * 0.39);
        }
        img.setLayoutParams(imgParams);

        tv_totalPrice = (TextView) findViewById(R.id.tv_totalPrice);
        tv_imageTitle = (TextView) findViewById(R.id.tv_imageTitle);
        linear_previous = (LinearLayout) findViewById(R.id.linear_previous);
        img_previous = (IconTextView) findViewById(R.id.img_previous);
        tv_previous = (TextView) findViewById(R.id.tv_previous);
        linear_next = (LinearLayout) findViewById(R.id.linear_next);
        tv_next = (TextView) findViewById(R.id.tv_next);
        img_next = (IconTextView) findViewById(R.id.img_next);
        linear_finals = (LinearLayout) findViewById(R.id.linear_finals);
        tv_price = (TextView) findViewById(R.id.tv_price);
        btn_hit_qty = (Button) findViewById(R.id.btn_hit_qty);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);
        img_add = (IconTextView) findViewById(R.id.img_add);
        tv_count = (TextView) findViewById(R.id.tv_count);
        img_del = (IconTextView) findViewById(R.id.img_del);
        linear_type = (LinearLayout) findViewById(R.id.linear_type);
        linear_parent = (LinearLayout) findViewById(R.id.linear_parent);
        img_rotate = (IconTextView) findViewById(R.id.img_rotate);
        img_add_pic = (IconTextView) findViewById(R.id.img_add_pic);


        img_delete = (IconTextView) findViewById(R.id.img_delete);
        linear_add_del = (LinearLayout) findViewById(R.id.linear_add_del);
        warning = (LinearLayout) findViewById(R.id.warning);

        //set click listeners
        img_add.setOnClickListener(this);
        img_del.setOnClickListener(this);
        img_add_pic.setOnClickListener(this);
        img_delete.setOnClickListener(this);
        btn_hit_qty.setOnClickListener(this);
        linear_next.setOnClickListener(this);
        linear_previous.setOnClickListener(this);
        img_rotate.setOnClickListener(this);

        // Anchor for the tutorial step about choosing the crop area.
        dummy = (TextView) findViewById(R.id.dummy);
        //show product category
        Gson gson = new Gson();
        // TypeToken carries the generic List type to Gson. An empty preference string parses to
        // null, which skips building the tabs here.
        Type type = new TypeToken<List<ProductParent>>() {
        }.getType();
        productList = gson.fromJson(SharePrefUtility.getConfig("product_list", ""), type);
        if (productList != null) {
            setProductCategory();
        }
        // With images already in Config, the screen opens on the last one; reInitView rebuilds the
        // tabs itself.
        if (Config.selectProducts != null && Config.selectProducts.size() > 0) {
            if (Config.selectProducts != null && Config.selectProducts.size() > 0) {
                reInitView(Config.selectProducts.size() - 1, "");
            } else {
                initView(currentIndex);
                setColorOfNextAndPreviousButtonColor();
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    if (!TextUtils.isEmpty(extras.getString("from")) && linear_parent.getChildCount() > 0) {
                        int index = 0;
                        for (int i = 0; i < linear_parent.getChildCount(); i++) {
                            if (linear_parent.getChildAt(i).getTag().toString().equalsIgnoreCase(extras.getString("from"))) {
                                index = i;
                                break;
                            }
                        }
                        linear_parent.getChildAt(index).performClick();
                    }
                }
            }

        } else {
            // Otherwise the images come from the "fromDraft" extra. When that list is not empty,
            // "position" must hold a decimal integer because it is parsed directly; "where" is
            // kept for the add-picture button.
            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    Config.selectProducts = extras.getParcelableArrayList("fromDraft");
                    String position = extras.getString("position");
                    where = extras.getString("where");
                    if (Config.selectProducts != null && Config.selectProducts.size() > 0) {
                        reInitView(Integer.parseInt(position), "");
                    }
                }
            }
        }
        // The tutorial is posted to start 500 ms after onCreate, and its config passes 1000 ms as
        // the delay for its items.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                presentShowcaseSequence(1000);
            }
        }, 500);

    }

    /**
     * Chains tutorial steps over the category tabs, size tabs, quantity controls, crop area,
     * rotate, delete, insert and add-picture buttons, and the approve menu item. The steps appear
     * in the order they are added.
     */
    private void presentShowcaseSequence(int delay) {
        ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(delay);
        MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this, SHOWCASE_ID);
        sequence.setOnItemShownListener(new MaterialShowcaseSequence.OnSequenceItemShownListener() {
            @Override
            public void onShow(MaterialShowcaseView itemView, int position) {
            }
        });
        sequence.setConfig(config);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(linear_parent)
                .setDismissText("")
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.transparentColor))
                .setContentText("در این قسمت باید مشخص شود که تمایل داریدعکس روی چه نوع کاغذ چاپی چاپ شود")
                .withRectangleShape(true)
                .build()
        );
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(linear_type)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.transparentColor))
                .setDismissText("")
                .setContentText("سایزی که میخواهید عکس چاپ شود را انتخاب نمایید")
                .withRectangleShape()
                .build()
        );
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(linear_add_del)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.transparentColor))
                .setDismissText("")
                .setContentText(" تعداد چاپ عکس را مشخص کنید")
                .withRectangleShape()
                .build()
        );
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(dummy)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.transparentColor))
                .setDismissText("")
                .withoutShape()
                .setContentText("قسمتی از عکس را که میخواهید برش بخورد را مشخص کنید")
                .withRectangleShape()
                .build()
        );
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(img_rotate)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.transparentColor))
                .setDismissText("")
                .setContentText("در صورت تمایل میتوانید عکس را بچرخانید")
                .withRectangleShape()
                .build()
        );

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(img_delete)
                .setMaskColour(getResources().getColor(R.color.transparentColor))
                .setDismissText("")
                .setDismissOnTouch(true)
                .setContentText("عکس را در صورت تمایل میتوانید حذف نمایید ")
                .withRectangleShape()
                .build()
        );

        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(btn_hit_qty)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.transparentColor))
                .setDismissText("")
                .setContentText("جهت ثبت هر گونه تغییر باید دکمه ثبت را انتخاب کنید")
                .withRectangleShape()
                .build()
        );
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(img_add_pic)
                .setDismissOnTouch(true)
                .setMaskColour(getResources().getColor(R.color.transparentColor))
                .setDismissText("")
                .setContentText("در صورت تمایل میتوانید عکس دیگری را جهت چاپ به سفارش خود اضافه نمایید")
                .withRectangleShape()
                .build()
        );


        // The sequence is started only inside this block, so when the approve menu view is not in
        // the hierarchy at this moment, no tutorial step is shown at all.
        View view = findViewById(R.id.menu_approve);

        if (view != null) {

            sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                    .setTarget(view)
                    .setShapePadding(96)
                    .setDismissOnTouch(true)
                    .setMaskColour(getResources().getColor(R.color.transparentColor))
                    .setDismissText("")
                    .setContentText("جهت تایید سفارشات خود و رفتن به مرحله بعد این قسمت را انتخاب نمایید ")
                    .build());
            sequence.start();
        }
    }

    /**
     * Multiplies the red, green and blue of each pixel by its own factor, keeps alpha, and writes
     * into a new bitmap of the same size and config. Products are truncated toward zero, so factor
     * 0.5 turns a channel of 41 into 20. Color.argb packs the values without clamping, so the
     * factors decide whether the channels stay within 0 to 255.
     */
    private Bitmap doColorFilter(Bitmap src, double rBrightness, double gBrightness, double bBrightness) {

        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap bmOut = Bitmap.createBitmap(w, h, src.getConfig());

        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                int pixels = src.getPixel(x, y);

                int A = Color.alpha(pixels);
                int R = Color.red(pixels);
                int G = Color.green(pixels);
                int B = Color.blue(pixels);

                R = (int) (R * rBrightness);
                G = (int) (G * gBrightness);
                B = (int) (B * bBrightness);

                bmOut.setPixel(x, y, Color.argb(A, R, G, B));
            }
        }

        return bmOut;
    }

    private void setProductCategory() {
        if (productList != null) {
            for (int i = 0; i < productList.size(); i++) {
                // One equally weighted tab is inflated per category and tagged with its title, so
                // handleImage and onCreate can find it again by name.
                final TextView tv = (TextView) this.getLayoutInflater().inflate(R.layout.tv_parent, null);
                final LinearLayout.LayoutParams mLayoutParams =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mLayoutParams.weight = 1;
                tv.setText(productList.get(i).getTitle());
                tv.setTag(productList.get(i).getTitle());
                tv.setLayoutParams(mLayoutParams);
                final int finalI = i;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the selected state and bold face on every tab before marking
                        // this one leaves a single highlighted category.
                        for (int i = 0; i < linear_parent.getChildCount(); i++) {
                            linear_parent.getChildAt(i).setSelected(false);
                            ((TextView) linear_parent.getChildAt(i)).setTypeface(Utils.getTypefaceNormal(getApplicationContext()));
                        }
                        selectedParentName = productList.get(finalI).getTitle();
                        selectedParentId = productList.get(finalI).getId();
                        tv.setSelected(true);
                        tv.setTag(selectedParentName);
                        tv.setTypeface(Utils.getTypefaceBold(getApplicationContext()));
                        // A category without sizes empties the size row but leaves the previous
                        // size's selection fields as they were.
                        if (productList.get(finalI).getProducts() != null && productList.get(finalI).getProducts().size() > 0) {
                            makeChildView(productList.get(finalI).getProducts());
                        } else {
                            linear_type.removeAllViews(); // remove not necessary view if have some
                        }
                    }
                });

                linear_parent.addView(tv);

            }
            // Clicking the first tab straight away selects a category and, through makeChildView,
            // its first size. The selection fields, prices and crop frame are therefore set before
            // the user can insert an order.
            linear_parent.getChildAt(0).performClick();
        }
    }

    /**
     * Hides both navigation buttons when the list holds exactly one image. It never makes them
     * visible, so with more images they keep the visibility they already have.
     */
    private void setColorOfNextAndPreviousButtonColor() {
        if (Config.selectProducts.size() == 1) {
            linear_previous.setVisibility(View.GONE);
            linear_next.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the size row for one category. Each tab's click loads that size's limits, prices
     * and crop frame into the fields that insertInList and editOrder later read.
     */
    private void makeChildView(final List<Product> submenu) {
        //handle child of parent view
        //remove the remains child view if we have some
        linear_type.removeAllViews();
        for (int i = 0; i < submenu.size(); i++) {
            final TextView tv = (TextView) this.getLayoutInflater().inflate(R.layout.tv_child, null);
            final LinearLayout.LayoutParams mLayoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            mLayoutParams.weight = 1;
            tv.setText(submenu.get(i).getTitle());
            tv.setLayoutParams(mLayoutParams);
            tv.setTag(submenu.get(i).getTitle());
            final int finalI = i;
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long price = 0;
                    for (int i = 0; i < linear_type.getChildCount(); i++) {
                        linear_type.getChildAt(i).setSelected(false);
                        ((TextView) linear_type.getChildAt(i)).setTextColor(getResources().getColor(R.color.font));
                        ((TextView) linear_type.getChildAt(i)).setGravity(Gravity.CENTER);
                    }
                    selectedChildName = submenu.get(finalI).getTitle();
                    selectedChildId = submenu.get(finalI).getId();
                    // Same "category,size" format as the order row tags, so showOrders can hand it
                    // straight to editOrder.
                    currentItem = selectedParentName + "," + selectedChildName;
                    tv.setSelected(true);
                    tv.setTextColor(getResources().getColor(R.color.font));
                    tv.setTag(selectedChildName);
                    tv.setGravity(Gravity.CENTER);
                    // The count is reset to the size's minimum before the price lookup, so the
                    // lookup below sees count equal to min and always takes its second branch.
                    tv_count.setText(submenu.get(finalI).getMin_quantity() + "");
                    min = submenu.get(finalI).getMin_quantity();
                    max = submenu.get(finalI).getMax_quantity();
                    width = submenu.get(finalI).getMin_width();
                    height = submenu.get(finalI).getMin_height();
                    productPrices = submenu.get(finalI).getPrices();
                    // The loop does not stop at the first match; the last tier in list order whose
                    // up_to covers the count wins. With tiers (up_to 10: 5000), (50: 4000) and
                    // (100: 3000) and a count of 20, the first tier is skipped, the second sets
                    // 4000 and the third overrides it with 3000. When no tier matches, the price
                    // stays 0.
                    if (productPrices != null && productPrices.size() > 0) {
                        for (int i = 0; i < productPrices.size(); i++) {
                            if (Integer.parseInt(tv_count.getText().toString()) < min) {
                                if (min <= productPrices.get(i).getUp_to()) {
                                    price = productPrices.get(i).getPrice();
                                }
                            } else {
                                if (Integer.parseInt(tv_count.getText().toString()) <= productPrices.get(i).getUp_to()) {
                                    price = productPrices.get(i).getPrice();
                                }
                            }

                        }
                        currentPrice = price;
                        // The price line shows the unit price times the minimum quantity, matching
                        // the count just reset above.
                        tv_price.setText(Utils.addThousandSeparator(currentPrice * min) + " " + getString(R.string.toman));
                    }
                    // An empty path is passed, so the orientation lookup in renderCroper yields 0
                    // and the frame follows only realWidth, realHeight and setAspectRatio.
                    renderCroper(submenu.get(finalI).getMin_dpi(), submenu.get(finalI).getMin_width(), submenu.get(finalI).getMin_height(), submenu.get(finalI).getMin_quantity(), "");
                }
            });
            linear_type.addView(tv);
        }

        // Clicking the first size means that selecting a category that has sizes always ends with
        // a size selected.
        if (linear_type.getChildCount() > 0) {
            linear_type.getChildAt(0).performClick();
        }
    }


    /**
     * Reads the EXIF orientation of the file and returns 90, 180 or 270 for the matching rotate
     * tags. Every other tag value, mirrored ones included, and any exception give 0. The content
     * resolver is notified about the file URI before the read.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath) {
        int rotate = 0;
        try {

            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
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

    /**
     * Chooses the crop frame orientation for a size of min_width by min_height. With
     * setAspectRatio true, a landscape or square image without EXIF rotation keeps width by
     * height, while a rotated or portrait image gets height by width; with it false, the size is
     * used as given. A 15 by 10 size thus gives a 15:10 frame on a 4000x3000 photo and 10:15 on a
     * 3000x4000 one, and the minimum crop result size follows the same orientation.
     */
    private void renderCroper(int min_dpi, int min_width, int min_height, int min_quantity, String newSelected) {
        Uri imageUri = Uri.fromFile(new File(newSelected));
        int rotate = getCameraPhotoOrientation(getApplicationContext(), imageUri, newSelected);
        if (realWidth >= realHeight && setAspectRatio) {
            if (rotate == 0) {
                img.setMinCropResultSize(min_width, min_height);
                img.setAspectRatio(min_width, min_height);
            } else {
                img.setMinCropResultSize(min_height, min_width);
                img.setAspectRatio(min_height, min_width);
            }
        } else {
            if (setAspectRatio) {
                img.setMinCropResultSize(min_height, min_width);
                img.setAspectRatio(min_height, min_width);
            } else {
                img.setMinCropResultSize(min_width, min_height);
                img.setAspectRatio(min_width, min_height);
            }

        }
        // These are kept as the frame got them, so the rotate button can swap them later.
        currentMinWidth = img.getAspectRatio().first;
        currentMinHeight = img.getAspectRatio().second;
        // Auto-zoom is turned off so the view does not zoom in on its own while the crop window is
        // adjusted.
        img.setAutoZoomEnabled(false);

    }

    /**
     * Turns picked image paths into SelectProduct entries appended to Config.selectProducts, each
     * with its pixel size, density and one placeholder order, then shows the product at
     * currentIndex.
     */
    private void getImagesFromFolder(ArrayList<String> urls) {
        File f = new File(Utils.getPicturesDirectory());
        // Every entry of the pictures directory is collected first, by absolute path.
        if (f.isDirectory()) {
            listFile = f.listFiles();
            for (int i = 0; i < listFile.length; i++) {
                imageList.add(listFile[i].getAbsolutePath());
            }

        }
        // The backward loop lets remove(i) run without skipping entries. A path stays only when it
        // equals, ignoring case, one of userDestinationPaths; with userDestinationPaths null or
        // urls empty, every path is removed.
        for (int i = (imageList.size() - 1); i >= 0; i--) {
            boolean flag = false;
            if (userDestinationPaths != null && urls.size() > 0) {
                for (int j = 0; j < userDestinationPaths.size(); j++) {
                    if (imageList.get(i).equalsIgnoreCase(userDestinationPaths.get(j))) {
                        flag = true;
                        break;
                    }
                }
            }
            if (!flag) {
                imageList.remove(i);
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds false the whole bitmap is decoded. outWidth and outHeight are
        // read from the options afterwards and give the file's full pixel size.
        options.inJustDecodeBounds = false;
        if (imageList != null && imageList.size() > 0) {
            for (int i = 0; i < imageList.size(); i++) {
                Bitmap image = BitmapFactory.decodeFile(imageList.get(i), options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                int density = options.inDensity;
                SelectProduct product = new SelectProduct();
                product.setImageUrl(imageList.get(i));
                // The original URL is matched by file name: the URL's last segment, slash
                // included, must occur in the kept path's last segment. "/sdcard/DCIM/IMG_1.jpg"
                // gives "/IMG_1.jpg", which matches "/pics/IMG_1.jpg" and "/pics/IMG_1.jpg.bak"
                // but not "/pics/a_IMG_1.jpg"; a later match overwrites an earlier one.
                for (int j = 0; j < urls.size(); j++) {
                    if (imageList.get(i).substring(imageList.get(i).lastIndexOf("/")).contains(urls.get(j).substring(urls.get(j).lastIndexOf("/")))) {
                        product.setOriginalUrl(urls.get(j));
                    }
                }
                product.setImageTitle(imageList.get(i).substring(imageList.get(i).lastIndexOf("/") + 1, imageList.get(i).length()));
                product.setPrice(0);
                product.setHeight(imageHeight);
                product.setWidth(imageWidth);
                product.setDensity(density);
                // Paths carrying this marker take their thumbnail, download URL and a copy of
                // their model from the instagramUrlModels entry with the same path.
                if (imageList.get(i).contains("Image-instagram-picchap")) {
                    if (instagramUrlModels != null && instagramUrlModels.size() > 0) {
                        for (int j = 0; j < instagramUrlModels.size(); j++) {
                            if (instagramUrlModels.get(j).getPath().equalsIgnoreCase(imageList.get(i))) {
                                product.setThumbnail(instagramUrlModels.get(j).getThumbnail());
                                product.setDownloadUrl(instagramUrlModels.get(j).getStandardResolution());
                                InstagramUrlModel model = new InstagramUrlModel();
                                model.setTitle(instagramUrlModels.get(j).getTitle());
                                model.setThumbnail(instagramUrlModels.get(j).getThumbnail());
                                model.setHighResolution(instagramUrlModels.get(j).getHighResolution());
                                model.setStandardResolution(instagramUrlModels.get(j).getStandardResolution());
                                product.setInstagramUrlModel(model);
                            }
                        }
                    }
                }
                //initialize  default item
                List<SelectProductOrder> selectProductOrderList = new ArrayList<>();
                // The placeholder order, with zero ids and empty names, is why initView checks for
                // more than one order and why makeOrders stops its rebuild loop before index 0.
                SelectProductOrder order = new SelectProductOrder();
                order.setPrice(0);
                order.setParentId(0);
                order.setType("");
                order.setTypeId(0);
                order.setParent("");
                selectProductOrderList.add(order);
                product.setSelectProductOrderList(selectProductOrderList);
                Config.selectProducts.add(product);
            }


        } else {
            // When no folder file survives the filter, products are built straight from urls
            // without an original URL; here the copied model also receives the path.
            if (urls != null && urls.size() > 0) {
                for (int i = 0; i < urls.size(); i++) {
                    Bitmap image = BitmapFactory.decodeFile(urls.get(i), options);
                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;
                    int density = options.inDensity;
                    SelectProduct product = new SelectProduct();
                    product.setImageUrl(urls.get(i));
                    product.setImageTitle(urls.get(i).substring(urls.get(i).lastIndexOf("/") + 1, urls.get(i).length()));
                    product.setPrice(0);
                    product.setHeight(imageHeight);
                    product.setWidth(imageWidth);
                    product.setDensity(density);
                    if (urls.get(i).contains("Image-instagram-picchap")) {
                        if (instagramUrlModels != null && instagramUrlModels.size() > 0) {
                            for (int j = 0; j < instagramUrlModels.size(); j++) {
                                if (instagramUrlModels.get(j).getPath().equalsIgnoreCase(urls.get(i))) {
                                    product.setThumbnail(instagramUrlModels.get(j).getThumbnail());
                                    product.setDownloadUrl(instagramUrlModels.get(j).getStandardResolution());
                                    InstagramUrlModel model = new InstagramUrlModel();
                                    model.setPath(urls.get(i));
                                    model.setTitle(instagramUrlModels.get(j).getTitle());
                                    model.setThumbnail(instagramUrlModels.get(j).getThumbnail());
                                    model.setHighResolution(instagramUrlModels.get(j).getHighResolution());
                                    model.setStandardResolution(instagramUrlModels.get(j).getStandardResolution());
                                    product.setInstagramUrlModel(model);
                                }
                            }
                        }
                    }
                    //initialize  default item
                    List<SelectProductOrder> selectProductOrderList = new ArrayList<>();
                    SelectProductOrder order = new SelectProductOrder();
                    order.setPrice(0);
                    order.setParentId(0);
                    order.setType("");
                    order.setTypeId(0);
                    order.setParent("");
                    selectProductOrderList.add(order);
                    product.setSelectProductOrderList(selectProductOrderList);
                    Config.selectProducts.add(product);
                }
            }
        }
        initView(currentIndex);
        setColorOfNextAndPreviousButtonColor();
    }

    /**
     * Loads the product at index into the crop view, the title and the total. realWidth and
     * realHeight are set before showImage because renderCroper reads them. Any exception, such as
     * an index outside the list, is printed and leaves the screen partly updated.
     */
    private void initView(int index) {
        try {
            if (Config.selectProducts != null && Config.selectProducts.size() > 0) {
                realWidth = Config.selectProducts.get(index).getWidth();
                realHeight = Config.selectProducts.get(index).getHeight();
                showImage(Config.selectProducts.get(index).getImageUrl());
                tv_imageTitle.setText(Config.selectProducts.get(index).getImageTitle());
                selectedImageUrl = Config.selectProducts.get(index).getImageUrl();
                setColorOfNextAndPreviousButtonColor();
                if (Config.selectProducts.get(index).getSelectProductOrderList().size() > 1) {
                    // The total shown is the price stored on the product, which removeFromList and
                    // SaveImage keep as the sum of its orders.
                    tv_totalPrice.setText(Utils.addThousandSeparator(Config.selectProducts.get(index).getPrice()) + " " + getString(R.string.toman));
                    // the image already has orders beside the default item
                    makeOrders(Config.selectProducts.get(index).getSelectProductOrderList());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a quick preview decoded at inSampleSize 2, half the width and height, so a 4000x3000
     * file gives 2000x1500, then starts the crop view's asynchronous full load from the URI.
     * renderCroper then receives the real path, so EXIF rotation counts, together with the width
     * and height of the last selected size.
     */
    private void showImage(String newSelected) {
        try {

            File newFile = new File(newSelected);
            selectedPath = newSelected;
            Uri imageUri = Uri.fromFile(newFile);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            Bitmap preview = BitmapFactory.decodeFile(newFile.getAbsolutePath(), options);
            img.setImageBitmap(preview);
            img.setImageUriAsync(imageUri);
            renderCroper(0, width, height, 0, newSelected);
        } catch (Exception e) {
            e.printStackTrace();

        }

    }


    /**
     * Single tutorial item pointing at the approve menu, with a dismiss button and white text over
     * the blue mask; it is separate from the sequence in presentShowcaseSequence.
     */
    private void showCaseItem() {
        View target = findViewById(R.id.menu_approve);
        new MaterialShowcaseView.Builder(SelectOrderActivity.this)
                .setTarget(target)
                .setShapePadding(96)
                .setDismissText("باشه")
                .setContentText("جهت تکمیل سفارش اینجا کلیک کنید.")
                .setContentTextColor(getResources().getColor(R.color.white))
                .setMaskColour(getResources().getColor(R.color.blue))
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the home arrow is handled here; it opens the same confirmation as back.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        showConfirmDialog();
        return true;
    }

    /**
     * Confirmation before leaving. OK empties the saved draft, replaces the shared photo, album
     * and product lists in Config with new empty lists, and finishes; cancel only dismisses the
     * dialog.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exit_confirm);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button no = (Button) dialog.findViewById(R.id.cancle);
        ok.setTypeface(Utils.getTypefaceNormal(getApplicationContext()));
        no.setTypeface(Utils.getTypefaceNormal(getApplicationContext()));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharePrefUtility.SaveConfig("draftList", "");
                Config.photoModels = null;
                Config.photoModels = new ArrayList<>();
                Config.albumPath = null;
                Config.albumPath = new ArrayList<>();
                Config.selectProducts = null;
                Config.selectProducts = new ArrayList<>();
                finish();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The count rises only while the new value stays within max; with max 100 and count
            // 100, a snackbar refuses the step and the count stays. setPrice then reprices for the
            // new count.
            case R.id.img_add:
                int count = Integer.parseInt(tv_count.getText().toString());
                if ((count + 1) <= max) {
                    count++;
                    tv_count.setText(count + "");
                    setPrice(count);
                } else {
                    Utils.showSnackBar(v, getApplicationContext(), getString(R.string.over_max));
                }
                break;

            // A count of zero is not decremented, and a step below min is refused with a snackbar,
            // so with min 1 a count of 1 stays 1. With min 0, stepping from 1 to 0 shows 0 but
            // leaves the price line unchanged.
            case R.id.img_del:
                count = Integer.parseInt(tv_count.getText().toString());
                if (count != 0) {
                    count--;
                    if (count >= min) {
                        tv_count.setText(count + "");
                        if (count != 0) {
                            setPrice(count);
                        }
                    } else {
                        Utils.showSnackBar(v, getApplicationContext(), getString(R.string.less_min));
                    }
                }
                break;

            case R.id.img_delete:
                showConfirmDelete();
                break;


            case R.id.btn_hit_qty:
                Log.d(TAG, "onClick: insert");
                // A quantity of "0" is refused. Otherwise the spinner shows and the button is
                // disabled; SaveImage.onPostExecute, the end of editOrder and the refusal branch
                // of insertInList turn them back. The crop points here are only logged, and the
                // loop resets every order row to the unselected blue style.
                if (!tv_count.getText().toString().equalsIgnoreCase("0")) {
                    progressBar.setVisibility(View.VISIBLE);
                    btn_hit_qty.setEnabled(false);
                    showOrders();
                    float[]cropPoints=img.getCropPoints();
                    String json=new Gson().toJson(cropPoints);
                    Log.d(TAG, "onClick: "+json);

                    for (int i = 0; i < linear_finals.getChildCount(); i++) {
                        linear_finals.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.round_layout));
                        TextView tv_edit = (TextView) linear_finals.getChildAt(i).findViewById(R.id.name);
                        TextView tv_count = (TextView) linear_finals.getChildAt(i).findViewById(R.id.count);
                        IconTextView img_delete = (IconTextView) linear_finals.getChildAt(i).findViewById(R.id.img_delete);
                        img_delete.setTextColor(getResources().getColor(R.color.blue));
                        tv_edit.setTextColor(getResources().getColor(R.color.blue));
                        tv_count.setTextColor(getResources().getColor(R.color.blue));
                    }
                } else {
                    Utils.showSnackBar(linear_parent, getApplicationContext(), getString(R.string.enter_qty));
                }
                break;

            case R.id.linear_next:
                // Moving past the last image wraps through reInitView: with 3 images, index 2
                // becomes 3, which equals the size, and "add" shows index 0.
                currentIndex++;
                reInitView(currentIndex, "add");
                break;


            case R.id.linear_previous:
                // From index 0 the index becomes the list size, and "minus" makes reInitView show
                // the last image, index 2 with 3 images.
                if (currentIndex != 0) {
                    currentIndex--;
                } else {
                    currentIndex = Config.selectProducts.size();
                }
                reInitView(currentIndex, "minus");
                break;
            case R.id.img_rotate:
                // Acts only while the view itself is not rotated. It swaps the frame between
                // portrait and landscape and swaps the stored values too, so a 15:10 frame becomes
                // 10:15 and a second tap turns it back. Exceptions from the crop view are ignored.
                if ((int) img.getRotation() == 0) {
                    // swap the crop frame between portrait and landscape
                    try {
                        img.setMinCropResultSize(currentMinHeight, currentMinWidth);
                        img.setAspectRatio(currentMinHeight, currentMinWidth);
                        int temp = currentMinHeight;
                        currentMinHeight = currentMinWidth;
                        currentMinWidth = temp;
                    } catch (Exception e) {

                    }
                }
                break;

            case R.id.img_add_pic:
                // Turns each product back into a PhotoModel carrying its original path, download
                // URL and model, typed INSTAGRAM or "gallery" by the path marker, and leaves the
                // list in Config.photoModels before finishing.
                List<PhotoModel> models = new ArrayList<>();
                for (int i = 0; i < Config.selectProducts.size(); i++) {
                    PhotoModel model = new PhotoModel();
                    model.setPath(Config.selectProducts.get(i).getOriginalUrl());
                    if (!TextUtils.isEmpty(Config.selectProducts.get(i).getDownloadUrl())) {
                        model.setDownLoadUrl(Config.selectProducts.get(i).getDownloadUrl());
                    }
                    if (Config.selectProducts.get(i).getInstagramUrlModel() != null) {
                        model.setInstagramUrlModels(Config.selectProducts.get(i).getInstagramUrlModel());
                    }
                    if (Config.selectProducts.get(i).getImageUrl().contains("Image-instagram-picchap")) {
                        model.setType(INSTAGRAM);
                    } else {
                        model.setType("gallery");
                    }
                    models.add(model);
                }
                Config.photoModels = null;
                Config.photoModels = new ArrayList<>();
                Config.photoModels = models;
                // A draft caller receives Config.FROM_DRAFT; otherwise the activity finishes
                // without setting a result.
                if ("draft".equalsIgnoreCase(where)) {
                    setResult(Config.FROM_DRAFT);
                    finish();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Asks before deleting the shown image. OK removes every product whose URL matches
     * selectedImageUrl, walking backwards so removals skip nothing. reInitView(0) then shows the
     * first remaining image or, for an empty list, clears the shared state and finishes.
     */
    private void showConfirmDelete() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_confirm);
        Button ok = (Button) dialog.findViewById(R.id.ok);
        Button no = (Button) dialog.findViewById(R.id.cancle);
        ok.setTypeface(Utils.getTypefaceNormal(getApplicationContext()));
        no.setTypeface(Utils.getTypefaceNormal(getApplicationContext()));


        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                    for (int i = (Config.selectProducts.size() - 1); i >= 0; i--) {
                        if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                            Config.selectProducts.remove(i);
                        }
                    }
                    reInitView(0, "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        dialog.show();
    }

    /**
     * Decides between a new order and an edit. If the shown image already has an order with the
     * selected category id and size id, isNew turns false and continue loop1 moves on to the next
     * product. A new pair goes to makeOrders(null); a repeated pair shows a snackbar and updates
     * the existing order through editOrder with currentItem.
     */
    private void showOrders() {

        boolean isNew = true;
        loop1:
        for (int i = 0; i < Config.selectProducts.size(); i++) {
            if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                for (int j = 0; j < Config.selectProducts.get(i).getSelectProductOrderList().size(); j++) {
                    if (Config.selectProducts.get(i).getSelectProductOrderList().get(j).getParentId() == selectedParentId && Config.selectProducts.get(i).getSelectProductOrderList().get(j).getTypeId() == selectedChildId) {
                        isNew = false;
                        continue loop1;
                    }
                }
            }

        }
        if (isNew) {
            makeOrders(null);
        } else {
            Utils.showSnackBar(linear_parent, getApplicationContext(), getString(R.string.add_before));
            editOrder(currentItem);

        }

    }

    /**
     * Updates an existing order from the controls: the row's count text, the order's quantity,
     * unit price, price, crop rectangle, saved crop file and accepted flag, and then the image
     * total. Unlike insertInList, this method writes the cropped JPEG on the calling thread.
     */
    private void editOrder(final String itemToEdit) {
        int index = 0;
        for (int i = 0; i < linear_finals.getChildCount(); i++) {
            if (linear_finals.getChildAt(i).getTag().toString().equalsIgnoreCase(itemToEdit)) {
                TextView countView = (TextView) linear_finals.getChildAt(i).findViewById(R.id.count);
                countView.setText(tv_count.getText().toString());
                index = i;
                break;
            }
        }
        for (int i = 0; i < Config.selectProducts.size(); i++) {
            if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                SelectProductOrder order = null;
                // the order whose "parent,type" is the edited row's tag
                for (SelectProductOrder candidate : Config.selectProducts.get(i).getSelectProductOrderList()) {
                    if ((candidate.getParent() + "," + candidate.getType()).equalsIgnoreCase(itemToEdit)) {
                        order = candidate;
                    }
                }
                order.setQty(Integer.parseInt(tv_count.getText().toString()));
                // Same tier rule as setPrice, without the minimum-quantity branch of the size
                // click. With tiers (10: 5000), (50: 4000) and (100: 3000) and a quantity of 20,
                // the unit price is 3000 and the order price 60000. Without tiers, the order keeps
                // its earlier unit price.
                if (productPrices != null && productPrices.size() > 0) {
                    int price = 0;
                    for (int j = 0; j < productPrices.size(); j++) {
                        if (Integer.parseInt(tv_count.getText().toString()) <= (productPrices.get(j).getUp_to())) {
                            price = productPrices.get(j).getPrice();
                        }

                    }
                    currentPrice = price;
                    order.setUnitPrice(currentPrice);
                }
                order.setPrice(order.getUnitPrice() * Integer.parseInt(tv_count.getText().toString()));
                tv_price.setText(Utils.addThousandSeparator(order.getUnitPrice() * Integer.parseInt(tv_count.getText().toString())) + " " + getString(R.string.toman));
                img.getCropPoints();
                // The crop rectangle is stored as JSON so handleImage can restore it with Gson
                // when the row is tapped.
                order.setCropPoints(new Gson().toJson(img.getCropRect()));
                Bitmap croppedImage = img.getCroppedImage();
                String file_name = img.getImageUri().getLastPathSegment().toString();
                Log.d(TAG, "editOrder:file_name :  "+file_name);
                // The file name joins the image URI's last path segment, the order's category and
                // size names, and ".JPEG"; insertInList names its files by ids instead.
                file_name = file_name + order.getParent() + "," + order.getType() + ".JPEG";
                Log.d(TAG, " filename  :  "+file_name);
                File dest = new File(Utils.getPicturesDirectory());

                File imageFile = new File(dest, file_name);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(imageFile);
                    croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                order.setUrlPath(Utils.getPicturesDirectory() + file_name);
                order.setFileSize(new File(Utils.getPicturesDirectory() + file_name).length());
                if (croppedImage != null) {
                    // A crop is refused when both of its sides fall below the size minimum in
                    // either orientation. With a 1500 by 1000 size, a 1400x900 crop is refused
                    // (900 < 1000 and 1400 < 1500), while 1400x1200 is accepted because neither
                    // orientation has both sides short. The warning view follows the flag.
                    if (croppedImage.getHeight() < height && croppedImage.getWidth() < width || (croppedImage.getWidth() < height && croppedImage.getHeight() < width)) {
                        order.setAccepted(false);
                        Utils.showSnackBar(linear_parent, getApplicationContext(), getString(R.string.problem_in_image));
                        warning.setVisibility(View.VISIBLE);
                    } else {
                        order.setAccepted(true);
                        warning.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            }
        }
        // The total sums every order, placeholder included, of the products matching the shown
        // URL.
        long price = 0;
        for (int i = 0; i < Config.selectProducts.size(); i++) {
            if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                for (int j = 0; j < Config.selectProducts.get(i).getSelectProductOrderList().size(); j++) {
                    price = price + Config.selectProducts.get(i).getSelectProductOrderList().get(j).getPrice();
                }
            }

        }

        tv_totalPrice.setText(Utils.addThousandSeparator(price) + " " + getString(R.string.toman));
        progressBar.setVisibility(View.INVISIBLE);
        btn_hit_qty.setEnabled(true);
    }

    /**
     * Works in two modes. With null, one row is built for the current selection and insertInList
     * creates its order; with a list, rows are rebuilt for the saved orders and the first row is
     * tapped so its order is loaded into the controls.
     */
    private void makeOrders(List<SelectProductOrder> selectProductOrderList) {
        if (selectProductOrderList == null) {
            final LinearLayout ll;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                ll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.linear_orders_ltr, null);

            } else {
                ll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.linear_orders, null);
            }
            TextView name = (TextView) ll.findViewById(R.id.name);
            TextView count = (TextView) ll.findViewById(R.id.count);
            count.setText(tv_count.getText().toString());
            final IconTextView img_delete = (IconTextView) ll.findViewById(R.id.img_delete);
            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(6, 0, 0, 0);
            ll.setLayoutParams(params);
            // The row tag "category,size" identifies the order for editing and deletion. The
            // delete icon gets the same names without the comma, so its click can find the row it
            // belongs to.
            ll.setTag(selectedParentName + "," + selectedChildName);
            currentItem = ll.getTag().toString();
            img_delete.setTag(selectedParentName + selectedChildName);
            tv_count.setText(min + "");
            name.setText(selectedParentName + " " + selectedChildName);
            // The count is read before tv_count is reset to the minimum on the line above, so the
            // order keeps the quantity the user chose. The row is added first, so that a refused
            // order's row, the last one, can be removed again.
            linear_finals.addView(ll);
            insertInList(count.getText().toString());
            // The current frame size is stored on the product so handleImage can restore the frame
            // when this row is tapped later.
            for (int i = (Config.selectProducts.size() - 1); i >= 0; i--) {
                if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                    Config.selectProducts.get(i).setCurrentMinHeight(img.getAspectRatio().second);
                    Config.selectProducts.get(i).setCurrentMinWidth(img.getAspectRatio().first);
                }

            }
            // The delete handler finds the row whose icon tag equals its own and splits the row
            // tag: the category is the text before the last comma and the size the text after the
            // first comma, so "Matte,10x15" gives "Matte" and "10x15". Names containing further
            // commas split differently.
            img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = "";
                    for (int i = 0; i < linear_finals.getChildCount(); i++) {
                        View view = linear_finals.getChildAt(i);
                        IconTextView iconTextView = (IconTextView) view.findViewById(R.id.img_delete);
                        if ((iconTextView.getTag()).equals(img_delete.getTag())) {
                            tag = view.getTag().toString();
                        }
                    }
                    String parent = tag.substring(0, tag.lastIndexOf(","));
                    String child = tag.substring(tag.indexOf(",") + 1, tag.length());
                    linear_finals.removeView(ll);
                    if (warning.getVisibility() == View.VISIBLE) {
                        warning.setVisibility(View.INVISIBLE);
                    }
                    removeFromList(parent, child);
                }
            });
            // Tapping the name or the count loads the order into the controls via handleImage and
            // highlights this row in blue with white text, while resetting the other rows.
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit = true;
                    handleImage(ll.getTag().toString());
                    currentItem = ll.getTag().toString();
                    for (int i = 0; i < linear_finals.getChildCount(); i++) {
                        linear_finals.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.round_layout));
                        TextView tv_edit = (TextView) linear_finals.getChildAt(i).findViewById(R.id.name);
                        TextView tv_count = (TextView) linear_finals.getChildAt(i).findViewById(R.id.count);
                        IconTextView img_delete = (IconTextView) linear_finals.getChildAt(i).findViewById(R.id.img_delete);
                        img_delete.setTextColor(getResources().getColor(R.color.blue));
                        tv_edit.setTextColor(getResources().getColor(R.color.blue));
                        tv_count.setTextColor(getResources().getColor(R.color.blue));
                        tv_count.setBackground(getResources().getDrawable(R.drawable.textview_border_circle));
                    }
                    ll.setBackground(getResources().getDrawable(R.drawable.round_layout_blue));
                    img_delete.setTextColor(getResources().getColor(R.color.white));
                    name.setTextColor(getResources().getColor(R.color.white));
                    count.setTextColor(getResources().getColor(R.color.white));
                    count.setBackground(getResources().getDrawable(R.drawable.textview_border_circle_white));
                }
            });
            count.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit = true;
                    handleImage(ll.getTag().toString());
                    currentItem = ll.getTag().toString();
                    for (int i = 0; i < linear_finals.getChildCount(); i++) {
                        linear_finals.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.round_layout));
                        TextView tv_edit = (TextView) linear_finals.getChildAt(i).findViewById(R.id.name);
                        TextView tv_count = (TextView) linear_finals.getChildAt(i).findViewById(R.id.count);
                        IconTextView img_delete = (IconTextView) linear_finals.getChildAt(i).findViewById(R.id.img_delete);
                        img_delete.setTextColor(getResources().getColor(R.color.blue));
                        tv_edit.setTextColor(getResources().getColor(R.color.blue));
                        tv_count.setTextColor(getResources().getColor(R.color.blue));
                        tv_count.setBackground(getResources().getDrawable(R.drawable.textview_border_circle));
                    }
                    ll.setBackground(getResources().getDrawable(R.drawable.round_layout_blue));
                    img_delete.setTextColor(getResources().getColor(R.color.white));
                    name.setTextColor(getResources().getColor(R.color.white));
                    count.setTextColor(getResources().getColor(R.color.white));
                    count.setBackground(getResources().getDrawable(R.drawable.textview_border_circle_white));
                }
            });

            // insertInList appends the new order only in SaveImage.onPostExecute, so this sum does
            // not include it yet; onPostExecute sums and shows the total again.
            long sum = 0;
            for (int i = 0; i < Config.selectProducts.size(); i++) {
                if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                    for (int j = 0; j < Config.selectProducts.get(i).getSelectProductOrderList().size(); j++) {
                        sum = sum + Config.selectProducts.get(i).getSelectProductOrderList().get(j).getPrice();
                    }
                }
            }

            tv_totalPrice.setText(Utils.addThousandSeparator(sum) + " " + getString(R.string.toman));

            // The price line goes back to unit price times min, matching the count reset above.
            tv_price.setText(Utils.addThousandSeparator(currentPrice * min) + " " + getString(R.string.toman));
        } else {
            // The loop runs backwards and stops above index 0, so the placeholder order gets no
            // row and the newest order comes first: for [placeholder, A, B] the rows read B, A.
            for (int i = (selectProductOrderList.size() - 1); i >= 1; i--) {
                final LinearLayout ll;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    ll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.linear_orders_ltr, null);

                } else {
                    ll = (LinearLayout) this.getLayoutInflater().inflate(R.layout.linear_orders, null);
                }
                TextView name = (TextView) ll.findViewById(R.id.name);
                TextView count = (TextView) ll.findViewById(R.id.count);
                final IconTextView img_delete = (IconTextView) ll.findViewById(R.id.img_delete);
                img_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = "";
                        for (int i = 0; i < linear_finals.getChildCount(); i++) {
                            View view = linear_finals.getChildAt(i);
                            IconTextView iconTextView = (IconTextView) view.findViewById(R.id.img_delete);
                            if ((iconTextView.getTag()).equals(img_delete.getTag())) {
                                tag = view.getTag().toString();
                            }
                        }
                        String parent = tag.substring(0, tag.lastIndexOf(","));
                        String child = tag.substring(tag.indexOf(",") + 1, tag.length());
                        linear_finals.removeView(ll);
                        removeFromList(parent, child);
                    }
                });
                count.setText(selectProductOrderList.get(i).getQty() + "");
                final LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(6, 0, 0, 0);
                ll.setLayoutParams(params);
                ll.setTag(selectProductOrderList.get(i).getParent() + "," + selectProductOrderList.get(i).getType());
                currentItem = ll.getTag().toString();
                img_delete.setTag(selectProductOrderList.get(i).getParent() + selectProductOrderList.get(i).getType());
                // tv_count is reset to min for each row; the value is overwritten again when the
                // first row is tapped below.
                tv_count.setText(min + "");
                name.setText(selectProductOrderList.get(i).getParent() + " " + selectProductOrderList.get(i).getType());
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edit = true;
                        handleImage(ll.getTag().toString());
                        currentItem = ll.getTag().toString();
                        for (int i = 0; i < linear_finals.getChildCount(); i++) {
                            linear_finals.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.round_layout));
                            TextView tv_edit = (TextView) linear_finals.getChildAt(i).findViewById(R.id.name);
                            TextView tv_count = (TextView) linear_finals.getChildAt(i).findViewById(R.id.count);
                            IconTextView img_delete = (IconTextView) linear_finals.getChildAt(i).findViewById(R.id.img_delete);
                            img_delete.setTextColor(getResources().getColor(R.color.blue));
                            tv_edit.setTextColor(getResources().getColor(R.color.blue));
                            tv_count.setTextColor(getResources().getColor(R.color.blue));
                            tv_count.setBackground(getResources().getDrawable(R.drawable.textview_border_circle));
                        }
                        ll.setBackground(getResources().getDrawable(R.drawable.round_layout_blue));
                        img_delete.setTextColor(getResources().getColor(R.color.white));
                        name.setTextColor(getResources().getColor(R.color.white));
                        count.setTextColor(getResources().getColor(R.color.white));
                        count.setBackground(getResources().getDrawable(R.drawable.textview_border_circle_white));
                    }
                });
                count.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edit = true;
                        handleImage(ll.getTag().toString());
                        currentItem = ll.getTag().toString();
                        for (int i = 0; i < linear_finals.getChildCount(); i++) {
                            linear_finals.getChildAt(i).setBackground(getResources().getDrawable(R.drawable.round_layout));
                            TextView tv_edit = (TextView) linear_finals.getChildAt(i).findViewById(R.id.name);
                            TextView tv_count = (TextView) linear_finals.getChildAt(i).findViewById(R.id.count);
                            IconTextView img_delete = (IconTextView) linear_finals.getChildAt(i).findViewById(R.id.img_delete);
                            img_delete.setTextColor(getResources().getColor(R.color.blue));
                            tv_edit.setTextColor(getResources().getColor(R.color.blue));
                            tv_count.setTextColor(getResources().getColor(R.color.blue));
                            tv_count.setBackground(getResources().getDrawable(R.drawable.textview_border_circle));
                        }
                        ll.setBackground(getResources().getDrawable(R.drawable.round_layout_blue));
                        img_delete.setTextColor(getResources().getColor(R.color.white));
                        name.setTextColor(getResources().getColor(R.color.white));
                        count.setTextColor(getResources().getColor(R.color.white));
                        count.setBackground(getResources().getDrawable(R.drawable.textview_border_circle_white));


                    }
                });

                linear_finals.addView(ll);

            }
            long sum = 0;
            for (int i = 0; i < Config.selectProducts.size(); i++) {
                if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                    for (int j = 0; j < Config.selectProducts.get(i).getSelectProductOrderList().size(); j++) {
                        sum = sum + Config.selectProducts.get(i).getSelectProductOrderList().get(j).getPrice();
                    }
                }
            }

            tv_totalPrice.setText(Utils.addThousandSeparator(sum) + " " + getString(R.string.toman));
            // initView passes a list only when it holds more than one order, so a first row
            // exists; tapping its name loads the newest saved order.
            LinearLayout linear = (LinearLayout) linear_finals.getChildAt(0);
            TextView textView = (TextView) linear.findViewById(R.id.name);
            textView.performClick();
        }
    }

    /**
     * Restores a saved order into the controls. It reads the order with the given "category,size"
     * tag from the shown image, applies its crop rectangle and frame size, and replays the
     * category and size clicks to select the matching tabs.
     */
    private void handleImage(String tag) {
        long price = 0;
        List<ProductPrice> newPrices = new ArrayList<>();
        int newWidth = 0;
        int newHeight = 0;
        int newMin = 0;
        int newMax = 0;
        int qty = 0;
        String parent = "";
        String child = "";
        boolean accepted = true;
        Rect cropRect = null;
        for (int i = 0; i < Config.selectProducts.size(); i++) {
            if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                SelectProductOrder orders = null;
                for (int j = 0; j < Config.selectProducts.get(i).getSelectProductOrderList().size(); j++) {
                    if ((Config.selectProducts.get(i).getSelectProductOrderList().get(j).getParent() + "," + Config.selectProducts.get(i).getSelectProductOrderList().get(j).getType()).equalsIgnoreCase(tag)) {
                        orders = Config.selectProducts.get(i).getSelectProductOrderList().get(j);
                        newWidth = Config.selectProducts.get(i).getCurrentMinWidth();
                        newHeight = Config.selectProducts.get(i).getCurrentMinHeight();
                    }
                }
                // Without a matching order the defaults remain: no crop rectangle, quantity and
                // limits 0, and an accepted state.
                if (orders != null) {
                    String points = orders.getCropPoints();
                    qty = orders.getQty();
                    newMin = orders.getMin();
                    newMax = orders.getMax();
                    newPrices = orders.getProductPrices();
                    parent = orders.getParent();
                    child = orders.getType();
                    price = orders.getPrice();
                    accepted = orders.isAccepted();
                    cropRect = new Gson().fromJson(points, Rect.class);
                }


                break;

            }

        }
        img.setCropRect(cropRect);
        // A stored frame size switches setAspectRatio off, and nothing in this class turns it back
        // on, so later renderCroper calls use sizes as given.
        if (newHeight != 0 && newWidth != 0) {
            setAspectRatio = false;
            img.setAspectRatio(newWidth, newHeight);
        }
        hasCropPoint = true;
        this.cropRect = cropRect;
        if (accepted) {

            warning.setVisibility(View.INVISIBLE);
        } else {
            warning.setVisibility(View.VISIBLE);
        }
        // The tab clicks rebuild the size row and reset count, limits and prices to the size's
        // defaults. This is why the saved quantity, price, limits and tiers are written only after
        // them.
        for (int i = 0; i < linear_parent.getChildCount(); i++) {
            if (linear_parent.getChildAt(i).getTag().toString().equalsIgnoreCase(parent)) {
                linear_parent.getChildAt(i).performClick();
                break;
            }

        }
        for (int i = 0; i < linear_type.getChildCount(); i++) {
            if (linear_type.getChildAt(i).getTag().toString().equalsIgnoreCase(child)) {
                linear_type.getChildAt(i).performClick();
                break;
            }
        }
        tv_count.setText(qty + "");
        tv_price.setText(Utils.addThousandSeparator(price) + " " + getString(R.string.toman));
        this.min = newMin;
        this.max = newMax;
        this.productPrices = newPrices;

    }

    /**
     * Removes every order of the shown image whose category and size names match, ignoring case,
     * walking backwards so removals skip nothing. The image total is then summed again, stored on
     * the product and in totalPrice, and shown.
     */
    private void removeFromList(String parent, String child) {
        for (int i = 0; i < Config.selectProducts.size(); i++) {
            if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                for (int j = (Config.selectProducts.get(i).getSelectProductOrderList().size() - 1); j >= 0; j--) {
                    if (Config.selectProducts.get(i).getSelectProductOrderList().get(j).getParent().equalsIgnoreCase(parent) && Config.selectProducts.get(i).getSelectProductOrderList().get(j).getType().equalsIgnoreCase(child)) {
                        long oldPrice = Config.selectProducts.get(i).getSelectProductOrderList().get(j).getPrice();
                        Config.selectProducts.get(i).getSelectProductOrderList().remove(j);

                    }
                }
                long oldTotal = Config.selectProducts.get(i).getPrice();
                long sum = 0;
                for (int k = 0; k < Config.selectProducts.size(); k++) {
                    if (Config.selectProducts.get(k).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                        for (int h = 0; h < Config.selectProducts.get(k).getSelectProductOrderList().size(); h++) {
                            sum = sum + Config.selectProducts.get(k).getSelectProductOrderList().get(h).getPrice();
                        }
                    }
                }
                long newTotal = sum;
                Config.selectProducts.get(i).setPrice(newTotal);
                totalPrice = newTotal;
                tv_totalPrice.setText(Utils.addThousandSeparator(newTotal) + " " + getString(R.string.toman));
                break;
            }
        }
    }

    /**
     * Picks the unit price with the tier rule and shows it times count; with tiers (10: 5000),
     * (50: 4000) and (100: 3000) and a count of 20, it shows 60000. If no tier covers count, the
     * unit price becomes 0; without tiers, currentPrice and the price line stay as they were.
     */
    private void setPrice(int count) {
        if (productPrices != null && productPrices.size() > 0) {
            int newPrice = 0;
            for (int i = 0; i < productPrices.size(); i++) {
                if (count <= productPrices.get(i).getUp_to()) {
                    newPrice = productPrices.get(i).getPrice();
                }

            }
            currentPrice = newPrice;
            tv_price.setText(Utils.addThousandSeparator(currentPrice * count) + " " + getString(R.string.toman));
        }
    }

    /**
     * Rebuilds the screen for one image: it clears the selection fields, the total and all three
     * rows, rebuilds the category tabs (which selects the first category and size), then loads the
     * product. The tabs must exist before initView, because rebuilding saved orders replays tab
     * clicks by name.
     */
    private void reInitView(int index, String where) {
        selectedChildId = -1;
        selectedParentId = -1;
        selectedParentName = "";
        selectedChildName = "";
        tv_totalPrice.setText("");
        totalPrice = 0;
        linear_finals.removeAllViews();
        linear_parent.removeAllViews();
        linear_type.removeAllViews();
        warning.setVisibility(View.GONE);
        setProductCategory();
        if (Config.selectProducts.size() > 0) {
            // Indices 1 to size-1 are shown as given. An index equal to the size wraps: "minus"
            // shows the last image, "add" the first, and any other where leaves the image
            // unchanged. Every remaining index, 0 and negatives included, shows the first image.
            if (index > 0 && index < Config.selectProducts.size()) {
                selectedImageUrl = Config.selectProducts.get(index).getImageUrl();
                currentIndex = index;
                initView(index);
            } else if (index == Config.selectProducts.size()) {
                if ("minus".equalsIgnoreCase(where)) {
                    selectedImageUrl = Config.selectProducts.get((Config.selectProducts.size() - 1)).getImageUrl();
                    currentIndex = (Config.selectProducts.size() - 1);
                    initView(Config.selectProducts.size() - 1);
                } else if ("add".equalsIgnoreCase(where)) {
                    selectedImageUrl = Config.selectProducts.get(0).getImageUrl();
                    currentIndex = 0;
                    initView(0);
                }
            } else {
                selectedImageUrl = Config.selectProducts.get(0).getImageUrl();
                currentIndex = 0;
                initView(0);
            }
        } else {
            SharePrefUtility.SaveConfig("draftList", "");
            Config.photoModels = null;
            Config.photoModels = new ArrayList<>();
            Config.albumPath = null;
            Config.albumPath = new ArrayList<>();
            Config.selectProducts = null;
            Config.selectProducts = new ArrayList<>();
            finish();
        }
    }

    /**
     * Builds the order for the current selection and crop and hands it to SaveImage, which writes
     * the cropped JPEG and appends the order to the image's list when done. Only the first product
     * with the shown URL receives it.
     */
    private void insertInList(String count) {
        //add images to final list
        for (int i = 0; i < Config.selectProducts.size(); i++) {
            if (Config.selectProducts.get(i).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                List<SelectProductOrder> selectProductOrderList = Config.selectProducts.get(i).getSelectProductOrderList();
                SelectProductOrder orders = new SelectProductOrder();
                orders.setParent(selectedParentName);
                orders.setParentId(selectedParentId);
                orders.setTypeId(selectedChildId);
                orders.setType(selectedChildName);
                // The order keeps the limits and price tiers of its size, so handleImage can
                // restore them later without going through the size tab.
                orders.setMin(min);
                orders.setMax(max);
                orders.setWidth(width);
                orders.setHeight(height);
                orders.setProductPrices(productPrices);
                orders.setQty(Integer.parseInt(count));
                orders.setUnitPrice(currentPrice);
                orders.setPrice(currentPrice * Integer.parseInt(count));
                if (img != null) {
                    float[]cropPoints=img.getCropPoints();
                    orders.setCropPoints(new Gson().toJson(img.getCropRect()));
                    Bitmap croppedImage = img.getCroppedImage();
                    Uri uri = img.getImageUri();
                    String file_name = "";
                    if (uri != null) {
                        file_name = uri.getLastPathSegment().toString();
                    }
                    // The name joins the URI's last path segment, the category id, the size id and
                    // ".JPEG", then passes through Utils.toDecimal.
                    file_name = Utils.toDecimal(file_name + selectedParentId + "," + selectedChildId + ".JPEG");

                    if (croppedImage != null) {
                        // The bitmap's byte size is read with the call each API level offers, and
                        // crops above 74610 bytes are saved. At 4 bytes per pixel, a 200x100 crop
                        // takes 80000 bytes and passes, while a 150x120 one takes 72000 and is
                        // refused.
                        int byteCount = 0;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                            byteCount = croppedImage.getAllocationByteCount();
                        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                            byteCount = croppedImage.getByteCount();
                        } else {
                            byteCount = croppedImage.getRowBytes() * croppedImage.getHeight();
                        }
                        if (byteCount > 74610) {
                            saveImage = new SaveImage(file_name, croppedImage, i, orders, selectProductOrderList);
                            saveImage.execute();
                        } else {
                            Utils.showSnackBar(linear_parent, getApplicationContext(), getString(R.string.crop_unsuccessful));
                            // On refusal the refused order's row, the last one, is removed, the
                            // spinner is hidden and the insert button is enabled again.
                            if (linear_finals.getChildCount() > 0) {
                                int childOrder = linear_finals.getChildCount();
                                linear_finals.removeViewAt(childOrder - 1);
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                            btn_hit_qty.setEnabled(true);

                        }
                    }

                }
                break;
            }


        }
    }

    /**
     * Background save of one cropped order image. doInBackground writes the JPEG; onPostExecute,
     * on the main thread, flags the crop, appends the order to the list captured at construction,
     * stores that list back on the product at productIndex and refreshes the total.
     */
    class SaveImage extends AsyncTask<Void, Void, Void> {
        Bitmap bitmap;
        String filename;
        SelectProductOrder selectProductOrder;
        int productIndex;
        List<SelectProductOrder> selectProductOrders;

        public SaveImage(String filename, Bitmap bitmap, int productIndex, SelectProductOrder selectProductOrder, List<SelectProductOrder> selectProductOrderList) {
            this.filename = filename;
            this.bitmap = bitmap;
            this.selectProductOrder = selectProductOrder;
            this.productIndex = productIndex;
            this.selectProductOrders = selectProductOrderList;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // A write failure is only printed. The order is still appended later, and File.length
            // reports 0 for a file that does not exist.
            if (!isCancelled()){
                File dest = new File(Utils.getPicturesDirectory());
                final File imageFile = new File(dest, filename);
                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // width and height are read when this runs, so they come from the size selected at
            // that moment, judged by the same refusal rule as editOrder.
            if (!isCancelled()) {
                if (getApplicationContext() != null) {
                    if (bitmap != null) {
                        if (bitmap.getHeight() < height && bitmap.getWidth() < width || (bitmap.getWidth() < height && bitmap.getHeight() < width)) {
                            selectProductOrder.setAccepted(false);
                            Utils.showSnackBar(linear_parent, getApplicationContext(), getString(R.string.problem_in_image));
                            warning.setVisibility(View.VISIBLE);
                        } else {
                            selectProductOrder.setAccepted(true);
                            warning.setVisibility(View.INVISIBLE);
                        }
                        // Path and size are recorded after the write, so the order holds the size
                        // of the file on disk.
                        selectProductOrder.setUrlPath(Utils.getPicturesDirectory() + filename);
                        selectProductOrder.setFileSize(new File(Utils.getPicturesDirectory() + filename).length());
                        selectProductOrders.add(selectProductOrder);
                        // productIndex was captured when the task was created, so the product must
                        // still sit at that position in Config.selectProducts.
                        Config.selectProducts.get(productIndex).setSelectProductOrderList(selectProductOrders);
                        long sum = 0;
                        for (int j = 0; j < Config.selectProducts.size(); j++) {
                            if (Config.selectProducts.get(j).getImageUrl().equalsIgnoreCase(selectedImageUrl)) {
                                for (int k = 0; k < Config.selectProducts.get(j).getSelectProductOrderList().size(); k++) {
                                    sum = sum + Config.selectProducts.get(j).getSelectProductOrderList().get(k).getPrice();
                                }
                            }
                        }
                        tv_totalPrice.setText(Utils.addThousandSeparator(sum) + " " + getString(R.string.toman));
                        totalPrice = sum;
                        // The sum over the shown image's orders becomes the product's price, which
                        // initView shows later.
                        Config.selectProducts.get(productIndex).setPrice(sum);
                        progressBar.setVisibility(View.INVISIBLE);
                        btn_hit_qty.setEnabled(true);

                    }

                }

            }

        }
    }

    /**
     * Handles the answer from SelectedProductActivity by its "state" extra. "back" adopts the
     * returned list and shows its first image, or finishes when the list is empty; "add" finishes;
     * "edit" adopts the list and shows the image at the "position" extra, which must parse as an
     * integer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: called");
        switch (requestCode) {
            case Config.SELECTED_PRODUCTS:
                Log.d(TAG, "onActivityResult: requestCode SELECTED_PRODUCTS called");
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        if (extras.getString("state") != null && extras.getString("state").equalsIgnoreCase("back")) {
                            Config.selectProducts = extras.getParcelableArrayList("selected-products");
                            if (Config.selectProducts.size() > 0) {
                                reInitView(0, "");
                            } else {
                                finish();
                            }
                        } else if (extras.getString("state") != null && extras.getString("state").equalsIgnoreCase("add")) {
                            finish();
                        } else if (extras.getString("state") != null && extras.getString("state").equalsIgnoreCase("edit")) {
                            Config.selectProducts = extras.getParcelableArrayList("selected-products");
                            reInitView(Integer.parseInt(extras.getString("position")), "");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Reports the low-memory event through Utils; any exception from the report is swallowed.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            Utils.sendMemoryToFabric("onLowMemory selectOrderActivity");
        }catch (Exception e){

        }

    }

}
