/*
 * Drives HomeActivity's catalogue screens under Robolectric. Tests tap home rows, tabs, details
 * and dialogs, then check the shown fragment, toolbar title, started intents, formatted prices,
 * image loads and error texts. Every helper reads the activity field, so home() or a test's own
 * activity setup must run first. Failures are forced either by pointing Config.HOST at the
 * server's "down/" prefix or by server.fail on a single path. One test edits the server's home
 * rows through reflection before home() loads them.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.HomeRow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home page, its promoted items and support dialog, the products and discounts
 * tabs, product and package details, and their sample photos.
 */
public class CatalogueJobsTest extends AppHarness {

    /**
     * Set by home() or by a test that builds its own HomeActivity; read by every helper below.
     */
    private HomeActivity activity;

    // ---- Helpers

    private void home() {
        activity = startApp();
        // The home rows are in place once the loading layout is hidden.
        waitFor("the home rows", () -> !activity.findViewById(R.id.linear_layout_loading).isShown());
    }

    private View homeRow(int index) {
        // Children of main_view are the home rows in server order: 0 slider, 1 boxes, 2 offers, 3
        // circles, 4 and 5 double images.
        return ((ViewGroup) activity.findViewById(R.id.main_view)).getChildAt(index);
    }

    private void waitForText(String text) {
        waitFor(text, () -> findShownText(root(activity), text) != null);
    }

    private static void tap(View view) {
        // Idling after the click lets navigation and posted work run before the caller asserts.
        view.performClick();
        idle();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    /** The products tab's list, once the products have arrived. */
    private RecyclerView products() {
        // The cast assumes the products-and-offers fragment is the one shown.
        RecyclerView list = ((ProductsOfferFragment) shown(activity)).getProductsFragment().getView().findViewById(R.id.rv_products);
        waitFor("the products", () -> list.getAdapter() != null);
        return list;
    }

    /** The row at a position of a RecyclerView (or of a home row's), scrolled into view. */
    private static View row(View parent, int position) {
        // A home row holds its items in its own RecyclerView under recycler_view.
        RecyclerView list = parent instanceof RecyclerView ? (RecyclerView) parent
                : (RecyclerView) parent.findViewById(R.id.recycler_view);
        // Scrolls before the lookup, because findViewHolderForAdapterPosition returns null for
        // rows that are not laid out.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_product_title)).getText().toString();
    }

    /** The page of a ViewPager that is on screen. */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's scroll offset. If
            // none matches, for example mid-scroll, this throws.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /**
     * Waits for an image load to be shown. Picasso hands its results to the main thread in
     * batches after a delay on its own thread, so the clock is moved on while waiting.
     */
    private static void waitForImage(ImageView image) {
        // Uses 20 ms steps of the clock, so Picasso's delayed batch can reach the main thread.
        waitFor("an image", Duration.ofMillis(20), () -> image.getDrawable() != null);
    }

    private Intent nextStarted() {
        // getNextStartedActivity consumes the intent, so each call sees the next one started.
        return shadowOf(activity).getNextStartedActivity();
    }

    // ---- Browse the home page and open promoted items

    @Test
    public void homeShowsEveryRowTypeAndEachKindOfItemOpensItsScreen() {
        home();
        ViewPager slider = homeRow(0).findViewById(R.id.slider_pager);
        // The slider has five pages and a laid-out indicator with a width.
        assertEquals(5, slider.getAdapter().getCount());
        View indicator = homeRow(0).findViewById(R.id.indicator);
        assertTrue(indicator.isShown() && indicator.getWidth() > 0);
        waitForImage(currentPage(slider).findViewById(R.id.image));
        // A page's progress view is hidden once its image has loaded.
        assertFalse(currentPage(slider).findViewById(R.id.progres).isShown());
        waitForImage(row(homeRow(1), 0).findViewById(R.id.img_icon));
        // The offers row begins with its title, then the show-all link.
        assertEquals(Arrays.asList("پیشنهادهای ویژه", activity.getString(R.string.show_all)),
                shownTexts(homeRow(2)).subList(0, 2));
        waitForImage(row(homeRow(2), 0).findViewById(R.id.img_icon));
        assertEquals("شاسی", shownTexts(row(homeRow(3), 0)).get(0));
        waitForImage(row(homeRow(3), 0).findViewById(R.id.img_icon));
        waitForImage(homeRow(4).findViewById(R.id.img_icon_2));

        // slider: package 101
        tap(currentPage((ViewPager) homeRow(0).findViewById(R.id.slider_pager)));
        assertTrue(shown(activity) instanceof PackageDetailFragment);
        waitFor("the package", () -> toolbarTitle(activity).equals("بسته ۲۰ عکس ۱۰×۱۵"));
        back();
        // Back restores the app name as the toolbar title.
        assertEquals(activity.getString(R.string.app_name), toolbarTitle(activity));
        // circles: product 2
        tap(row(homeRow(3), 0));
        assertTrue(shown(activity) instanceof ProductDetailFragment);
        waitFor("the product", () -> toolbarTitle(activity).equals("شاسی"));
        back();
        assertEquals(activity.getString(R.string.app_name), toolbarTitle(activity));
        // boxes: the products tab, FAQ, about us
        tap(row(homeRow(1), 0));
        // Box 0 opens the products tab, page 0 of the pager.
        assertEquals(0, ((ProductsOfferFragment) shown(activity)).getViewPager().getCurrentItem());
        back();
        tap(row(homeRow(1), 3));
        assertTrue(shown(activity) instanceof FaqFragment);
        back();
        tap(row(homeRow(1), 4));
        assertTrue(shown(activity) instanceof AboutUsFragment);
        back();
        // offers' "show all": the discounts tab with the row's category 1 open
        tap(findShownText(homeRow(2), activity.getString(R.string.show_all)));
        assertEquals(1, ((ProductsOfferFragment) shown(activity)).getViewPager().getCurrentItem());
        waitForText("بسته آلبوم خانوادگی");
        back();
        // double images: a link
        homeRow(5).findViewById(R.id.img_icon_1).performClick();
        // Opening a link starts an outside activity and leaves HomeFragment shown.
        Intent link = nextStarted();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/help", link.getDataString());
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void homeServerErrorShowsTheErrorText() {
        // Set before the app starts, so the very first home request fails.
        Config.HOST = server.url() + "down/";
        activity = startApp();
        waitForText(activity.getString(R.string.server_error));
        assertFalse(activity.findViewById(R.id.linear_layout_loading).isShown());
    }

    // ---- Contact support from a home item

    @Test
    public void supportDialogOffersPhoneEmailTelegramAndFaq() {
        home();
        // Box 5 opens the support dialog.
        row(homeRow(1), 5).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.email).performClick();
        assertEquals("mailto:support@shop.example", nextStarted().getDataString());
        // Choosing email closes the dialog.
        assertFalse(dialog.isShowing());

        row(homeRow(1), 5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tel).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Only the scheme is checked, not the number dialled.
        assertEquals("tel", dial.getData().getScheme());

        row(homeRow(1), 5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.telegram).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());

        // the slider's support item opens the same dialog
        ViewPager slider = homeRow(0).findViewById(R.id.slider_pager);
        // Slider page 1 is a support item and opens the same dialog.
        slider.setCurrentItem(1, false);
        idle();
        currentPage(slider).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // FAQ closes the dialog and navigates to FaqFragment.
        tap(dialog.findViewById(R.id.faq));
        assertFalse(dialog.isShowing());
        assertTrue(shown(activity) instanceof FaqFragment);
    }

