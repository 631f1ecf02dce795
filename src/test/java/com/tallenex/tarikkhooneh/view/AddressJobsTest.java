/*
 * Drives the delivery-address screens end to end under Robolectric, against the harness's fake
 * server. Each test logs a user in with loginAs and then reaches the address list, either from the
 * checkout invoice (AddressActivity, AddAdressesActivity) or from the profile's addresses tab
 * (fragments inside HomeActivity). It checks what the screens show and reads back what the server
 * stored with server.addresses(user). Order matters: log in and seed addresses before the app
 * starts, and hand each started activity's result back with returnResult before asserting on the
 * caller. server.fail breaks one path and server.heal restores it, so each test can reach error
 * states.
 */
package com.tallenex.tarikkhooneh.view;

import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding, picking and deleting delivery addresses, at checkout and in the
 * profile, against the stand-in's cities (seed.json).
 */
public class AddressJobsTest extends AppHarness {

    /**
     * Every test logs in with this number; loginAs returns the user key that server.addresses
     * reads by.
     */
    private static final String MOBILE = "09121234567";

    @Test
    public void addsAnAddressDuringCheckoutWithACityPickedFromTheSearch() throws IOException {
        String user = loginAs(MOBILE);
        startApp();
        InvoiceActivity invoice = startInvoice();
        AddressActivity addresses = openAddresses(invoice);
        // With no rows the list shows the add-address prompt, so finding that text proves the
        // empty list has loaded before the form is opened.
        waitFor("the empty list", () -> findShownText(root(addresses), text(R.string.add_address)) != null);

        AddAdressesActivity form = openForm(addresses);
        form.findViewById(R.id.et_address_city).performClick();
        // Tapping the city field starts the city search, and follow returns the activity that was
        // started.
        SearchCitiesActivity search = follow(form, SearchCitiesActivity.class);
        RecyclerView cities = search.findViewById(R.id.rv_cities);
        // Four seeded cities before filtering and one after typing, with no submit in between, so
        // the adapter filters as the search text changes.
        assertEquals(4, cities.getAdapter().getItemCount());
        ((EditText) search.findViewById(R.id.et_search)).setText("شیر");
        assertEquals(1, cities.getAdapter().getItemCount());
        row(cities, "شیراز").performClick();
        // The form only writes the city name into its field once the search's result is delivered
        // back to it.
        returnResult(form, search);
        assertEquals("شیراز", text(root(form), R.id.et_address_city));

        fill(root(form), R.id.et_address_name, "خانه");
        fill(root(form), R.id.et_address_detail, "خیابان زند، کوچه ۳");
        fill(root(form), R.id.et_address_reciever, "مریم");
        fill(root(form), R.id.et_address_reciever_phone, "09171234567");
        form.findViewById(R.id.btn_add_address).performClick();
        // The snackbar alone doesn't show that anything was saved, so the lines after it read the
        // stored address back and check its city and receiver phone.
        assertSnackbar(form, "آدرس با موفقیت ثبت شد.");
        assertEquals(1, server.addresses(user).size());
        AddressModel saved = server.addresses(user).get(0);
        assertEquals("شیراز", saved.getCity().getName());
        assertEquals("09171234567", saved.getReceiver_phone());

        // Moves the clock on a second, so delayed work posted after the save can run before the
        // form's result goes back to the list.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        returnResult(addresses, form);
        waitFor("the new address in the list", () -> findShownText(root(addresses), "خیابان زند، کوچه ۳") != null);
        // A row shows the receiver as name and phone in the form "name (phone)".
        assertNotNull(findShownText(root(addresses), "مریم (09171234567)"));
    }

