/*
 * Robolectric tests of a print order: photos picked on the order screen from the gallery or
 * Instagram, lines recorded per photo in SelectOrderActivity, the cart in SelectedProductActivity,
 * checkout, and the draft kept in preferences. The screens share static lists in Config:
 * photoModels holds the picks, and selectProducts holds the photos with their lines. The tests
 * read these lists, and restartApp empties them to mimic a new process while preferences such as
 * draftList stay. Instagram login fetches the login page over OkHttp without following redirects
 * and hands the Location header to the fragment's WebViewClient. The helpers wait on the main
 * looper (idle, waitFor) so that copying, downloading and recording have finished before the
 * assertions.
 */
package com.tallenex.tarikkhooneh.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A print order from photos picked in the gallery or on Instagram, its print options, the
 * cart and the saved draft. The gallery is the media store stand-in, filled with JPEGs made here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoOrderJobsTest extends AppHarness {

    @Before
    public void galleryWithStoragePermission() {
        // The in-memory cache outlives a test in this JVM (products, Instagram's grid).
        LocalCache.clear();
        gallery();
    }

    @Test
    public void galleryPhotosGoToThePrintOptions() throws IOException {
        photo("a.jpg", 1800, 1200);
        photo("b.jpg", 1200, 1800);
        HomeActivity activity = startApp();
        OrderFragment order = openOrder(activity);

        next(order).performClick();
        // Next with nothing picked is refused.
        assertSnackbar(activity, R.string.select_pic);

        // The album list shows the camera folder with its photo count.
        assertEquals("Camera(2)", shownTexts(rowAt(activity.findViewById(R.id.gallery_recycler_view), 0)).get(0));
        RecyclerView photos = openCamera(activity);
        rowAt(photos, 0).performClick();
        rowAt(photos, 1).performClick();
        // The counter shows how many photos are picked.
        assertEquals("2 عکس ", counter(order).getText().toString());

        next(order).performClick();
        // Next copies the photos before starting the options, so the start is waited for.
        Intent started = waitForStart(activity);
        assertEquals(SelectOrderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, Config.selectProducts.size());
        for (SelectProduct product : Config.selectProducts) {
            // Each photo is a copy in the app's pictures folder, not the gallery file itself.
            assertTrue(product.getImageUrl().startsWith(Utils.getPicturesDirectory()));
            assertTrue(new File(product.getImageUrl()).isFile());
        }

        // The print options' guide shows on the first visit, and not again.
        String guide = "در این قسمت باید مشخص شود";
        SelectOrderActivity first = Robolectric.buildActivity(SelectOrderActivity.class, started).setup().get();
        // The guide appears after a delay, so the clock is moved on in 100 ms steps until it does.
        waitFor("the guide", Duration.ofMillis(100), () -> findShownText(root(first), guide) != null);
        SelectOrderActivity again = Robolectric.buildActivity(SelectOrderActivity.class, started).setup().get();
        // Three seconds of clock give the guide time to appear; it must not, because the first
        // visit was remembered past the first activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(findShownText(root(again), guide));
    }

    @Test
    public void aPackagePicksNoMorePhotosThanItHoldsPrintsFor() throws IOException {
        // 11 photos, p0 to p10, one more than package 104's 10 prints.
        for (int i = 0; i <= 10; i++) {
            photo("p" + i + ".jpg", 300, 200);
        }
        String user = loginAs("09121234567");
        server.markPackageBought(user, 104);
        HomeActivity activity = startApp();
        // As the home page's item for the package opens it; its 10 prints left are the limit.
        openPackage(activity, 104).performClick();
        waitFor("the order screen", () -> shown(activity) instanceof OrderFragment
                && activity.findViewById(R.id.gallery_recycler_view) != null);
        OrderFragment order = (OrderFragment) shown(activity);

        RecyclerView photos = openCamera(activity);
        for (int i = 0; i <= 10; i++) {
            rowAt(photos, i).performClick();
        }
        // The 11th tap is refused with number_over, leaving 10 picks.
        assertSnackbar(activity, R.string.number_over);
        assertEquals(10, Config.photoModels.size());
        assertEquals("10 عکس ", counter(order).getText().toString());
    }

    @Test
    public void instagramPhotosAreDownloadedForThePrintOptions() throws IOException {
        HomeActivity activity = startApp();
        OrderFragment order = openOrder(activity);
        ((TabLayout) order.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        idle();

        // The login page: Robolectric's WebView loads nothing, so the page is fetched here and its
        // redirect handed to the fragment's WebViewClient, as the WebView would.
        WebView web = activity.findViewById(R.id.webview);
        String login = shadowOf(web).getLastLoadedUrl();
        // The fragment first loads Instagram's OAuth authorize page under Config.INSTAGRAM_HOST.
        assertTrue(login.startsWith(Config.INSTAGRAM_HOST + "oauth/authorize/"));
        // Redirects are not followed, so the Location header carrying the app's redirect can be
        // read.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        String redirect;
        try (Response response = client.newCall(new Request.Builder().url(login).build()).execute()) {
            redirect = response.header("Location");
        }
        // Returning true means the client handles the redirect itself and logs in, instead of
        // letting the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));

        RecyclerView grid = activity.findViewById(R.id.instagram_recycler_view);
        waitFor("the Instagram grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        // The product list is saved to preferences asynchronously, and the print options need it.
        waitFor("the product list", () -> !SharePrefUtility.getConfig("product_list", "").isEmpty());
        rowAt(grid, 0).performClick();
        rowAt(grid, 1).performClick();
        assertEquals("2 عکس ", counter(order).getText().toString());

        next(order).performClick();
        Intent started = waitForStart(activity);
        assertEquals(SelectOrderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, Config.selectProducts.size());
        for (SelectProduct product : Config.selectProducts) {
            // Downloads are saved in the pictures folder under the Image-instagram-picchap prefix.
            assertTrue(product.getImageUrl().startsWith(Utils.getPicturesDirectory() + "Image-instagram-picchap"));
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Bounds only: the size is read without decoding the pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(product.getImageUrl(), size);
            // The full 1080x1350 image is downloaded, while the thumbnail kept on the model stays
            // on Config.INSTAGRAM_CDN.
            assertEquals(1080, size.outWidth);
            assertEquals(1350, size.outHeight);
            assertTrue(product.getInstagramUrlModel().getThumbnail().startsWith(Config.INSTAGRAM_CDN));
        }
    }

    @Test
    public void printOptionsAreRecordedEditedAndDeletedPerPhoto() throws IOException {
        photo("a.jpg", 1800, 1200);
        photo("b.jpg", 1200, 1800);
        SelectOrderActivity options = printOptions();
        showPhoto(options, "b.jpg");

        // Three product groups, and the three sizes of the first group.
        assertEquals(Arrays.asList("چاپ عکس", "شاسی", "قاب عکس"), shownTexts(options.findViewById(R.id.linear_parent)));
        assertEquals(Arrays.asList("۱۰×۱۵", "۱۳×۱۸", "۲۰×۳۰"), shownTexts(options.findViewById(R.id.linear_type)));
        assertEquals("1", text(options, R.id.tv_count));
        // Count 1 at 3,500 toman.
        assertEquals(toman(options, 3500), price(options, R.id.tv_price));
        tap(options, R.id.img_add);
        tap(options, R.id.img_add);
        // Two adds give 3, and 3 x 3500 = 10,500.
        assertEquals(toman(options, 3 * 3500), price(options, R.id.tv_price));
        record(options);
        // Each line reads as name, then count.
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "3"), lines(options));
        // A photo's order list holds one entry before any line is recorded (the refused tiny photo
        // below keeps only that), so the first recorded line is at index 1 and points at its
        // cropped file.
        String crop = Config.selectProducts.get(Config.selectProducts.size() - 1).getSelectProductOrderList().get(1).getUrlPath();
        assertTrue(new File(crop).isFile());

        // The second size, with the crop frame turned (the photo is portrait).
        ((ViewGroup) options.findViewById(R.id.linear_type)).getChildAt(1).performClick();
        CropImageView cropper = options.findViewById(R.id.img);
        Rect before = cropper.getCropRect();
        tap(options, R.id.img_rotate);
        Rect after = cropper.getCropRect();
        // Turning swaps the frame's long side: a landscape frame before gives a portrait one
        // after.
        assertEquals(before.width() > before.height(), after.height() > after.width());
        record(options);
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "3", "چاپ عکس ۱۳×۱۸", "1"), lines(options));
        // The total adds both lines: 3 x 3500 + 5000 = 15,500.
        assertEquals(toman(options, 3 * 3500 + 5000), price(options, R.id.tv_totalPrice));

        // Editing the second line: its values come back, one more, recorded again.
        lineView(options, 1).findViewById(R.id.name).performClick();
        assertEquals("1", text(options, R.id.tv_count));
        tap(options, R.id.img_add);
        // Recording an edited line replaces it rather than adding a third line.
        record(options);
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "3", "چاپ عکس ۱۳×۱۸", "2"), lines(options));
        // 3 x 3500 + 2 x 5000 = 10,500 + 10,000 = 20,500.
        assertEquals(toman(options, 3 * 3500 + 2 * 5000), price(options, R.id.tv_totalPrice));

        lineView(options, 0).findViewById(R.id.img_delete).performClick();
        assertEquals(Arrays.asList("چاپ عکس ۱۳×۱۸", "2"), lines(options));
        // Only the 13x18 line is left: 2 x 5000 = 10,000.
        assertEquals(toman(options, 2 * 5000), price(options, R.id.tv_totalPrice));

        tap(options, R.id.linear_next);
        assertEquals("a.jpg", text(options, R.id.tv_imageTitle));
        // Lines are kept per photo: the other photo has none, and going back shows the first
        // photo's lines and total again.
        assertEquals(Collections.emptyList(), lines(options));
        tap(options, R.id.linear_previous);
        assertEquals("b.jpg", text(options, R.id.tv_imageTitle));
        assertEquals(Arrays.asList("چاپ عکس ۱۳×۱۸", "2"), lines(options));
        assertEquals(toman(options, 2 * 5000), price(options, R.id.tv_totalPrice));
    }

    @Test
    public void printOptionsCheckQuantitiesTypesAndCrops() throws IOException {
        photo("big.jpg", 1800, 1200);
        photo("small.jpg", 500, 400);
        photo("tiny.jpg", 120, 120);
        SelectOrderActivity options = printOptions();
        showPhoto(options, "big.jpg");

        // The count cannot go below 1 for this size.
        tap(options, R.id.img_del);
        assertSnackbar(options, R.string.less_min);
        assertEquals("1", text(options, R.id.tv_count));

        // شاسی ۲۰×۲۰: at most 10.
        ((ViewGroup) options.findViewById(R.id.linear_parent)).getChildAt(1).performClick();
        // From 1, nine adds reach 10; the tenth is refused with over_max, and the count stays 10.
        for (int i = 0; i < 10; i++) {
            tap(options, R.id.img_add);
        }
        assertSnackbar(options, R.string.over_max);
        assertEquals("10", text(options, R.id.tv_count));

        record(options);
        tap(options, R.id.img_add);
        record(options);
        // Recording the same size a second time shows add_before, and the photo still has a single
        // line for it.
        assertSnackbar(options, R.string.add_before);
        assertEquals(Arrays.asList("شاسی ۲۰×۲۰", "2"), lines(options));

        // قاب عکس ۳۰×۴۰ با قاب: its minimum is 0.
        ((ViewGroup) options.findViewById(R.id.linear_parent)).getChildAt(2).performClick();
        ((ViewGroup) options.findViewById(R.id.linear_type)).getChildAt(2).performClick();
        // This size starts at a count of 0.
        assertEquals("0", text(options, R.id.tv_count));
        // Recording at 0 is refused with enter_qty and adds no line.
        tap(options, R.id.btn_hit_qty);
        assertSnackbar(options, R.string.enter_qty);
        assertEquals(Arrays.asList("شاسی ۲۰×۲۰", "2"), lines(options));

        // 500x400 holds no 900x600 frame: recorded with a warning.
        showPhoto(options, "small.jpg");
        record(options);
        // The line is kept, but problem_in_image and the warning show.
        assertSnackbar(options, R.string.problem_in_image);
        assertTrue(options.findViewById(R.id.warning).isShown());
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "1"), lines(options));

        // 120x120 gives too small a crop: refused.
        showPhoto(options, "tiny.jpg");
        tap(options, R.id.btn_hit_qty);
        assertSnackbar(options, R.string.crop_unsuccessful);
        // The refused crop adds nothing to the photo's order list, which keeps only its first
        // entry.
        SelectProduct tiny = Config.selectProducts.get(currentPhoto(options));
        assertEquals(1, tiny.getSelectProductOrderList().size());
    }

    @Test
    public void theCartGoesBackToEditAPhotoAndOnToCheckout() throws IOException {
        photo("a.jpg", 1800, 1200);
        photo("b.jpg", 1200, 1800);
        SelectOrderActivity options = printOptions();
        record(options);
        tap(options, R.id.linear_next);
        // The second photo's title, the photo shown after next.
        String second = text(options, R.id.tv_imageTitle);
        record(options);
        options.findViewById(R.id.next_step).performClick();
        ShadowActivity.IntentForResult toCart = shadowOf(options).getNextStartedActivityForResult();
        // The cart is started for a result with request code 209, which the options screen later
        // gets back.
        assertEquals(209, toCart.requestCode);
        SelectedProductActivity cart = Robolectric.buildActivity(SelectedProductActivity.class, toCart.intent).setup().get();

        RecyclerView rows = cart.findViewById(R.id.rv_selected_products);
        assertEquals(2, rows.getAdapter().getItemCount());
        assertTrue(shownTexts(rowAt(rows, 0)).containsAll(Arrays.asList("چاپ عکس ۱۰×۱۵", "1")));
        // The row's price is compared in ASCII digits, as price() does for whole screens.
        assertEquals(toman(cart, 3500), Utils.toDecimal(((TextView) rowAt(rows, 0).findViewById(R.id.tv_price)).getText().toString()));
        // Both photos' totals together: 2 x 3500 = 7,000.
        assertEquals("7,000", price(cart, R.id.tv_total));

        // Deleting the first photo leaves the second, in the cart and in the saved draft.
        String deleted = title(rowAt(rows, 0));
        // Deleting asks for confirmation; ok removes the photo.
        rowAt(rows, 0).findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals("3,500", price(cart, R.id.tv_total));
        // The draft saved in preferences drops the deleted photo's title too.
        assertFalse(SharePrefUtility.getConfig("draftList", "").contains(deleted));

        // A row goes back to its photo's print options.
        rowAt(rows, 0).performClick();
        // The cart finishes with a result naming the tapped photo.
        assertTrue(cart.isFinishing());
        // The result is handed to the options screen by hand, with the intent of its request.
        shadowOf(options).receiveResult(toCart.intent, shadowOf(cart).getResultCode(), shadowOf(cart).getResultIntent());
        idle();
        // The deleted photo is gone from Config.selectProducts too, and the options screen shows
        // the remaining one.
        assertEquals(1, Config.selectProducts.size());
        assertNotEquals(deleted, text(options, R.id.tv_imageTitle));
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "1"), lines(options));

        options.findViewById(R.id.next_step).performClick();
        cart = Robolectric.buildActivity(SelectedProductActivity.class,
                shadowOf(options).getNextStartedActivityForResult().intent).setup().get();
        cart.findViewById(R.id.btn_checkout).performClick();
        // checkout starts InvoiceActivity with the cart's products.
        Intent checkout = shadowOf(cart).getNextStartedActivity();
        assertEquals(InvoiceActivity.class.getName(), checkout.getComponent().getClassName());
        ArrayList<SelectProduct> products = checkout.getParcelableArrayListExtra("selected-products");
        assertEquals(1, products.size());
        // The recorded line at index 1 carries the 10x15 price.
        assertEquals(3500, products.get(0).getSelectProductOrderList().get(1).getPrice());
    }

    @Test
    public void theSavedDraftIsResumedOrDiscardedFromHome() throws IOException {
        photo("a.jpg", 1800, 1200);
        photo("b.jpg", 1200, 1800);
        SelectOrderActivity options = printOptions();
        // The title of the first photo shown, the one that gets a recorded line.
        String title = text(options, R.id.tv_imageTitle);
        record(options);
        // Going to the cart saves the draft, which the next start of the app offers.
        options.findViewById(R.id.next_step).performClick();

        // Resume: the draft's cart, one of its photos, then "more photos" back to the picker.
        HomeActivity home = restartApp();
        // ok on the resume dialog opens the cart with request code 216.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        ShadowActivity.IntentForResult toCart = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(216, toCart.requestCode);
        SelectedProductActivity cart = Robolectric.buildActivity(SelectedProductActivity.class, toCart.intent).setup().get();
        RecyclerView rows = cart.findViewById(R.id.rv_selected_products);
        // The row order is not fixed here, so the recorded photo's row is found by its title.
        int position = title.equals(title(rowAt(rows, 0))) ? 0 : 1;
        rowAt(rows, position).performClick();
        ShadowActivity.IntentForResult toOptions = shadowOf(cart).getNextStartedActivityForResult();
        SelectOrderActivity draft = Robolectric.buildActivity(SelectOrderActivity.class, toOptions.intent).setup().get();
        assertEquals(title, text(draft, R.id.tv_imageTitle));
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "1"), lines(draft));
        // "More photos" finishes the options with result 216, which the cart and then home pass
        // along.
        tap(draft, R.id.img_add_pic);
        assertEquals(216, shadowOf(draft).getResultCode());
        shadowOf(cart).receiveResult(toOptions.intent, 216, null);
        assertEquals(216, shadowOf(cart).getResultCode());
        shadowOf(home).receiveResult(toCart.intent, 216, null);
        // Home, given 216, opens the order screen with both draft photos picked again.
        idle();
        assertTrue(shown(home) instanceof OrderFragment);
        assertEquals("2 عکس ", counter((OrderFragment) shown(home)).getText().toString());

        // Discard: the draft is dropped and the picker opens empty.
        home = restartApp();
        // cancel on the same dialog discards the draft instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        idle();
        assertTrue(shown(home) instanceof OrderFragment);
        // The saved draft is emptied, and the counter is hidden because nothing is picked.
        assertEquals("", SharePrefUtility.getConfig("draftList", ""));
        assertFalse(counter((OrderFragment) shown(home)).isShown());
    }

    // ---- helpers

    /** A new start of the app: what it kept in memory is gone, its saved settings stay. */
    private HomeActivity restartApp() {
        // Clears the cache and the Config lists that a new process would start without;
        // preferences are left as they are.
        LocalCache.clear();
        Config.photoModels = new ArrayList<>();
        Config.albumPath = new ArrayList<>();
        Config.selectProducts = new ArrayList<>();
        return startApp();
    }

    /** Picks every photo of the camera folder and goes on to the print options. */
    private SelectOrderActivity printOptions() {
        HomeActivity activity = startApp();
        OrderFragment order = openOrder(activity);
        RecyclerView photos = openCamera(activity);
        // Every photo, in the adapter's order.
        for (int i = 0; i < photos.getAdapter().getItemCount(); i++) {
            rowAt(photos, i).performClick();
        }
        next(order).performClick();
        // Built from the intent the order screen started, as the system would build it.
        return Robolectric.buildActivity(SelectOrderActivity.class, waitForStart(activity)).setup().get();
    }

    private static View next(OrderFragment order) {
        return orderBar(order).findViewById(R.id.next);
    }

    private static TextView counter(OrderFragment order) {
        return orderBar(order).findViewById(R.id.number);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A price as shown, in ASCII digits (the screens' digits follow the locale of the moment). */
    private static String price(Activity activity, int id) {
        return Utils.toDecimal(text(activity, id));
    }

    private static String toman(Activity activity, long price) {
        // Locale.US with "%,d" groups thousands with commas: 10500 gives "10,500", followed by the
        // toman string.
        return String.format(Locale.US, "%,d", price) + " " + activity.getString(R.string.toman);
    }

    /** Taps record and waits until the line is written. */
    private static void record(SelectOrderActivity options) {
        tap(options, R.id.btn_hit_qty);
        // The record button is disabled while the line is written and enabled again once it is
        // done.
        waitFor("the line to be recorded", () -> options.findViewById(R.id.btn_hit_qty).isEnabled());
    }

    private static View lineView(SelectOrderActivity options, int index) {
        return ((ViewGroup) options.findViewById(R.id.linear_finals)).getChildAt(index);
    }

    /** The photo's recorded lines: name, count, name, count, ... */
    private static List<String> lines(SelectOrderActivity options) {
        List<String> lines = new ArrayList<>();
        ViewGroup list = options.findViewById(R.id.linear_finals);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each line row adds two entries: its name, then its count.
            lines.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
            lines.add(((TextView) list.getChildAt(i).findViewById(R.id.count)).getText().toString());
        }
        return lines;
    }

    private static String title(View cartRow) {
        return ((TextView) cartRow.findViewById(R.id.tv_title)).getText().toString();
    }

    /** Goes on with next until the photo is shown. */
    private static void showPhoto(SelectOrderActivity options, String name) {
        // At most one tap per photo, so a name that is absent ends the loop and the assertion
        // fails.
        for (int i = 0; i < Config.selectProducts.size() && !name.equals(text(options, R.id.tv_imageTitle)); i++) {
            tap(options, R.id.linear_next);
        }
        assertEquals(name, text(options, R.id.tv_imageTitle));
    }

    private static int currentPhoto(SelectOrderActivity options) {
        for (int i = 0; i < Config.selectProducts.size(); i++) {
            if (Config.selectProducts.get(i).getImageTitle().equals(text(options, R.id.tv_imageTitle))) {
                return i;
            }
        }
        // -1 when no photo has the shown title.
        return -1;
    }

    private static Intent waitForStart(Activity activity) {
        // Polls until a start is queued, then takes it off the queue so the next call sees only
        // newer starts.
        waitFor("an activity to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits for a snackbar with the string; the clock moves on meanwhile, so one shown before
     * makes way for it.
     */
    private static void assertSnackbar(Activity activity, int message) {
        String text = activity.getString(message);
        waitFor("the snackbar " + text, Duration.ofMillis(100), () -> snackbars(root(activity)).contains(text));
    }

    @Test
    public void galleryPicksHoldThroughScrollingAndLeavingTheApp() throws IOException {
        for (int i = 0; i < 30; i++) {
            // 30 small photos, more than the grid shows at once, so scrolling recycles rows.
            photo("s" + i + ".jpg", 60, 60);
        }
        // Started here, not by startApp, to pause and resume it.
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = app.get();
        idle();
        OrderFragment order = openOrder(activity);
        RecyclerView photos = openCamera(activity);
        // The first pick keeps its mark when the grid scrolls it away and back.
        rowAt(photos, 0).performClick();
        // Laid out at 480 by 150, so scrolling 5000 px takes the first row off screen and
        // scrolling back binds it again.
        layOut(photos, 480, 150).scrollBy(0, 5000);
        photos.scrollBy(0, -5000);
        assertEquals(View.VISIBLE, rowAt(photos, 0).findViewById(R.id.mark).getVisibility());

        // Left and come back to twice: two taps take the pick away and back; back leaves the
        // album, and back again goes home.
        app.pause().resume().pause().resume();
        idle();
        rowAt(photos, 0).performClick();
        rowAt(photos, 0).performClick();
        // Two taps after resuming undo and redo the pick, leaving one; the pauses and resumes kept
        // the earlier state.
        assertEquals("1 عکس ", counter(order).getText().toString());
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof OrderFragment);
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void aDeniedStoragePermissionIsNotAskedForAgainOnReturn() {
        // Denied, so opening the order screen must ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = app.get();
        idle();
        openOrder(activity);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The prompt closes denied, and the screen resumes.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        app.pause().resume();
        idle();
        // The same request object as before: resuming after a denial does not ask again.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // No dialog about the permission is left showing either.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void instagramPagesComeAfterAFailureAndWhileAnotherScreenIsShown() throws IOException {
        HomeActivity activity = startApp();
        logInToInstagram(activity, openOrder(activity));
        // The first page reaches the main thread just as another screen replaces the order screen.
        long end = System.currentTimeMillis() + 20000;
        while ((LocalCache.get("instagramImagesCache") == null || shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        // The about screen replaces the order screen before that result is handled.
        activity.navigate(R.layout.fragment_about_us, new Bundle(), "");
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
        // Back brings the order screen again, which must still show the page.
        activity.onBackPressed();
        idle();
        RecyclerView grid = activity.findViewById(R.id.instagram_recycler_view);
        waitFor("the Instagram grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        int first = grid.getAdapter().getItemCount();

        // A further page that fails, by an error answer or a dropped connection, can be asked for again.
        View more = activity.findViewById(R.id.progressBar_loadmore);
        // 500 is an error answer and 0 a dropped connection; each time, the spinner shows, goes
        // away on failure, and a snackbar reports it.
        for (int status : new int[]{500, 0}) {
            server.fail("/v1/users/self/media/recent", status);
            // A small scroll past the end asks for the next page; stopScroll ends the smooth
            // scroll at once.
            layOut(grid).smoothScrollBy(0, 10);
            grid.stopScroll();
            assertTrue(more.isShown());
            waitFor("the failure", () -> !more.isShown());
            assertSnackbar(activity, R.string.unsuccess_instagram);
        }
        server.heal();
        layOut(grid).smoothScrollBy(0, 10);
        grid.stopScroll();
        // After heal, the same scroll loads more rows than the first page had.
        waitFor("the next page", () -> grid.getAdapter().getItemCount() > first);
    }

    @Test
    public void anInstagramProfileErrorEndsTheLoading() {
        // A saved token skips the login page, so the profile request is made at once and fails
        // with 500.
        SharePrefUtility.SaveConfig("instagramAccessToken", "1001.saved");
        server.fail("/v1/users/self/", 500);
        HomeActivity activity = startApp();
        ((TabLayout) openOrder(activity).getView().findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor("the error", () -> activity.findViewById(R.id.error).isShown());
        // The spinner is hidden once the error shows.
        assertFalse(activity.findViewById(R.id.progressBar).isShown());
    }

    /** On the order screen: opens the Instagram tab and logs in, as the login page's redirect does. */
    private static void logInToInstagram(HomeActivity activity, OrderFragment order) throws IOException {
        ((TabLayout) order.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        WebView web = activity.findViewById(R.id.webview);
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        String redirect;
        try (Response response = client.newCall(new Request.Builder().url(shadowOf(web).getLastLoadedUrl()).build()).execute()) {
            redirect = response.header("Location");
        }
        // The same login as in the Instagram download test, without its checks.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
    }

    @Test
    public void instagramPhotosTheServerRefusesAreCountedMissing() throws IOException {
        HomeActivity activity = startApp();
        OrderFragment order = openOrder(activity);
        RecyclerView grid = loggedInInstagramGrid(activity, order);
        rowAt(grid, 0).performClick();
        rowAt(grid, 1).performClick();
        // The image downloads are refused with 502, so both picks fail.
        server.fail("/ig/", 502);

        next(order).performClick();
        // The count of missing photos, 2, is formatted into the warning.
        String missing = String.format(activity.getString(R.string.warning_insta_download), 2);
        waitFor("the missing count", () -> findShownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), missing) != null);
        // The dialog offers to go on with the photos that did download.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.continue_select).isShown());
    }

    @Test
    public void aNewSelectionAfterADiscardedOneHoldsOnlyItsOwnPhotos() throws IOException {
        photo("a.jpg", 1800, 1200);
        HomeActivity activity = startApp();
        OrderFragment order = openOrder(activity);
        // An Instagram photo is picked and carried on to the print options.
        rowAt(loggedInInstagramGrid(activity, order), 0).performClick();
        next(order).performClick();
        SelectOrderActivity discarded = Robolectric.buildActivity(SelectOrderActivity.class, waitForStart(activity)).setup().get();
        discarded.onBackPressed();
        // Back asks whether to discard; ok discards the selection.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();

        rowAt(openCamera(activity), 0).performClick();
        next(order).performClick();
        waitForStart(activity);
        // Only the gallery photo is in Config.selectProducts; the discarded Instagram photo did
        // not carry over.
        assertEquals(1, Config.selectProducts.size());
        assertEquals("a.jpg", Config.selectProducts.get(0).getImageTitle());
    }

    @Test
    public void aRefusedCropLeavesThePhotosOtherLinesShown() throws IOException {
        // 160x160: a square crop is big enough, a 10x15 one is not.
        photo("mid.jpg", 160, 160);
        SelectOrderActivity options = printOptions();
        ((ViewGroup) options.findViewById(R.id.linear_parent)).getChildAt(1).performClick();
        // Group 1's square size crops and records.
        record(options);
        ((ViewGroup) options.findViewById(R.id.linear_parent)).getChildAt(0).performClick();
        // Group 0's 10x15 size then fails to crop and is refused.
        tap(options, R.id.btn_hit_qty);
        assertSnackbar(options, R.string.crop_unsuccessful);
        // The square line recorded before is still listed.
        assertEquals(Arrays.asList("شاسی ۲۰×۲۰", "1"), lines(options));
    }

    @Test
    public void aCartRowShowsItsPriceWhenAPhotoWithoutPrintsGoes() throws IOException {
        photo("a.jpg", 1800, 1200);
        photo("b.jpg", 1200, 1800);
        SelectOrderActivity options = printOptions();
        // Only the first photo shown gets a line.
        record(options);
        options.findViewById(R.id.next_step).performClick();
        SelectedProductActivity cart = follow(options, SelectedProductActivity.class);
        RecyclerView rows = cart.findViewById(R.id.rv_selected_products);
        // Row 0 is the photo without a recorded line, so it shows no price.
        assertFalse(rowAt(rows, 0).findViewById(R.id.tv_price).isShown());

        rowAt(rows, 0).findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        // After that row is deleted, the row that takes position 0 shows its price.
        assertTrue(rowAt(rows, 0).findViewById(R.id.tv_price).isShown());
    }

    /** The order screen's Instagram tab, logged in as the WebView would be; answers its grid once loaded. */
    private static RecyclerView loggedInInstagramGrid(HomeActivity activity, OrderFragment order) throws IOException {
        logInToInstagram(activity, order);
        RecyclerView grid = activity.findViewById(R.id.instagram_recycler_view);
        // Waits for the grid and the saved product list, so callers can pick and go on at once.
        waitFor("the Instagram grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        waitFor("the product list", () -> !SharePrefUtility.getConfig("product_list", "").isEmpty());
        return grid;
    }
}