    // ---- Browse products

    @Test
    public void productsTabListsTheProductsAndOpensOne() {
        home();
        tap(row(homeRow(1), 0));
        RecyclerView list = products();
        assertEquals(Arrays.asList(activity.getString(R.string.tab_products), activity.getString(R.string.tab_discounts)),
                shownTexts(activity.findViewById(R.id.tabs)));
        // Titles are read by position, and each row is scrolled into view before it is read.
        assertEquals(Arrays.asList("چاپ عکس", "شاسی", "قاب عکس"), Arrays.asList(title(list, 0), title(list, 1), title(list, 2)));
        tap(row(list, 1));
        assertTrue(shown(activity) instanceof ProductDetailFragment);
        assertEquals("شاسی", toolbarTitle(activity));
    }

    // ---- See a product's details, price tiers and sample photos

    @Test
    public void productDetailsShowSizesPriceTiersAndSamplePhotos() {
        home();
        tap(row(homeRow(1), 0));
        tap(row(products(), 0));
        View screen = shown(activity).getView();
        waitForImage(screen.findViewById(R.id.img_banner));
        // The description ends with a label, and its link sits in the separate tv_description_url
        // view.
        assertEquals("چاپ عکس روی کاغذ عکاسی براق. راهنمای اندازه‌ها: ",
                ((TextView) screen.findViewById(R.id.tv_description)).getText().toString());
        TextView link = screen.findViewById(R.id.tv_description_url);
        link.performClick();
        assertEquals("https://example.com/sizes", nextStarted().getDataString());

        ViewGroup sizes = screen.findViewById(R.id.linear_sample);
        assertEquals(3, sizes.getChildCount());
        List<String> single = shownTexts(sizes.getChildAt(1));
        // Shown texts of the second size row in layout order; the price comes last, with the
        // currency suffix and no thousands separator.
        assertEquals(Arrays.asList("۱۳×۱۸", "1080", "780", "1", "50", "5000 تومان"), single);
        sizes.getChildAt(0).findViewById(R.id.tv_price_list).performClick();
        List<String> tiers = shownTexts(ShadowDialog.getLatestDialog().findViewById(R.id.prices));
        // The tier dialog lists the largest threshold first, and its prices use a thousands
        // separator, unlike the size row's price.
        assertEquals(Arrays.asList("1000 >", "2,500 تومان", "50 >", "3,000 تومان", "10 >", "3,500 تومان"), tiers);

        row(screen.findViewById(R.id.rv_sample), 1).performClick();
        Intent samples = nextStarted();
        // A sample opens the slideshow with full image URLs in the "images" extra.
        assertEquals(Arrays.asList(server.url() + "media/blue.png", server.url() + "media/teal.png"),
                samples.getStringArrayListExtra("images"));
        // The slideshow is built from that intent by hand, because the started intent is only
        // recorded, not launched.
        SampleImagesActivity slideshow = Robolectric.buildActivity(SampleImagesActivity.class, samples).setup().get();
        ViewPager pager = slideshow.findViewById(R.id.slider_pager);
        assertEquals(2, pager.getAdapter().getCount());
        waitForImage(currentPage(pager).findViewById(R.id.image));
    }