    @Test
    public void theCheckoutFormShowsWhatIsMissingOrWrong() throws IOException {
        String user = loginAs(MOBILE);
        startApp();
        AddAdressesActivity form = openForm(openAddresses(startInvoice()));
        View save = form.findViewById(R.id.btn_add_address);

        // Each tap fills in one more field and surfaces the next message: city, then detail,
        // receiver, receiver phone present, and finally phone format. Only the first failing check
        // is reported.
        save.performClick();
        assertSnackbar(form, text(R.string.enter_address_city));
        form.findViewById(R.id.et_address_city).performClick();
        SearchCitiesActivity search = follow(form, SearchCitiesActivity.class);
        row(search.findViewById(R.id.rv_cities), "تهران").performClick();
        returnResult(form, search);
        save.performClick();
        assertSnackbar(form, text(R.string.enter_address));
        fill(root(form), R.id.et_address_detail, "خیابان ولیعصر");
        save.performClick();
        assertSnackbar(form, text(R.string.add_address_reciever));
        fill(root(form), R.id.et_address_reciever, "علی");
        save.performClick();
        assertSnackbar(form, text(R.string.please_add_address_reciever_phone));
        fill(root(form), R.id.et_address_reciever_phone, "0912123456");
        save.performClick();
        assertSnackbar(form, text(R.string.add_address_reciever_phone));

        // None of the rejected taps reached the server, and the form stays open for correction.
        assertTrue(server.addresses(user).isEmpty());
        assertFalse(form.isFinishing());
    }

