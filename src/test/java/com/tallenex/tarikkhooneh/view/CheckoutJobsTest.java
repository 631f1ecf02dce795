/*
 * Drives the checkout and order screens end to end under Robolectric, checking both what the
 * screens show and what the test server records. A test logs in, or starts logged out, and sets up
 * addresses and orders at the server through the app's API. It then clicks through the activities,
 * fragments and dialogs. An activity started by a click is taken up with follow, and its result is
 * handed back with returnResult. Asynchronous work is awaited with waitFor before any assertion.
 * The helpers at the end build cart entries the way the picker stores them, place orders directly,
 * and find rows by the text they show.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.tallenex.payment.model.PaymentStatus;
import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.OrderData;
import com.tallenex.tarikkhooneh.model.OrderDto;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.OrderPostModel;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.components.MobileNumber;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checking out, seeing, cancelling and paying orders against the stand-in
 * (its gateways in seed.json answer unpaid).
 */
public class CheckoutJobsTest extends AppHarness {

    /**
     * The mobile number the jobs sign in with. loginAs answers the user key, and the server's
     * orders are then looked up under that key.
     */
    private static final String MOBILE = "09121234567";

    /**
     * The items are 2 prints at 3,500 each, so the invoice shows 7,000. The discount code takes
     * 700 off, and the server records 6,300.
     */
    @Test
    public void checksOutAndShowsTheInvoice() throws IOException {
        String user = loginAs(MOBILE);
        saveAddress(1, "خیابان انقلاب، پلاک ۱۰");
        InvoiceActivity invoice = checkoutOfTwoPrintsOfAGalleryPhoto();
        // The print options set a Persian locale: the screens' digits follow it from then on.
        assertEquals("7,000", Utils.toDecimal(text(root(invoice), R.id.number)));

        // Picking an address goes through AddressActivity, whose result comes back to the invoice,
        // so the address must already be saved at the server.
        pickAddress(invoice, "خیابان انقلاب، پلاک ۱۰");
        ViewGroup methods = invoice.findViewById(R.id.linear_shipping_method);
        // Shipping methods are rows with checkboxes, found by the label they show.
        child(methods, "پیک موتوری").findViewById(R.id.checkbox).performClick();
        fill(root(invoice), R.id.et_discount_code, "TAKHFIF10");
        invoice.findViewById(R.id.tv_add_comment).performClick();
        fill(root(invoice), R.id.et_description, "لطفا براق چاپ شود");
        invoice.findViewById(R.id.btn_pay).performClick();
        // Paying is asynchronous. The server's orders are only read once the invoice has started
        // the next activity.
        waitFor("the invoice screen", () -> shadowOf(invoice).peekNextStartedActivity() != null);

        List<OrderData> orders = server.orders(user);
        assertEquals(1, orders.size());
        OrderData order = orders.get(0);
        assertEquals("پیک موتوری", order.getShippingMethod());
        assertEquals("لطفا براق چاپ شود", order.getUserDescription());
        // 6,300 is the 7,000 for the items less the 700 discount, so the chosen shipping method
        // adds nothing to this total.
        assertEquals(6300, order.getTotalPrice());

        ShowInvoiceActivity shown = follow(invoice, ShowInvoiceActivity.class);
        View page = root(shown);
        // The order's detail loads after the screen opens, and the paid-amount label only appears
        // once it has come.
        waitFor("the order", () -> findShownText(page, "پرداختی شما") != null);
        // Digits are turned to ASCII, so the comparisons hold whatever digits the screen's locale
        // writes.
        List<String> texts = ascii(shownTexts(page));
        assertEquals("" + order.getId(), text(page, R.id.tv_orderId));
        assertEquals("در انتظار پرداخت", text(page, R.id.tv_status));
        assertTrue(texts.contains("پرداختی شما 6,300 " + text(R.string.toman)));
        ViewGroup items = shown.findViewById(R.id.linear_products1);
        // The first item row holds the product name, quantity 2, unit price 3,500 and line total
        // 7,000.
        assertEquals(ascii(Arrays.asList("چاپ عکس ۱۰×۱۵", "2", "3,500", "7,000")), ascii(shownTexts(items.getChildAt(0))));
        assertTrue(texts.contains("تخفیف (TAKHFIF10):  700 تومان"));
        assertNotNull(findShownText(page, "تهران، خیابان انقلاب، پلاک ۱۰"));
        assertEquals("پیک موتوری", text(page, R.id.tv_shipment));
        assertEquals("لطفا براق چاپ شود", text(page, R.id.tv_description));

        // The invoice offers what the order's page does: its gateways, and cancelling it.
        shown.findViewById(R.id.tv_pay).performClick();
        // The gateway dialog opened from the invoice lists the same three gateways as the order's
        // page in the later jobs.
        ViewGroup gateways = ShadowDialog.getLatestDialog().findViewById(R.id.linear_gateway);
        assertEquals(3, gateways.getChildCount());
        ShadowDialog.getLatestDialog().dismiss();
        // Cancelling asks for confirmation. Pressing ok there removes the order from the server.
        shown.findViewById(R.id.tv_cancle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertSnackbar(shown, "سفارش لغو شد.");
        assertTrue(server.orders(user).isEmpty());

        // Leaving the invoice closes the checkout too.
        shown.onBackPressed();
        // The invoice receives the shown screen's result and finishes on it.
        returnResult(invoice, shown);
        assertTrue(invoice.isFinishing());
    }

    @Test
    public void checkoutAsksForLoginAddressAndShippingMethod() throws IOException {
        // Started logged out, the invoice opens its login dialog by itself.
        startApp();
        InvoiceActivity loggedOut = startInvoice(cart(print(11, 1, 3500)));
        assertTrue(loginDialogShown(loggedOut));
        ((DialogFragment) loggedOut.getSupportFragmentManager().findFragmentByTag("loginDialog")).dismiss();
        // The dismissal is processed before the address row is tapped, so the dialog seen
        // afterwards comes from that tap.
        idle();
        loggedOut.findViewById(R.id.rl_address).performClick();
        assertSnackbar(loggedOut, text(R.string.login_first));
        assertTrue(loginDialogShown(loggedOut));
        // While logged out, no address screen is started.
        assertNull(shadowOf(loggedOut).getNextStartedActivity());

        String user = loginAs(MOBILE);
        // The first address saved gets no shipping methods; the second gets some.
        saveAddress(4, "میدان مرکزی");
        saveAddress(1, "خیابان انقلاب، پلاک ۱۰");
        InvoiceActivity invoice = startInvoice(cart(print(11, 1, 3500)));
        assertFalse(loginDialogShown(invoice));
        // Paying with no address picked is refused with a snackbar.
        invoice.findViewById(R.id.btn_pay).performClick();
        assertSnackbar(invoice, text(R.string.please_select_address));

        // Kish has no shipping method.
        pickAddress(invoice, "میدان مرکزی");
        // No shipping rows exist for this address, so pay is refused for want of a method.
        assertEquals(0, ((ViewGroup) invoice.findViewById(R.id.linear_shipping_method)).getChildCount());
        invoice.findViewById(R.id.btn_pay).performClick();
        assertSnackbar(invoice, text(R.string.please_select_shipping_method));

        // The server's refusal shows as it words it.
        pickAddress(invoice, "خیابان انقلاب، پلاک ۱۰");
        // The server refuses an unknown code. Its own message becomes the snackbar, no order is
        // made and no screen opens.
        fill(root(invoice), R.id.et_discount_code, "TAKHFIF99");
        invoice.findViewById(R.id.btn_pay).performClick();
        assertSnackbar(invoice, "کد تخفیف معتبر نیست.");
        assertTrue(server.orders(user).isEmpty());
        assertNull(shadowOf(invoice).getNextStartedActivity());
    }

    @Test
    public void checksOutAPackageOrderThatThePackagePaysFor() throws IOException {
        String user = loginAs(MOBILE);
        // Package 101 is marked bought for this user before checkout.
        server.markPackageBought(user, 101);
        saveAddress(1, "خیابان انقلاب، پلاک ۱۰");
        startApp();
        // As the single-item package list opens it: a photo a product, no empty head entry.
        ArrayList<SelectProduct> photos = new ArrayList<>();
        // Two photos, one print each at unit price 0, built without the empty head entry that cart
        // adds. They show later as one row of quantity 2.
        photos.add(product(print(11, 1, 0)));
        photos.add(product(print(11, 1, 0)));
        Intent intent = invoiceIntent(photos);
        // These are the extras the package list passes to the invoice. With them, the order's
        // total comes to 0.
        intent.putExtra("packageNumber", "101");
        intent.putExtra("from", "single");
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, intent).setup().get();
        idle();

        pickAddress(invoice, "خیابان انقلاب، پلاک ۱۰");
        invoice.findViewById(R.id.btn_pay).performClick();
        waitFor("the invoice screen", () -> shadowOf(invoice).peekNextStartedActivity() != null);
        assertEquals(0, server.orders(user).get(0).getTotalPrice());
        ShowInvoiceActivity shown = follow(invoice, ShowInvoiceActivity.class);
        View page = root(shown);
        waitFor("the order", () -> findShownText(page, "پرداختی شما") != null);
        // The package line shows its name and price in toman, while the item's price and total
        // show as free.
        assertEquals("بسته ۲۰ عکس ۱۰×۱۵  (55000" + text(R.string.toman) + ")", text(page, R.id.tv_package));
        ViewGroup items = shown.findViewById(R.id.linear_products1);
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "2", text(R.string.free), text(R.string.free)),
                shownTexts(items.getChildAt(0)));
    }

    @Test
    public void listsMyOrdersAndShowsAnOrdersDetail() throws IOException {
        loginAs(MOBILE);
        // Two orders are placed straight through the API, and the second is marked paid, so the
        // list holds one of each status.
        placeOrder("خیابان انقلاب، پلاک ۱۰", "بدون حاشیه");
        int paid = placeOrder("خیابان ولیعصر", "");
        server.markOrderPaid(paid);
        HomeActivity home = startApp();
        RecyclerView list = openOrders(home);
        // Both orders fit on the list's first page.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(row(list, "در انتظار پرداخت"));

        // Tapping a row opens its detail inside the home activity, which orderPage waits for.
        row(list, "پرداخت شده").performClick();
        View page = orderPage(home);
        assertEquals("" + paid, text(page, R.id.tv_orderId));
        assertEquals("پرداخت شده", text(page, R.id.tv_status));
        ViewGroup items = page.findViewById(R.id.linear_products1);
        assertEquals(Arrays.asList("چاپ عکس ۱۰×۱۵", "2", "3,500", "7,000"), shownTexts(items.getChildAt(0)));
        // Each item row also shows its count of photos, here 1.
        assertNotNull(findShownText(items, "تعداد عکس:  1"));
        assertNotNull(findShownText(page, "پرداختی شما 7,000"));
        // The address line joins city and detail with the recipient and phone that saveAddress
        // stores.
        assertNotNull(findShownText(page, "تهران، خیابان ولیعصر (سارا، 09351234567)"));
        // placeOrder sends shipping method 1, which the page shows by its name.
        assertEquals("پست پیشتاز", text(page, R.id.tv_shipment));
        // A paid order can be neither paid nor cancelled.
        assertFalse(page.findViewById(R.id.tv_pay).isShown());
        // A paid order's page hides both the pay action and the cancel action.
        assertFalse(page.findViewById(R.id.tv_cancle).isShown());
    }

    @Test
    public void cancelsAnUnpaidOrderAfterConfirming() throws IOException {
        String user = loginAs(MOBILE);
        placeOrder("خیابان انقلاب، پلاک ۱۰", "");
        HomeActivity home = startApp();
        row(openOrders(home), "در انتظار پرداخت").performClick();
        View page = orderPage(home);

        // The confirmation's own cancel keeps the order.
        page.findViewById(R.id.tv_cancle).performClick();
        // The dialog's cancel button closes it without cancelling: the server still holds the
        // order and cancel is still offered.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        idle();
        assertEquals(1, server.orders(user).size());
        assertTrue(page.findViewById(R.id.tv_cancle).isShown());

        page.findViewById(R.id.tv_cancle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Once confirmed, the server drops the order. The page turns to the cancelled status with
        // neither action left.
        assertSnackbar(home, "سفارش لغو شد.");
        assertTrue(server.orders(user).isEmpty());
        assertEquals(text(R.string.cancled), text(page, R.id.tv_status));
        assertFalse(page.findViewById(R.id.tv_pay).isShown());
        assertFalse(page.findViewById(R.id.tv_cancle).isShown());

        // Back in the list, the order is gone.
        home.onBackPressed();
        // Going back shows the list again, now empty, with its empty-list message.
        waitFor("the empty list", () -> findShownText(root(home), "سفارشی ثبت نشده است.") != null);
    }

    @Test
    public void paysAtTheOperatorAndTheBankGatewayButNothingIsPaid() throws IOException {
        String user = loginAs(MOBILE);
        int order = placeOrder("خیابان انقلاب، پلاک ۱۰", "");
        HomeActivity home = startApp();
        row(openOrders(home), "در انتظار پرداخت").performClick();
        View page = orderPage(home);
        // The gateway dialog shows one radio row per gateway, three here.
        page.findViewById(R.id.tv_pay).performClick();
        Dialog gateways = ShadowDialog.getLatestDialog();
        ViewGroup rows = gateways.findViewById(R.id.linear_gateway);
        assertEquals(3, rows.getChildCount());

        // Paying with no gateway chosen puts the snackbar in the dialog's own window, not in the
        // activity.
        gateways.findViewById(R.id.tv_pay).performClick();
        assertSnackbarIn(gateways.getWindow().getDecorView(), text(R.string.select_bank_gateway));

        // The operator bill comes back unpaid from the test server, and that is reported on home.
        child(rows, "پرداخت با قبض اپراتور").findViewById(R.id.radio).performClick();
        gateways.findViewById(R.id.tv_pay).performClick();
        assertSnackbar(home, "پرداختی انجام نشد.");

        child(rows, "درگاه بانکی").findViewById(R.id.radio).performClick();
        // The radios act as one group: checking the bank gateway unchecks the operator one.
        assertFalse(((CompoundButton) child(rows, "پرداخت با قبض اپراتور").findViewById(R.id.radio)).isChecked());
        gateways.findViewById(R.id.tv_pay).performClick();
        // The bank gateway leaves the app through a view intent for the order's payment page at
        // the server. Home finishes, and the order stays unpaid.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.url() + "payment/order/" + order + "/1", browser.getDataString());
        assertTrue(home.isFinishing());
        assertEquals("در انتظار پرداخت", server.orders(user).get(0).getStatus());
    }

    @Test
    public void finotechAsksForAVerifiedPhoneThenAnswersUnpaid() throws IOException {
        // This user signed in without a phone number, so this gateway is refused with a snackbar
        // and a phone dialog opens.
        loginWithGoogle("sara@example.com");
        placeOrder("خیابان انقلاب، پلاک ۱۰", "");
        HomeActivity home = startApp();
        row(openOrders(home), "در انتظار پرداخت").performClick();
        View page = orderPage(home);
        Dialog gateways = payWithFinotech(page);
        assertSnackbarIn(gateways.getWindow().getDecorView(), text(R.string.fino_unavailable));

        Dialog phone = ShadowDialog.getLatestDialog();
        EditText number = ((MobileNumber) phone.findViewById(R.id.mobile_number)).getEditText();
        // A five-digit number fails the mobile check. A full one is sent, and the code dialog
        // follows.
        number.setText("12345");
        phone.findViewById(R.id.btn_register).performClick();
        assertSnackbarIn(phone.getWindow().getDecorView(), text(R.string.invalid_mobile));
        number.setText("09127654321");
        phone.findViewById(R.id.btn_register).performClick();
        waitFor("the code dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.et_code) != null);

        Dialog code = ShadowDialog.getLatestDialog();
        // Registering with the code field empty is refused.
        code.findViewById(R.id.btn_register).performClick();
        assertSnackbarIn(code.getWindow().getDecorView(), text(R.string.invalid_code));
        ((EditText) code.findViewById(R.id.et_code)).setText(server.lastSmsCode("989127654321"));
        // The server holds the code under the number written with 98 in place of its leading 0. A
        // right code saves the user's payment token from the profile.
        code.findViewById(R.id.btn_register).performClick();
        waitFor("the payment token", () -> !Utils.userHasFinoToken().isEmpty());
        assertEquals(server.profile("989127654321").getFino(), Utils.userHasFinoToken());

        // The same dialog pays again, now with a token. The server answers not paid, and the user
        // stays logged in.
        gateways.findViewById(R.id.tv_pay).performClick();
        assertSnackbar(home, PaymentStatus.NOT_PAID.getMessage());
        assertTrue(Utils.isUserLogin());
    }

    @Test
    public void anExpiredFinotechTokenClearsTheLogin() throws IOException {
        String user = loginAs(MOBILE);
        placeOrder("خیابان انقلاب، پلاک ۱۰", "");
        HomeActivity home = startApp();
        row(openOrders(home), "در انتظار پرداخت").performClick();
        View page = orderPage(home);
        // The number login carries a payment token from the start.
        assertFalse(Utils.userHasFinoToken().isEmpty());
        // Once the token has expired at the server, paying logs the user out and clears the saved
        // profile.
        server.expireFinoToken(user);

        payWithFinotech(page);
        assertSnackbar(home, text(R.string.invalid_token));
        assertFalse(Utils.isUserLogin());
        assertEquals("", SharePrefUtility.getConfig("profile", ""));
    }

    @Test
    public void aPaymentOrCancellationTheServerFailsIsReported() throws IOException {
        loginAs(MOBILE);
        placeOrder("خیابان انقلاب، پلاک ۱۰", "");
        HomeActivity home = startApp();
        row(openOrders(home), "در انتظار پرداخت").performClick();
        View page = orderPage(home);
        // Payment calls are made to fail with 500 before the operator bill is chosen.
        server.fail("/payment/", 500);
        page.findViewById(R.id.tv_pay).performClick();
        Dialog gateways = ShadowDialog.getLatestDialog();
        child(gateways.findViewById(R.id.linear_gateway), "پرداخت با قبض اپراتور").findViewById(R.id.radio).performClick();
        gateways.findViewById(R.id.tv_pay).performClick();
        // The progress dialog opened by paying is kept, so its closing can be awaited before the
        // snackbar is checked.
        Dialog paying = ShadowDialog.getLatestDialog();
        waitFor("the payment's progress to close", () -> !paying.isShowing());
        assertSnackbar(home, text(R.string.server_error));

        // Order calls now fail the same way, so the confirmed cancellation fails.
        server.fail("/api/v1/orders/", 500);
        page.findViewById(R.id.tv_cancle).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Dialog cancelling = ShadowDialog.getLatestDialog();
        waitFor("the cancellation's progress to close", () -> !cancelling.isShowing());
        assertSnackbar(home, text(R.string.server_error));
        // A failed cancellation leaves the order cancellable.
        assertTrue(page.findViewById(R.id.tv_cancle).isShown());
    }

    @Test
    public void moreOrdersLoadAsTheListIsScrolledAndAFailedPageLoadsAgain() throws IOException {
        loginAs(MOBILE);
        // 61 orders make pages of 30, 30 and 1, so three loads are needed to list them all.
        for (int i = 0; i < 61; i++) {
            placeOrder("خیابان انقلاب، پلاک " + i, "");
        }
        HomeActivity home = startApp();
        RecyclerView list = openOrders(home);
        // Only the first page of 30 is loaded on opening.
        assertEquals(30, list.getAdapter().getItemCount());
        View more = home.findViewById(R.id.progressBar_loadmore);

        server.fail("/api/v1/orders", 500);
        // Scrolling far past the end shows the load-more bar and asks for page two. That request
        // fails, and the bar hides again.
        layOut(list).scrollBy(0, 100000);
        assertTrue(more.isShown());
        waitFor("the failed page", () -> !more.isShown());
        server.heal();
        // Up a little, and down to the end again.
        layOut(list).scrollBy(0, -300);
        // Coming back to the end retries the failed page, and the count reaches 60.
        list.scrollBy(0, 100000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 60);
        // The list stays where it was scrolled to.
        assertTrue(list.getChildAdapterPosition(layOut(list).getChildAt(0)) > 0);
        // The third load brings the one remaining order, 61 in all.
        layOut(list).scrollBy(0, 100000);
        waitFor("the third page", () -> list.getAdapter().getItemCount() == 61);
    }

    // ---- helpers

    /**
     * From home: a photo of the gallery (the media store stand-in), two 10×15 prints of it, the
     * cart, and its checkout.
     */
    private InvoiceActivity checkoutOfTwoPrintsOfAGalleryPhoto() throws IOException {
        // The gallery holds one 1800×1200 photo for the picker to list.
        gallery();
        photo("a.jpg", 1800, 1200);

        HomeActivity home = startApp();
        OrderFragment order = openOrder(home);
        // Picks the first photo shown, then moves on to the print options.
        rowAt(openCamera(home), 0).performClick();
        orderBar(order).findViewById(R.id.next).performClick();
        waitFor("the print options", () -> shadowOf(home).peekNextStartedActivity() != null);
        SelectOrderActivity options = follow(home, SelectOrderActivity.class);
        options.findViewById(R.id.img_add).performClick();
        options.findViewById(R.id.btn_hit_qty).performClick();
        // The quantity button is disabled until the prints are recorded. Waiting for it keeps the
        // cart from opening empty.
        waitFor("the prints to be recorded", () -> options.findViewById(R.id.btn_hit_qty).isEnabled());
        options.findViewById(R.id.next_step).performClick();
        SelectedProductActivity cart = follow(options, SelectedProductActivity.class);
        cart.findViewById(R.id.btn_checkout).performClick();
        return follow(cart, InvoiceActivity.class);
    }

    /** The texts with ASCII digits. */
    private static List<String> ascii(List<String> texts) {
        List<String> converted = new ArrayList<>();
        for (String text : texts) {
            // Each text is converted in order, so positions still match the shown rows.
            converted.add(Utils.toDecimal(text));
        }
        return converted;
    }

    /** A print of the product as the cart holds it: after the picker's empty default entry. */
    private static SelectProductOrder print(int productId, int qty, int unitPrice) {
        SelectProductOrder order = new SelectProductOrder();
        order.setTypeId(productId);
        order.setQty(qty);
        order.setUnitPrice(unitPrice);
        // The price is unit price times quantity, e.g. 3,500 × 1 = 3,500. A zero unit price gives
        // a zero price.
        order.setPrice(unitPrice * qty);
        order.setType("print");
        order.setUrlPath("/sdcard/Pictures/PicChap/photo1.jpg");
        return order;
    }

    private static SelectProduct product(SelectProductOrder... orders) {
        SelectProduct product = new SelectProduct();
        product.setImageUrl("/sdcard/Pictures/PicChap/photo1.jpg");
        // The varargs are copied into a new modifiable list.
        product.setSelectProductOrderList(new ArrayList<>(Arrays.asList(orders)));
        return product;
    }

    private static ArrayList<SelectProduct> cart(SelectProductOrder print) {
        // The empty head entry comes first, as the picker puts it. The package job builds its list
        // without one.
        SelectProductOrder empty = new SelectProductOrder();
        empty.setType("");
        empty.setParent("");
        return new ArrayList<>(Arrays.asList(product(empty, print)));
    }

    private static void pickAddress(InvoiceActivity invoice, String detail) {
        invoice.findViewById(R.id.rl_address).performClick();
        AddressActivity addresses = follow(invoice, AddressActivity.class);
        RecyclerView list = addresses.findViewById(R.id.rv_addresses);
        // Addresses load asynchronously, so rows are searched only once some have come.
        waitFor("the addresses", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        row(list, detail).performClick();
        returnResult(invoice, addresses);
    }

    private static boolean loginDialogShown(InvoiceActivity invoice) {
        DialogFragment dialog = (DialogFragment) invoice.getSupportFragmentManager().findFragmentByTag("loginDialog");
        // False when there is no fragment with the tag, when it has no dialog yet, or when its
        // dialog is hidden.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    /** Saves an address at the server through the app's API, for jobs that start with one; answers its id. */
    private static int saveAddress(int cityId, String detail) throws IOException {
        // Every address gets the same label, recipient and phone; only city and detail vary.
        return saveAddress("خانه", cityId, detail, "سارا", "09351234567");
    }

    /**
     * Orders two 10×15 prints to a new Tehran address by post, as the checkout sends them;
     * answers the order's id.
     */
    private static int placeOrder(String address, String note) throws IOException {
        OrderItem item = new OrderItem();
        item.setProduct(11);
        item.setQuantity(2);
        item.setPath("/sdcard/Pictures/PicChap/photo1.jpg");
        OrderPostModel body = new OrderPostModel();
        // Each placed order saves a new address in city 1 with the given detail.
        body.setAddress(saveAddress(1, address));
        body.setShippingMethod(1);
        body.setDiscountCoupon("");
        body.setUserDescription(note);
        body.setOrders(new ArrayList<>(Arrays.asList(item)));
        // Posted synchronously through the app's API. The test fails unless the server reports
        // success.
        OrderDto placed = api().postOrder(body).execute().body();
        assertTrue(placed.isResult());
        return placed.getData().getId();
    }

    /** Opens Profile's orders tab from the drawer and waits for the list. */
    private static RecyclerView openOrders(HomeActivity home) {
        fromDrawer(home, R.id.nav_orders);
        // The orders load after the tab opens, so the list must be shown and have its adapter
        // before it is returned.
        waitFor("the orders", () -> {
            RecyclerView list = home.findViewById(R.id.rv_orders);
            return list != null && list.isShown() && list.getAdapter() != null;
        });
        return home.findViewById(R.id.rv_orders);
    }

    /** The opened order's page, once its detail has come. */
    private static View orderPage(HomeActivity home) {
        // Pending work runs first, so the detail fragment has replaced the list before it is
        // checked.
        idle();
        assertTrue(shown(home) instanceof OrderDetailFragment);
        View page = shown(home).getView();
        waitFor("the order's detail", () -> findShownText(page, "پرداختی شما") != null);
        return page;
    }

    /** Picks Finotech in the order's gateway dialog and pays; answers the dialog. */
    private static Dialog payWithFinotech(View page) {
        page.findViewById(R.id.tv_pay).performClick();
        Dialog gateways = ShadowDialog.getLatestDialog();
        child(gateways.findViewById(R.id.linear_gateway), "فینوتک").findViewById(R.id.radio).performClick();
        // The dialog is returned still open, so a job can tap pay in it again after verifying a
        // phone.
        gateways.findViewById(R.id.tv_pay).performClick();
        return gateways;
    }

    /** Waits for the newest snackbar under root (a dialog's window) to show expected. */
    private static void assertSnackbarIn(View root, String expected) {
        // Only the newest snackbar counts, so an older message in the same window cannot satisfy
        // the wait.
        waitFor("the snackbar " + expected, () -> expected.equals(newestSnackbar(root)));
    }

    /** The child of a row list that shows text. */
    private static View child(View rows, String text) {
        // Lets callers pass the View that findViewById returns; a view that is not a ViewGroup
        // fails the cast.
        return child((ViewGroup) rows, text);
    }

    private static View child(ViewGroup rows, String text) {
        // Rows are searched in order and the first that shows the text is answered. If none does,
        // the test fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (findShownText(rows.getChildAt(i), text) != null) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