    @Test
    public void aProductOpenedFromHomeAfterOneFromTheListShowsItself() {
        // A second product opened from home must show its own data, not the product opened from
        // the list before it.
        home();
        tap(row(homeRow(1), 0));
        tap(row(products(), 0));
        assertEquals("چاپ عکس", toolbarTitle(activity));
        back();
        back();
        tap(row(homeRow(3), 0));
        waitForText("چاپ عکس روی شاسی سبک برای نصب روی دیوار.");
        assertEquals("شاسی", toolbarTitle(activity));
    }

    // ---- Browse the packages of a category

    @Test
    public void discountsTabListsCategoriesThenACategorysPackages() {
        home();
        tap(row(homeRow(1), 1));
        waitForText("بسته‌های چاپ");
        assertNotNull(findShownText(root(activity), "اشتراک‌ها"));
        // Box 1 opens the discounts tab, page 1 of the pager.
        assertEquals(1, ((ProductsOfferFragment) shown(activity)).getViewPager().getCurrentItem());
        // The discounts fragment reuses the rv_products id for its category list.
        RecyclerView categories = ((ProductsOfferFragment) shown(activity)).getDiscountsFragment().getView().findViewById(R.id.rv_products);
        tap(row(categories, 1));
        waitForText("اشتراک ماهانه اپراتور");
        // A category's packages appear in a child fragment inside main_view_cat.
        View packages = ((ProductsOfferFragment) shown(activity)).getDiscountsFragment().getChildFragmentManager()
                .findFragmentById(R.id.main_view_cat).getView();
        RecyclerView list = packages.findViewById(R.id.rv_products);
        assertEquals(2, list.getAdapter().getItemCount());
        tap(row(list, 0));
        assertTrue(shown(activity) instanceof PackageDetailFragment);
        waitFor("the package", () -> toolbarTitle(activity).equals("بسته قاب و چاپ"));
    }

    // ---- See a package's details

