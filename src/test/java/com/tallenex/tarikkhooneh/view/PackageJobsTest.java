/*
 * Robolectric tests that walk a logged-in user through a bought package: the package page's start
 * button, photo picks on the order screen, the package's photo lists, cropping, removing,
 * checkout, and the drawer's packages tab. Each test marks packages bought at the test server and
 * drives HomeActivity and the activities it starts. Results are read from the screens, from the
 * server's saved orders, and from the static lists in Config that the package screens fill. The
 * helpers expect a call order: start opens the package and taps start, then pick chooses photos on
 * the order screen. A row tap then opens CropActivity; cropper follows it after stopping
 * HomeActivity, and returnToList restarts HomeActivity.
 */
package com.tallenex.tarikkhooneh.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.OrderData;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.OrderPostModel;
import com.tallenex.tarikkhooneh.model.SelectProduct;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Using a bought package (seed.json's 101-104) from its page's start through its photo
 * lists to checkout, cropping and removing its photos, and the profile's packages tab. The
 * gallery is the media store stand-in, filled with JPEGs made here.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackageJobsTest extends AppHarness {

    /**
     * Each test logs in with this number, so the packages marked bought and the orders read back
     * all belong to one user.
     */
    private static final String MOBILE = "09121234567";

    @Before
    public void galleryWithStoragePermission() {
        // The in-memory cache lives on across tests in one JVM, so it is emptied before the
        // gallery is set up for the new test.
        LocalCache.clear();
        gallery();
    }

    @Test
    public void aSingleItemPackageGoesFromItsListToCheckout() throws IOException {
        // One landscape and one portrait photo, so the package's list holds both orientations.
        photo("a.jpg", 1800, 1200);
        photo("b.jpg", 1200, 1800);
        String user = loginAs(MOBILE);
        server.markPackageBought(user, 104);
        saveAddress();
        // Denied before the app starts, so tapping start must ask for the permission instead of
        // going straight to the order screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        HomeActivity home = startApp();
        start(home, 104);
        // Start asks for the storage permission first, and goes on with the package once it is given.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The prompt is a started activity too; taken off, so that only the app's own starts follow.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());
        // Granted at the shadow application before the result is delivered, so any permission
        // check the app makes while handling it agrees with the granted answer passed to
        // onRequestPermissionsResult.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // A single-item package goes from the picker straight to its photo list; packages 102 and
        // 103 show their items first.
        pick(home, 0, 1);
        assertTrue(shown(home) instanceof SelectedSinglePackageFragment);
        assertEquals("لیست خرید", toolbarTitle(home));
        assertTrue(home.findViewById(R.id.add).isShown());
        // Two photos picked against package 104's limit of 10 prints, shown as picked/limit.
        assertEquals("2/10", text(shown(home).getView(), R.id.qty));
        RecyclerView rows = rows(home);
        // The first three texts a row shows are the file name, the printing product and a quantity
        // of one.
        assertEquals(Arrays.asList("a.jpg", "۱۰×۱۵ چاپ عکس", "1"), shownTexts(row(rows, "a.jpg")).subList(0, 3));
        assertNotNull(row(rows, "b.jpg"));

        next(home);
        // getNextStartedActivity also takes the intent off the queue, so later checks see only
        // newer starts.
        Intent checkout = shadowOf(home).getNextStartedActivity();
        assertEquals(InvoiceActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("single", checkout.getStringExtra("from"));
        assertEquals("104", checkout.getStringExtra("packageNumber"));
        // One SelectProduct for each picked photo.
        ArrayList<SelectProduct> products = checkout.getParcelableArrayListExtra("selected-products");
        assertEquals(2, products.size());

        // What the package adds to checkout: the order goes to its number and costs nothing.
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, checkout).setup().get();
        idle();
        // The package pays for the prints, so no total is shown.
        assertFalse(invoice.findViewById(R.id.total).isShown());
        invoice.findViewById(R.id.rl_address).performClick();
        AddressActivity addresses = follow(invoice, AddressActivity.class);
        // The address screen is told which package the order is for.
        assertEquals("104", addresses.getIntent().getStringExtra("packageId"));
        RecyclerView addressRows = addresses.findViewById(R.id.rv_addresses);
        // The address list fills asynchronously; its one row is the address saved by saveAddress.
        waitFor("the address", () -> addressRows.getAdapter() != null && addressRows.getAdapter().getItemCount() == 1);
        row(addressRows, "میدان تجریش").performClick();
        // Hands the chosen address back to the invoice as the address screen's activity result.
        returnResult(invoice, addresses);
        invoice.findViewById(R.id.btn_pay).performClick();
        // Paying posts the order before the next screen starts, so the test polls until a start is
        // queued.
        waitFor("the order", () -> shadowOf(invoice).peekNextStartedActivity() != null);
        assertEquals(ShowInvoiceActivity.class.getName(),
                shadowOf(invoice).getNextStartedActivity().getComponent().getClassName());
        // The user's first order at the server uses package 104, costs 0, and its first detail
        // counts both photos against the package.
        OrderData order = server.orders(user).get(0);
        assertEquals("اشتراک ماهانه اپراتور", order.getUsed_package().getTitle());
        assertEquals(0, order.getTotalPrice());
        assertEquals(2, order.getOrderDetails().get(0).getPackageUsedQuantity());

        // The photo pickers are gone from under the list: back returns to the package's page.
        home.onBackPressed();
        idle();
        assertTrue(shown(home) instanceof PackageDetailFragment);
    }

    // ---- Package 101: every photo cropped at 10x15, all 20 picked

    @Test
    public void aForcedPackageWantsItsPhotosCroppedAtItsScaleAndAllPicked() throws IOException {
        // 1200x900 is 4:3, wider than a landscape 10x15 frame's 3:2, so the photo has to be cut.
        photo("a.jpg", 1200, 900);
        String user = loginAs(MOBILE);
        server.markPackageBought(user, 101);
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = app.get();
        start(home, 101);
        pick(home, 0);
        RecyclerView rows = rows(home);
        // A picked photo that still needs cropping is marked with the crop_item text.
        assertTrue(shownTexts(row(rows, "a.jpg")).contains(text(R.string.crop_item)));
        next(home);
        // Package 101 forces cropping, so next is refused while any photo is uncropped.
        assertSnackbar(home, text(R.string.crop_all));

        row(rows, "a.jpg").performClick();
        // The row tap starts CropActivity for a result; cropper checks the request code and stops
        // HomeActivity, as a covering screen does.
        CropActivity crop = cropper(app);
        CropImageView frame = crop.findViewById(R.id.cropImageView);
        // Default frame: the largest 3:2 rect in 1200x900 is 1200x800, centred vertically, so top
        // = (900 - 800) / 2 = 50 and bottom = 850.
        assertEquals(new Rect(0, 50, 1200, 850), frame.getCropRect());

        // With the editor app not installed, the edit button shows a snackbar and opens the
        // editor's store page instead.
        crop.findViewById(R.id.img_edit).performClick();
        assertSnackbar(crop, text(R.string.install_picchapEditor));
        assertEquals("https://cafebazaar.ir/app/com.tallenex.picchapeditor/?l=fa",
                shadowOf(crop).getNextStartedActivity().getDataString());

        crop.findViewById(R.id.img_rotate).performClick();
        // Turned to portrait, the frame is the largest 2:3 rect, 600x900, centred horizontally:
        // left = (1200 - 600) / 2 = 300, right = 900.
        assertEquals(new Rect(300, 0, 900, 900), frame.getCropRect());
        approve(crop);
        // This package refuses the turned portrait frame, and the cropper stays open for another
        // try.
        assertSnackbar(crop, text(R.string.froce_scale));
        assertFalse(crop.isFinishing());

        // A second turn brings back the landscape frame, which is accepted.
        crop.findViewById(R.id.img_rotate).performClick();
        approve(crop);
        returnToList(app, crop);
        // After the crop, the package's first photo line points at the cropped file, 1200 wide
        // like the landscape frame.
        String cropped = Config.singlePackageList.get(0).getSelectProductOrderList().get(0).getUrlPath();
        assertEquals(1200, BitmapFactory.decodeFile(cropped).getWidth());
        assertFalse(shownTexts(row(rows(home), "a.jpg")).contains(text(R.string.crop_item)));

        next(home);
        // 20 photos are wanted and 1 is picked, so 20 - 1 = 19 are left; next starts nothing while
        // any are missing.
        assertSnackbar(home, "باید 20 عکس انتخاب کنید؛ 19 عکس دیگر مانده است");
        assertNull(shadowOf(home).getNextStartedActivity());

        // One more through the toolbar's add, cropped too: the message still counts all 20.
        home.findViewById(R.id.add).performClick();
        // The added photo shows as the row still marked for cropping, which is how it is found.
        pick(home, 0);
        row(rows(home), text(R.string.crop_item)).performClick();
        crop = cropper(app);
        approve(crop);
        returnToList(app, crop);
        next(home);
        // Two photos are picked now: 20 - 2 = 18 left.
        assertSnackbar(home, "باید 20 عکس انتخاب کنید؛ 18 عکس دیگر مانده است");
    }

    @Test
    public void aMultiItemPackageFillsEachItemFromItsOwnListAndGoesToCheckout() throws IOException {
        // Three photos, so the third can be added later from the item's own list at position 2.
        photo("a.jpg", 1800, 1200);
        photo("b.jpg", 1200, 1800);
        photo("c.jpg", 1800, 1200);
        server.markPackageBought(loginAs(MOBILE), 103);
        HomeActivity home = startApp();
        start(home, 103);
        // Package 103 has more than one item, so start leads to its items screen, which loads
        // asynchronously.
        waitFor("the package's items", () -> shown(home) instanceof PackageMultiItemsFragment);
        assertEquals("بسته قاب و چاپ", toolbarTitle(home));
        // Each item row shows its name and picked/limit count: 6 prints for one item, 1 framed
        // photo for the other.
        assertEquals(Arrays.asList("چاپ عکس ۱۳×۱۸", "0/6"), itemTexts(home, "چاپ عکس ۱۳×۱۸"));
        assertEquals(Arrays.asList("قاب عکس ۱۳×۱۸ با قاب", "0/1"), itemTexts(home, "قاب عکس"));
        next(home);
        // Next with no photo picked for any item is refused.
        assertSnackbar(home, text(R.string.select_pic));

        // Tapping an item row opens the order screen for that item; after the pick, the items
        // screen comes back with the new count.
        row(rows(home), "چاپ عکس ۱۳×۱۸").performClick();
        pick(home, 0, 1);
        assertTrue(shown(home) instanceof PackageMultiItemsFragment);
        assertEquals(Arrays.asList("چاپ عکس ۱۳×۱۸", "2/6"), itemTexts(home, "چاپ عکس ۱۳×۱۸"));

        // The item's own list adds more from the toolbar.
        row(rows(home), "چاپ عکس ۱۳×۱۸").performClick();
        idle();
        // A second tap on an item that has photos opens that item's photo list instead of the
        // picker.
        assertTrue(shown(home) instanceof MultiPackageItemsListFragment);
        assertEquals("چاپ عکس ۱۳×۱۸", toolbarTitle(home));
        assertEquals("2/6", text(shown(home).getView(), R.id.qty));
        assertEquals(2, rows(home).getAdapter().getItemCount());
        home.findViewById(R.id.add).performClick();
        idle();
        // Photos added from the item's list count with the earlier ones: 2 + 1 = 3 of 6.
        pick(home, 2);
        assertTrue(shown(home) instanceof PackageMultiItemsFragment);
        // The toolbar's add button belongs to the photo lists and is hidden on the items screen.
        assertFalse(home.findViewById(R.id.add).isShown());
        assertEquals(Arrays.asList("چاپ عکس ۱۳×۱۸", "3/6"), itemTexts(home, "چاپ عکس ۱۳×۱۸"));

        next(home);
        Intent checkout = shadowOf(home).getNextStartedActivity();
        assertEquals(InvoiceActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("multiPackage", checkout.getStringExtra("from"));
        assertEquals("103", checkout.getStringExtra("packageNumber"));
        ArrayList<SelectProduct> products = checkout.getParcelableArrayListExtra("selected-products");
        // One SelectProduct per photo across all items; only the 13x18 item has photos here, so 3.
        assertEquals(3, products.size());
        assertEquals(12, products.get(0).getSelectProductOrderList().get(0).getTypeId());

        // Back goes over the package's screens to its page, never into the photo pickers.
        while (!(shown(home) instanceof PackageDetailFragment)) {
            assertTrue(shown(home) instanceof PackageMultiItemsFragment);
            home.onBackPressed();
            idle();
        }
    }

    // ---- Package 102: its 10x15 prints must be cropped, its two
    // 20x20 ones picked

    @Test
    public void cropsAPhotoOfAnItemsListAndTheItemCountsItCropped() throws IOException {
        // Two 4:3 photos, each needing a crop to the 10x15 item's 3:2 frame.
        photo("a.jpg", 1200, 900);
        photo("b.jpg", 1200, 900);
        server.markPackageBought(loginAs(MOBILE), 102);
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = app.get();
        start(home, 102);
        waitFor("the package's items", () -> shown(home) instanceof PackageMultiItemsFragment);
        // The 20x20 item with nothing picked shows its name, 0 of 2, the forced-crop badge, and
        // the badge saying 2 photos must be chosen.
        assertEquals(Arrays.asList("شاسی ۲۰×۲۰", "0/2", text(R.string.force_crop), "باید 2 عکس انتخاب شود"),
                itemTexts(home, "شاسی"));
        row(rows(home), "چاپ عکس ۱۰×۱۵").performClick();
        pick(home, 0, 1);
        // Both picked photos are counted as uncropped on the item's row.
        assertTrue(itemTexts(home, "چاپ عکس ۱۰×۱۵").contains("2 عکس هنوز برش داده نشده است"));
        next(home);
        // Next is refused while photos of an item that forces cropping are uncropped.
        assertSnackbar(home, text(R.string.crop_all));

        row(rows(home), "چاپ عکس ۱۰×۱۵").performClick();
        idle();
        // The second photo of the item's list, so the kept position can be checked as 1.
        rowAt(rows(home), 1).performClick();
        CropActivity crop = cropper(app);
        CropImageView frame = crop.findViewById(R.id.cropImageView);
        // Same frames as for package 101's 1200x900 photo: 1200x800 at top 50, then 600x900 at
        // left 300.
        assertEquals(new Rect(0, 50, 1200, 850), frame.getCropRect());
        crop.findViewById(R.id.img_rotate).performClick();
        assertEquals(new Rect(300, 0, 900, 900), frame.getCropRect());
        // Unlike package 101, this item accepts the turned portrait frame.
        approve(crop);
        returnToList(app, crop);
        // The cropped row's position is kept in Config.viewPosition across the cropper.
        assertEquals(1, Config.viewPosition);
        // The first item's second photo now points at the cropped file, 900 tall from the portrait
        // frame.
        String cropped = Config.multiPackageList.get(0).get(1).getSelectProductOrderList().get(0).getUrlPath();
        assertEquals(900, BitmapFactory.decodeFile(cropped).getHeight());
        // Only the cropped row loses its crop mark; the other row still shows it.
        assertFalse(shownTexts(rowAt(rows(home), 1)).contains(text(R.string.crop_item)));
        assertTrue(shownTexts(rowAt(rows(home), 0)).contains(text(R.string.crop_item)));

        rowAt(rows(home), 0).performClick();
        crop = cropper(app);
        // The default frame is approved for the first photo, leaving no photo uncropped.
        approve(crop);
        returnToList(app, crop);
        home.onBackPressed();
        idle();
        // With every photo cropped, the item's row shows all_crop_done.
        assertTrue(itemTexts(home, "چاپ عکس ۱۰×۱۵").contains(text(R.string.all_crop_done)));
        next(home);
        // Next is still refused because the 20x20 item has none of its 2 photos, and nothing is
        // started.
        assertSnackbar(home, text(R.string.complete_all));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void removesAPhotoFromAnItemsList() throws IOException {
        photo("a.jpg", 1800, 1200);
        photo("b.jpg", 1200, 1800);
        server.markPackageBought(loginAs(MOBILE), 103);
        HomeActivity home = startApp();
        start(home, 103);
        waitFor("the package's items", () -> shown(home) instanceof PackageMultiItemsFragment);
        row(rows(home), "چاپ عکس ۱۳×۱۸").performClick();
        pick(home, 0, 1);
        row(rows(home), "چاپ عکس ۱۳×۱۸").performClick();
        idle();

        // img_delete asks for confirmation in a dialog; cancel keeps both rows.
        row(rows(home), "a.jpg").findViewById(R.id.img_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        assertEquals(2, rows(home).getAdapter().getItemCount());
        row(rows(home), "a.jpg").findViewById(R.id.img_delete).performClick();
        // ok removes the row, and the count drops to 1 of 6.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertEquals(1, rows(home).getAdapter().getItemCount());
        assertNotNull(row(rows(home), "b.jpg"));
        assertEquals("1/6", text(shown(home).getView(), R.id.qty));

        home.onBackPressed();
        idle();
        // The item's row on the items screen shows the same lowered count.
        assertEquals(Arrays.asList("چاپ عکس ۱۳×۱۸", "1/6"), itemTexts(home, "چاپ عکس ۱۳×۱۸"));
    }

    @Test
    public void myPackagesShowWhatIsLeftOfOneAndBuyItAgain() throws IOException {
        String user = loginAs(MOBILE);
        server.markPackageBought(user, 104);
        server.markPackageBought(user, 101);
        // Two packages bought, and 2 prints of package 101 ordered, so its detail shows what is
        // left of it.
        usePrints(user, 101, 2);
        HomeActivity home = startApp();
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_packages, 0);
        // Lets the main looper run the drawer's pending work before the list is looked up.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView packages = home.findViewById(R.id.rv_mypackes);
        waitFor("my packages", () -> packages.getAdapter() != null && packages.getAdapter().getItemCount() == 2);
        // Package 101's row shows its title and its validity in days.
        assertEquals(Arrays.asList("بسته ۲۰ عکس ۱۰×۱۵", "اعتبار بسته: 30 روز"), shownTexts(row(packages, "بسته ۲۰ عکس")));

        row(packages, "بسته ۲۰ عکس").performClick();
        idle();
        View detail = shown(home).getView();
        assertEquals("بسته ۲۰ عکس ۱۰×۱۵", text(detail, R.id.tv_title));
        // The sample row shows the item, its total of 20, and what is left: 20 - 2 = 18.
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "20", "18"), shownTexts(detail.findViewById(R.id.linear_sample)));
        assertEquals("18 عکس از بسته شما باقی مانده است", text(detail, R.id.description));
        // The cancel-subscription button is hidden for this package; the operator package 104
        // shows it in the next test.
        assertFalse(detail.findViewById(R.id.cancle_sub).isShown());

        // purchase opens the package's page again, for buying it anew.
        detail.findViewById(R.id.purchase).performClick();
        // Start shows while the page loads, before the title is set.
        waitFor("the package's page", () -> shown(home) instanceof PackageDetailFragment
                && home.findViewById(R.id.tv_start) != null && home.findViewById(R.id.tv_start).isShown()
                && !shown(home).getView().findViewById(R.id.linear_layout_loading).isShown());
        assertEquals("بسته ۲۰ عکس ۱۰×۱۵", toolbarTitle(home));
    }

    @Test
    public void anOperatorPackageTellsHowToCancelIt() throws IOException {
        server.markPackageBought(loginAs(MOBILE), 104);
        HomeActivity home = startApp();
        ((NavigationView) home.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_packages, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView packages = home.findViewById(R.id.rv_mypackes);
        waitFor("my packages", () -> packages.getAdapter() != null && packages.getAdapter().getItemCount() == 1);
        // Package 104 is the operator subscription, whose detail offers cancelling.
        row(packages, "اشتراک ماهانه اپراتور").performClick();
        idle();

        shown(home).getView().findViewById(R.id.cancle_sub).performClick();
        // The cancelling text is fetched before the dialog's WebView is filled, so the test waits
        // for both.
        waitFor("the cancelling text", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.webView) != null);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.webView);
        // The page is loaded as HTML data through loadDataWithBaseURL and read back from the
        // shadow WebView.
        assertEquals("<p>برای لغو اشتراک، کلمه <b>لغو</b> را به شماره ۰۰۰۰ پیامک کنید.</p>",
                shadowOf(page).getLastLoadDataWithBaseURL().data);
    }

    // ---- A recycled row of a multi-item package, one of whose items is used up

    @Test
    public void aRecycledItemRowShowsOnlyItsOwnGroup() throws IOException {
        String user = loginAs(MOBILE);
        server.markPackageBought(user, 102);
        // 10 prints of the first item are ordered, which uses that item up.
        usePrints(user, 102, 10);
        HomeActivity home = startApp();
        start(home, 102);
        waitFor("the package's items", () -> shown(home) instanceof PackageMultiItemsFragment);
        RecyclerView rows = rows(home);
        // The holder drawn for position 1 is rebound to position 0, the used-up item, as
        // RecyclerView does when it recycles a row.
        RecyclerView.ViewHolder holder = layOut(rows).findViewHolderForAdapterPosition(1);
        rows.getAdapter().bindViewHolder(holder, 0);
        // Only ordered_all may show; any view left visible from position 1's binding would add to
        // the list.
        assertEquals(Collections.singletonList(text(R.string.ordered_all)), shownTexts(holder.itemView));
        holder.itemView.performClick();
        idle();
        // Tapping a used-up item opens nothing, and the items screen stays.
        assertTrue(shown(home) instanceof PackageMultiItemsFragment);
    }

    // ---- My packages page by page, after a refused and a failed page

    @Test
    public void myPackagesLoadEachPageInPlace() throws IOException {
        String user = loginAs(MOBILE);
        // 65 packages in pages of 30 give 30, then 60, then 65 rows.
        for (int i = 0; i < 65; i++) {
            server.markPackageBought(user, 104);
        }
        HomeActivity home = startApp();
        fromDrawer(home, R.id.nav_packages);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView packages = home.findViewById(R.id.rv_mypackes);
        waitFor("the first page", () -> packages.getAdapter() != null && packages.getAdapter().getItemCount() == 30);
        View more = ((View) packages.getParent()).findViewById(R.id.progressBar_loadmore);
        // A 500 answer for the next page shows the server error text and hides the load-more
        // spinner.
        server.fail("/api/v1/packages/user_packages/", 500);
        scrollToEnd(packages);
        View error = ((View) packages.getParent()).findViewById(R.id.txt_server_error);
        waitFor("the refused page", () -> error.isShown());
        assertFalse(more.isShown());
        // Status 0 makes the request fail without an answer, as a dropped connection does; the
        // spinner must go away again.
        server.fail("/api/v1/packages/user_packages/", 0);
        scrollToEnd(packages);
        waitFor("the failed page", () -> !more.isShown());
        // heal ends the failures, so the next scroll loads page two.
        server.heal();
        scrollToEnd(packages);
        waitFor("the second page", () -> packages.getAdapter().getItemCount() == 60);
        // The new page is added in place: the list keeps its scroll position instead of jumping
        // back to the top.
        assertTrue(((LinearLayoutManager) layOut(packages).getLayoutManager()).findFirstVisibleItemPosition() > 0);
        scrollToEnd(packages);
        // The last page holds the remaining 65 - 60 = 5.
        waitFor("the third page", () -> packages.getAdapter().getItemCount() == 65);
    }

    // ---- helpers

    /** Opens the package's page, as its home item does, and taps start once the page has come. */
    private static void start(HomeActivity home, int packageId) {
        openPackage(home, packageId).performClick();
        // Lets the click's work finish before the caller checks which screen is shown.
        idle();
    }

    /** On the order screen: opens the camera folder, taps the photos at the positions, goes on. */
    private static void pick(HomeActivity home, int... positions) {
        // The order screen and its gallery list come only after the permission and package checks,
        // so they are waited for.
        waitFor("the order screen", () -> shown(home) instanceof OrderFragment
                && home.findViewById(R.id.gallery_recycler_view) != null);
        ViewGroup bar = orderBar(shown(home));
        RecyclerView photos = openCamera(home);
        for (int position : positions) {
            rowAt(photos, position).performClick();
        }
        bar.findViewById(R.id.next).performClick();
        // The picked photos are copied before the screen changes, so the test waits until the
        // order screen is gone.
        waitFor("the photos to be copied", () -> !(shown(home) instanceof OrderFragment));
        idle();
    }

    /** Follows a photo row's tap into the cropper, the list's screen covered by it. */
    private static CropActivity cropper(ActivityController<HomeActivity> app) {
        // Peeked, not taken, so the intent stays queued.
        ShadowActivity.IntentForResult started = shadowOf(app.get()).peekNextStartedActivityForResult();
        // The cropper must be started with Config.CROP so its result goes back to the list that
        // asked for it.
        assertEquals(Config.CROP, started.requestCode);
        // HomeActivity is stopped as a covered screen would be; returnToList's restart needs it
        // stopped.
        app.pause().stop();
        return follow(app.get(), CropActivity.class);
    }

    private static void approve(CropActivity crop) {
        ((Toolbar) crop.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_approve, 0);
        idle();
    }

    /** Hands the cropper's result to the app and brings the list's screen back. */
    private static void returnToList(ActivityController<HomeActivity> app, CropActivity crop) {
        // The cropper finishes itself only after the crop is written; only then is its result
        // ready to hand back.
        waitFor("the crop", Duration.ofMillis(100), crop::isFinishing);
        returnResult(app.get(), crop);
        // Undoes cropper's pause and stop in lifecycle order: onRestart, onStart, onResume.
        app.restart().start().resume();
        idle();
    }

    private static RecyclerView rows(HomeActivity home) {
        // rv_items is the list on whichever package screen is shown, items or photos.
        return shown(home).getView().findViewById(R.id.rv_items);
    }

    /** Taps the package screen's next button. */
    private static void next(HomeActivity home) {
        shown(home).getView().findViewById(R.id.next).performClick();
        idle();
    }

    /** What the multi-item package's row for an item shows: name, count and force badges. */
    private static List<String> itemTexts(HomeActivity home, String item) {
        View row = row(rows(home), item);
        List<String> texts = new ArrayList<>();
        // Only views that are shown are added, in this fixed order, so hidden badges leave no
        // gaps.
        for (int id : new int[]{R.id.txt_name, R.id.count, R.id.force_crop, R.id.force_complete}) {
            if (row.findViewById(id).isShown()) {
                texts.add(text(row, id));
            }
        }
        return texts;
    }

    /** Orders prints of the package's first item through the app's API, for a package in use. */
    private void usePrints(String user, int packageId, int quantity) throws IOException {
        // The order needs an address, the first one saved at the server, and the first shipping
        // method of its city.
        saveAddress();
        AddressModel address = server.addresses(user).get(0);
        OrderItem item = new OrderItem();
        item.setProduct(11);
        item.setQuantity(quantity);
        OrderPostModel order = new OrderPostModel();
        order.setAddress(address.getId());
        order.setShippingMethod(address.getCity().getShippingMethods().get(0).getId());
        order.setOrders(Collections.singletonList(item));
        // Posted with the package's number, so the server counts these prints against that
        // package.
        assertTrue(api().postOrderPackage(Collections.singletonMap("package", String.valueOf(packageId)), order)
                .execute().body().isResult());
    }

    /** Saves a Tehran address at the server through the app's API, for checkout. */
    private static void saveAddress() throws IOException {
        saveAddress(null, 1, "میدان تجریش", "لیلا", "09121110000");
    }

    /** Scrolls the list from its top down to its end, as a user's swipes do. */
    private static void scrollToEnd(RecyclerView list) {
        // Scrolls to the top first so the second scroll starts from a known place; 100000 px is
        // meant to reach either end.
        layOut(list).scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        idle();
    }

    // ---- The cropper, on package 101: a photo it can't read, then a crop it can't write

    @Test
    public void aCropThatFailsIsReportedAndApproveIsOfferedAgain() throws IOException {
        photo("a.jpg", 1200, 900);
        server.markPackageBought(loginAs(MOBILE), 101);
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        start(app.get(), 101);
        pick(app.get(), 0);
        row(rows(app.get()), "a.jpg").performClick();
        // The path the cropper is asked to open, read from the queued intent.
        File photo = new File(shadowOf(app.get()).peekNextStartedActivityForResult().intent.getStringExtra("imageUrl"));
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // Deleted before the cropper starts, so it cannot read the photo.
        assertTrue(photo.delete());
        CropActivity unread = cropper(app);
        approve(unread);
        assertSnackbar(unread, text(R.string.cropFailed));
        // After the failure, approve is enabled again for another try.
        assertTrue(approveItem(unread).isEnabled());
        unread.onBackPressed();
        // The photo is put back so that the second try can read it.
        Files.write(photo.toPath(), bytes);
        returnToList(app, unread);

        row(rows(app.get()), "a.jpg").performClick();
        CropActivity unwritten = cropper(app);
        // Removing every file in the pictures folder and then the folder itself leaves the cropper
        // nowhere to write its result.
        File folder = new File(Utils.getPicturesDirectory());
        for (File file : folder.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(folder.delete());
        approve(unwritten);
        assertSnackbar(unwritten, text(R.string.cropFailed));
        // Approve is enabled again after the failed write; the wait moves the clock for the
        // write's background work.
        waitFor("approve again", Duration.ofMillis(100), () -> approveItem(unwritten).isEnabled());
    }

    private static MenuItem approveItem(CropActivity crop) {
        return ((Toolbar) crop.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_approve);
    }
}