    @Test
    public void picksASavedAddressAtCheckoutAndDeletesAnother() throws IOException {
        String user = loginAs(MOBILE);
        // The first argument is the address's name, not a city, and the second is a city id. Both
        // addresses exist at the server before the app starts.
        saveAddress("کیش", 4, "میدان مرکزی", "رضا", "09131234567");
        saveAddress("تهران", 1, "خیابان انقلاب، پلاک ۱۰", "سارا", "09351234567");
        startApp();
        InvoiceActivity invoice = startInvoice();
        AddressActivity addresses = openAddresses(invoice);
        RecyclerView list = addresses.findViewById(R.id.rv_addresses);
        // The adapter is null until the list's first load arrives, hence the null check before
        // counting.
        waitFor("both addresses", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // Deleting removes the row from the adapter and the address from the server; both are
        // checked.
        row(list, "میدان مرکزی").findViewById(R.id.img_delete).performClick();
        waitFor("the row to go", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, server.addresses(user).size());
        assertNull(findShownText(root(addresses), "میدان مرکزی"));

        // Tapping a row picks it, and the list's result goes back to the invoice, which then fills
        // its address fields.
        row(list, "خیابان انقلاب، پلاک ۱۰").performClick();
        returnResult(invoice, addresses);
        assertEquals("تهران", text(root(invoice), R.id.tv_address_name));
        assertEquals("خیابان انقلاب، پلاک ۱۰", text(root(invoice), R.id.tv_address));
        assertEquals("سارا (09351234567)", text(root(invoice), R.id.tv_deliverName));
        ViewGroup methods = invoice.findViewById(R.id.linear_shipping_method);
        // Once an address is picked, the invoice lists two shipping methods for it.
        assertEquals(2, methods.getChildCount());
        assertNotNull(findShownText(methods, "پست پیشتاز"));
        assertNotNull(findShownText(methods, "پیک موتوری"));
    }

    @Test
    public void managesAddressesInTheProfileTab() throws IOException {
        String user = loginAs(MOBILE);
        saveAddress("محل کار", 2, "خیابان چهارباغ", "نادر", "09131112222");
        // Started here, not by startApp, to pause and resume it while the city search covers it.
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = app.get();
        idle();
        NavigationView drawer = home.findViewById(R.id.navigation);
        // Opens the tab through the drawer menu item. The short idle lets the pager switch, and
        // the addresses tab is page index 1.
        drawer.getMenu().performIdentifierAction(R.id.nav_addresses, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager tabs = home.findViewById(R.id.viewpager);
        assertEquals(1, tabs.getCurrentItem());
        waitFor("the saved address", () -> findShownText(root(home), "خیابان چهارباغ") != null);

        // Delete it: the tab then asks for one.
        RecyclerView list = home.findViewById(R.id.rv_addresses);
        row(list, "خیابان چهارباغ").findViewById(R.id.img_delete).performClick();
        // Deleting the only address leaves the tab showing its add-address prompt.
        waitFor("the empty list", () -> findShownText(root(home), text(R.string.add_address)) != null);
        assertTrue(server.addresses(user).isEmpty());

        // Here the add button swaps the shown fragment for AddAddressFragment rather than starting
        // an activity. Snackbars therefore appear on the home activity.
        home.findViewById(R.id.fab_add).performClick();
        waitFor("the add-address screen", () -> shown(home) instanceof AddAddressFragment);
        View form = shown(home).getView();
        View save = form.findViewById(R.id.btn_add_address);
        save.performClick();
        assertSnackbar(home, text(R.string.enter_address_city));

        form.findViewById(R.id.et_address_city).performClick();
        // Home is paused and stopped while the search covers it.
        app.pause().stop();
        SearchCitiesActivity search = follow(home, SearchCitiesActivity.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("تهر");
        row(search.findViewById(R.id.rv_cities), "تهران").performClick();
        // Here the search finishes on a pick without going through returnResult. The city appears
        // in the form only after home restarts and resumes, matching the LocalCache keys set by
        // hand in a later test.
        assertTrue(search.isFinishing());
        app.restart().start().resume();
        idle();
        assertEquals("تهران", text(form, R.id.et_address_city));

        fill(form, R.id.et_address_detail, "میدان تجریش");
        fill(form, R.id.et_address_reciever, "لیلا");
        fill(form, R.id.et_address_reciever_phone, "09121110000");
        save.performClick();
        assertSnackbar(home, "آدرس با موفقیت ثبت شد.");
        assertEquals(1, server.addresses(user).size());
        assertEquals("تهران", server.addresses(user).get(0).getCity().getName());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a save the form gives way to ProfileFragment, and the list is reloaded with the
        // new address.
        waitFor("the list again", () -> shown(home) instanceof ProfileFragment
                && findShownText(root(home), "میدان تجریش") != null);
    }

    @Test
    public void theProfileTabLoadsFurtherPagesInPlaceAndAgainAfterAFailure() throws IOException {
        loginAs(MOBILE);
        // With pages of 30 rows, 61 addresses make two full pages and a third of one row (30 + 30
        // + 1).
        saveAddresses(61);
        HomeActivity home = startApp();
        fromDrawer(home, R.id.nav_addresses);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = home.findViewById(R.id.rv_addresses);
        RecyclerView.Adapter<?> rows = loadTwoPagesInPlace(list);

        // The tab's own views: the profile's other tabs have views with the same ids.
        View tab = (View) list.getParent();
        // Breaks the addresses path so that the third page's load fails. The tab must then show
        // its error text and hide its load-more spinner.
        server.fail("/api/v1/users/profile/addresses", 0);
        scrollToEnd(list);
        waitFor("the failure", () -> tab.findViewById(R.id.txt_server_error).isShown());
        assertFalse(tab.findViewById(R.id.progressBar_loadmore).isShown());
        server.heal();
        // After healing, another scroll retries the page that failed instead of skipping it, so
        // the count reaches 60 + 1 = 61.
        scrollToEnd(list);
        waitFor("the last page", () -> rows.getItemCount() == 61);
    }

    @Test
    public void theProfileTabsFormEndsItsWaitOnAFailureAndLetsTheUserLeaveEarly() throws IOException {
        String user = loginAs(MOBILE);
        HomeActivity home = startApp();
        fromDrawer(home, R.id.nav_addresses);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor("the empty list", () -> findShownText(root(home), text(R.string.add_address)) != null);
        // The form fetches cities before it opens. With that path failing, the wait dialog has to
        // close and the profile list stays shown.
        server.fail("/api/v1/shipping/cities", 500);
        home.findViewById(R.id.fab_add).performClick();
        waitFor("the wait to end", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shown(home) instanceof ProfileFragment);

        server.heal();
        // The city as the city search leaves it.
        LocalCache.put("cityname", "تهران");
        LocalCache.put("cityId", 1);
        // With the city already in LocalCache the form starts with one, so the test saves without
        // opening the city search.
        home.findViewById(R.id.fab_add).performClick();
        waitFor("the add-address screen", () -> shown(home) instanceof AddAddressFragment);
        View form = shown(home).getView();
        fill(form, R.id.et_address_detail, "میدان تجریش");
        fill(form, R.id.et_address_reciever, "لیلا");
        fill(form, R.id.et_address_reciever_phone, "09121110000");
        form.findViewById(R.id.btn_add_address).performClick();
        assertSnackbar(home, "آدرس با موفقیت ثبت شد.");
        // Back after the save returns to the list, and the one-second idle lets that navigation
        // finish.
        home.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(home) instanceof ProfileFragment);
        assertEquals(1, server.addresses(user).size());
    }

    @Test
    public void theCheckoutListShowsFailuresAndLoadsFurtherPagesInPlace() throws IOException {
        loginAs(MOBILE);
        saveAddresses(61);
        startApp();
        InvoiceActivity invoice = startInvoice();
        // A 500 on the list shows its error text and hides the loading layout.
        server.fail("/api/v1/users/profile/addresses", 500);
        AddressActivity failed = openAddresses(invoice);
        waitFor("the error", () -> failed.findViewById(R.id.txt_server_error).isShown());
        assertFalse(failed.findViewById(R.id.linear_layout_loading).isShown());

        // The list answers 401 and the refresh-token path answers 500. The screen then shows the
        // server-error snackbar, with loading hidden.
        server.fail("/api/v1/users/profile/addresses", 401);
        server.fail("/api/v1/users/refresh_token", 500);
        AddressActivity refused = openAddresses(invoice);
        assertSnackbar(refused, text(R.string.server_error));
        assertFalse(refused.findViewById(R.id.linear_layout_loading).isShown());

        server.heal();
        // Each openAddresses taps the invoice's address row again, so every phase gets a fresh
        // AddressActivity.
        AddressActivity addresses = openAddresses(invoice);
        RecyclerView list = addresses.findViewById(R.id.rv_addresses);
        RecyclerView.Adapter<?> rows = loadTwoPagesInPlace(list);
        scrollToEnd(list);
        waitFor("the last page", () -> rows.getItemCount() == 61);
    }

    // ---- helpers

    /** Opens the invoice with one print in the cart, as the cart's checkout button does. */
    private InvoiceActivity startInvoice() {
        // One order line of type 1, quantity 1, price 12000, wrapped in one product.
        SelectProductOrder order = new SelectProductOrder();
        order.setTypeId(1);
        order.setQty(1);
        order.setPrice(12000);
        SelectProduct product = new SelectProduct();
        product.setSelectProductOrderList(new ArrayList<>(Collections.singletonList(order)));
        return startInvoice(new ArrayList<>(Collections.singletonList(product)));
    }

    private AddressActivity openAddresses(InvoiceActivity invoice) {
        invoice.findViewById(R.id.rl_address).performClick();
        return follow(invoice, AddressActivity.class);
    }

    /** Saves count addresses at the server, as many visits to the form would. */
    private static void saveAddresses(int count) throws IOException {
        // Names and details carry the index, so each saved row has distinct text.
        for (int i = 0; i < count; i++) {
            saveAddress("خانه " + i, 1, "خیابان " + i, "رضا", "09131234567");
        }
    }

    /** Scrolls the list up a little and then down to its end, as a user's swipe does. */
    private static void scrollToEnd(RecyclerView list) {
        // The small upward step means the big downward scroll always moves the list, even when it
        // already rests at its end.
        layOut(list).scrollBy(0, -100);
        list.scrollBy(0, 100000);
        idle();
    }

    /**
     * Waits for the first page of 30, scrolls to the end and waits for the second in the same
     * adapter, with the list kept where it was scrolled to; answers that adapter.
     */
    private static RecyclerView.Adapter<?> loadTwoPagesInPlace(RecyclerView list) {
        // Pages hold 30 rows. The same adapter object reaching 60 shows the second page was
        // appended, not loaded into a new adapter.
        waitFor("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 30);
        RecyclerView.Adapter<?> rows = list.getAdapter();
        scrollToEnd(list);
        waitFor("the second page", () -> rows.getItemCount() == 60);
        // A first visible position above 0 shows the list kept its scroll rather than jumping back
        // to the top.
        assertTrue(firstShown(list) > 0);
        return rows;
    }

    private static int firstShown(RecyclerView list) {
        // The cast assumes the list is laid out by a LinearLayoutManager.
        return ((LinearLayoutManager) layOut(list).getLayoutManager()).findFirstVisibleItemPosition();
    }

    private AddAdressesActivity openForm(AddressActivity addresses) {
        addresses.findViewById(R.id.fab_add).performClick();
        // Waits until the list screen has started an activity, so that follow has an intent to
        // take.
        waitFor("the cities", () -> shadowOf(addresses).peekNextStartedActivity() != null);
        return follow(addresses, AddAdressesActivity.class);
    }
}