    @Test
    public void packageDetailsShowPricesItemsAndSamplePhotos() {
        home();
        tap(currentPage((ViewPager) homeRow(0).findViewById(R.id.slider_pager)));
        waitFor("the package", () -> toolbarTitle(activity).equals("بسته ۲۰ عکس ۱۰×۱۵"));
        View screen = shown(activity).getView();
        waitForImage(screen.findViewById(R.id.img_banner));
        assertEquals("بیست عکس ۱۰×۱۵ با تخفیف. همه عکس‌ها باید برش بخورند و کامل انتخاب شوند. توضیحات: ",
                ((TextView) screen.findViewById(R.id.tv_description)).getText().toString());
        screen.findViewById(R.id.tv_description_url).performClick();
        assertEquals("https://example.com/package-20", nextStarted().getDataString());
        TextView original = screen.findViewById(R.id.tv_original_price);
        assertEquals("70000 تومان", original.getText().toString());
        // The original price is drawn struck through; only the discount price is shown plain.
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("55000 تومان", ((TextView) screen.findViewById(R.id.tv_discount_price)).getText().toString());
        // Only the fixed prefix of the validity text is checked, not the date that follows it.
        assertTrue(((TextView) screen.findViewById(R.id.tv_date)).getText().toString().startsWith(" اعتبارتا : "));
        // The package's item list shows the item title and its count.
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "20"), shownTexts(screen.findViewById(R.id.linear_sample)));

        row(screen.findViewById(R.id.rv_sample), 0).performClick();
        assertEquals(Arrays.asList(server.url() + "media/orange.png", server.url() + "media/blue.png"),
                nextStarted().getStringArrayListExtra("images"));
    }

    // ---- Server errors on the catalogue's screens

    @Test
    public void catalogueServerErrorsShowTheErrorText() {
        home();
        // Changed after home has loaded, so only the screens opened afterwards fail.
        Config.HOST = server.url() + "down/";
        String error = activity.getString(R.string.server_error);
        tap(row(homeRow(1), 0)); // products tab
        waitFor("the products' error", () -> ((ProductsOfferFragment) shown(activity)).getProductsFragment().getView()
                .findViewById(R.id.txt_server_error).isShown());
        back();
        tap(row(homeRow(1), 2)); // discounts tab, category 1
        CategoryContainerFragment categories = ((ProductsOfferFragment) shown(activity)).getDiscountsFragment();
        waitFor("the categories' error", () -> categories.getView().findViewById(R.id.txt_server_error).isShown());
        View packages = categories.getChildFragmentManager().findFragmentById(R.id.main_view_cat).getView();
        // The categories and the packages of the opened category each show their own error text.
        waitFor("the packages' error", () -> packages.findViewById(R.id.txt_server_error).isShown());
        back();
        tap(row(homeRow(3), 0)); // product 2
        waitFor("the product's error", () -> shown(activity).getView().findViewById(R.id.txt_server_error).isShown());
        back();
        tap(currentPage((ViewPager) homeRow(0).findViewById(R.id.slider_pager))); // package 101
        waitFor("the package's error", () -> shown(activity).getView().findViewById(R.id.txt_server_error).isShown());
        // The package screen's error view holds the server_error string.
        assertEquals(error, ((TextView) shown(activity).getView().findViewById(R.id.txt_server_error)).getText().toString());
    }

    // ---- Home rows, support and the discounts tab on less usual input

    @Test
    public void aOneItemDoubleRowAndASecondSliderShowOnlyTheirOwnItems() {
        // Reaches the server's private store through reflection, so the rows can be changed before
        // home() requests them.
        List<HomeRow> rows = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "store"), "homeRows");
        // Leaves row 4 with one item; tapping its empty second image must do nothing and keep
        // HomeFragment shown.
        rows.get(4).getItems().remove(1);
        // Gives row 5 type 1, which makes it render a second slider holding only its own two
        // items.
        ReflectionHelpers.setField(rows.get(5), "type", 1);
        home();
        assertEquals(2, ((ViewPager) homeRow(5).findViewById(R.id.slider_pager)).getAdapter().getCount());
        homeRow(4).findViewById(R.id.img_icon_2).performClick();
        assertTrue(shown(activity) instanceof HomeFragment);
    }

    @Test
    public void supportDialogsStayUpWithoutADialer() {
        home();
        // With checkActivities on, Robolectric throws when no activity resolves an intent.
        // Dialling then fails, and the dialog must stay up.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(homeRow(1), 5).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tel).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewPager slider = homeRow(0).findViewById(R.id.slider_pager);
        slider.setCurrentItem(1, false);
        idle();
        currentPage(slider).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tel).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.telegram).performClick();
        // Telegram still closes the dialog in this setting.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void productsAndOffersOpenedWithACategoryOnlyShowProductsAndOutliveARotation() {
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = app.get();
        Bundle args = new Bundle();
        // The category id is passed as a string under "catId".
        args.putString("catId", "1");
        activity.navigate(R.layout.fragment_products_offers, args, "");
        idle();
        // With a category given, the products page is shown first while the discounts view still
        // exists.
        assertEquals(0, ((ProductsOfferFragment) shown(activity)).getViewPager().getCurrentItem());
        assertNotNull(((ProductsOfferFragment) shown(activity)).getDiscountsFragment().getView());
        // Recreating the activity restores its fragments, and the activity must not finish.
        app.recreate();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRefusedTokenRefreshOnTheDiscountsTabShowsTheErrorText() throws IOException {
        loginAs("09121234567");
        // The packages path answers 401 and the refresh-token path 500. The discounts tab must
        // then show error text in both its lists.
        server.fail("/api/v1/packages/", 401);
        server.fail("/api/v1/users/refresh_token/", 500);
        home();
        tap(row(homeRow(1), 2)); // discounts tab, category 1
        CategoryContainerFragment categories = ((ProductsOfferFragment) shown(activity)).getDiscountsFragment();
        waitFor("the categories' error", () -> categories.getView().findViewById(R.id.txt_server_error).isShown());
        View packages = categories.getChildFragmentManager().findFragmentById(R.id.main_view_cat).getView();
        waitFor("the packages' error", () -> packages.findViewById(R.id.txt_server_error).isShown());
        // The packages' loading layout must be hidden once the error shows.
        assertFalse(packages.findViewById(R.id.linear_layout_loading).isShown());
    }
}
