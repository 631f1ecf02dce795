package com.tallenex.tarikkhooneh;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.tallenex.payment.YaraPayment;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.AddressDto;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.RegisterBodyModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.view.HomeActivity;
import com.tallenex.tarikkhooneh.view.InvoiceActivity;
import com.tallenex.tarikkhooneh.view.OrderFragment;
import com.tallenex.tarikkhooneh.view.PackageDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediastore.MediaStoreProvider;
import shopserver.TestShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a fresh shop server stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected TestShopServer server;

    @Before
    public void startServer() throws IOException {
        server = new TestShopServer();
        server.start(0);
        Config.HOST = server.url() + "api/v1/";
        Config.INSTAGRAM_HOST = server.url();
        Config.INSTAGRAM_CDN = server.url() + "ig/";
        YaraPayment.SERVICE = server.url() + "finotech/";
        // The screens' shared state outlives a test in this JVM.
        Config.photoModels = new ArrayList<>();
        Config.albumPath = new ArrayList<>();
        Config.selectProducts = new ArrayList<>();
        Config.singlePackageList = new ArrayList<>();
        Config.multiPackageList = new ArrayList<>();
        Config.failedUploadedImages = new ArrayList<>();
        Config.singlePackageQty = 0;
        Config.viewPosition = 0;
        Config.CATEGORY_CLICK = 0;
    }

    /**
     * What the test started on other threads posts its results to the main looper. Posted after
     * the test, it would run in the next test's start and lay out this test's windows there: so
     * all of it arrives now, with the clock running (Picasso hands its results on in timed
     * batches), and then the test's windows close.
     */
    @After
    public void endTheTestsWork() {
        waitFor("the calls and image loads the test started", Duration.ofMillis(100), AppHarness::nothingInFlight);
        WindowManager windows = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
        for (View window : WindowInspector.getGlobalWindowViews()) {
            windows.removeViewImmediate(window);
        }
        server.stop();
    }

    /** Whether no HTTP call, Picasso load or Glide load that the app started is on its way still. */
    private static boolean nothingInFlight() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // OkHttp names its thread after the URL while it runs a call and its callback; a
            // dispatcher thread that isn't waiting for a call is taking one up or putting it down.
            if (thread.getName().startsWith("OkHttp http")
                    || thread.getName().equals("OkHttp Dispatcher") && thread.getState() == Thread.State.RUNNABLE) {
                return false;
            }
        }
        // Both loaders keep their loads under way in main-thread maps, until the result is handed on.
        Map<?, ?> picassoLoads = ReflectionHelpers.getField(Picasso.with(RuntimeEnvironment.getApplication()), "targetToAction");
        Object glideEngine = ReflectionHelpers.getField(Glide.get(RuntimeEnvironment.getApplication()), "engine");
        return picassoLoads.isEmpty() && ReflectionHelpers.<Map<?, ?>>getField(glideEngine, "jobs").isEmpty();
    }

    protected HomeActivity startApp() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Registers mobile (e.g. "09121234567") at the server and saves the login as the login dialog
     * does, for jobs that start logged in; call it before startApp. Returns the user's phone as
     * the server knows it.
     */
    protected String loginAs(String mobile) throws IOException {
        String phone = Utils.getMobileNumber(mobile);
        RegisterBodyModel body = new RegisterBodyModel();
        body.setPhoneNumber(phone);
        api().postRegisterByPhone(body).execute();
        body.setVerifyCode(server.lastSmsCode(phone));
        saveLogin(api().postVerifyCode(body).execute().body().getDetail());
        return phone;
    }

    /** Saves a Google login of email as the login dialog does; its login holds no payment token. */
    protected static void loginWithGoogle(String email) throws IOException {
        RegisterBodyModel body = new RegisterBodyModel();
        body.setToken_id("id-token");
        body.setEmail(email);
        saveLogin(api().postGoogleToken(body).execute().body().getDetail());
    }

    private static void saveLogin(RegisterDetail detail) {
        SharePrefUtility.SaveConfig("token_list", new Gson().toJson(detail));
        SharePrefUtility.SaveConfig("profile", new Gson().toJson(detail.getProfile()));
    }

    /** The app's own API client, for setting up what a job starts with. */
    protected static GetApi api() {
        return ((Tarikkhooneh) RuntimeEnvironment.getApplication()).getApi();
    }

    /** Saves an active address at the server through the app's API; answers its id. */
    protected static int saveAddress(String title, int cityId, String detail, String receiver, String phone)
            throws IOException {
        AddressModel address = new AddressModel();
        address.setTitle(title);
        address.setCityId(cityId);
        address.setAddressDetails(detail);
        address.setReceiver_name(receiver);
        address.setReceiver_phone(phone);
        address.setActive(true);
        AddressDto saved = api().addAddress(address).execute().body();
        assertTrue(saved.isResult());
        List<AddressModel> all = saved.getData().getResults();
        return all.get(all.size() - 1).getId();
    }

    /** The gallery: the media store stand-in, the storage permissions and the camera folder; answers it. */
    protected static File gallery() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        camera().mkdirs();
        return camera();
    }

    private static File camera() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /** A width x height JPEG in the camera folder, coloured after its name, known to the media store. */
    protected static File photo(String name, int width, int height) throws IOException {
        File file = new File(camera(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000 | name.hashCode());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return addToGallery(file);
    }

    /** Makes a photo's file known to the media store stand-in, as the camera would; answers it. */
    protected static File addToGallery(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds: server answers and image loads arrive on
     * other threads and post their results to it.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As waitFor, moving the clock on by step each round: for what the app posts with a delay. */
    protected static void waitFor(String what, Duration step, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return condition.getAsBoolean();
        });
    }

    /**
     * The texts of the shown TextViews (buttons included) under root, in layout order.
     */
    protected static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The first shown view under root whose text contains text, or null.
     */
    protected static TextView findShownText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findShownText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the activity that from started last, as the system would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished activity's result to the activity that started it for one. */
    protected static void returnResult(Activity caller, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    /** The screen HomeActivity shows, the fragment in its container. */
    protected static Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** An activity's window, the root of all it shows, dialogs' windows apart. */
    protected static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The text of the TextView with the id under root. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The app's string with the id. */
    protected static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Types value into the EditText with the id under root. */
    protected static void fill(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /** The title the activity's toolbar shows. */
    protected static String toolbarTitle(Activity activity) {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /** Taps the drawer's item, as a user does from the menu. */
    protected static void fromDrawer(HomeActivity home, int item) {
        NavigationView navigation = home.findViewById(R.id.navigation);
        navigation.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Opens the drawer, as its button or a swipe does; answers it. */
    protected static NavigationView openDrawer(HomeActivity home) {
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        return home.findViewById(R.id.navigation);
    }

    /** Lays view out at width x height pixels, as a screen that size would; answers it. */
    protected static <T extends View> T layOut(T view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        return view;
    }

    /** Lays view out as on a phone screen; answers it. */
    protected static <T extends View> T layOut(T view) {
        return layOut(view, 480, 1600);
    }

    /** The row at a position of a list, laid out as on a phone screen. */
    protected static View rowAt(RecyclerView list, int position) {
        return layOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of a list that shows text, laid out as on a phone screen. */
    protected static View row(RecyclerView list, String text) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findShownText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the home page's print order text; answers the order screen. */
    protected static OrderFragment openOrder(HomeActivity home) {
        home.findViewById(R.id.product).performClick();
        idle();
        return (OrderFragment) shown(home);
    }

    /** The order screen's own bar, its last child (the Instagram page has a next button of its own). */
    protected static ViewGroup orderBar(Fragment order) {
        ViewGroup root = (ViewGroup) order.getView();
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    /** On the order screen: opens the gallery's first album, the camera folder; answers its photos. */
    protected static RecyclerView openCamera(HomeActivity home) {
        rowAt(home.findViewById(R.id.gallery_recycler_view), 0).performClick();
        idle();
        return home.findViewById(R.id.album_recycler_view);
    }

    /** Opens the package's page, as its home item does; answers its start button once the page has come. */
    protected static View openPackage(HomeActivity home, int packageId) {
        Bundle args = new Bundle();
        args.putString("packageId", String.valueOf(packageId));
        home.navigate(R.layout.fragment_package_detail, args, "");
        // Start shows while the page loads, and does something once the page has come.
        waitFor("the package", () -> shown(home) instanceof PackageDetailFragment
                && !shown(home).getView().findViewById(R.id.linear_layout_loading).isShown()
                && shown(home).getView().findViewById(R.id.tv_start).isShown());
        return shown(home).getView().findViewById(R.id.tv_start);
    }

    /** The intent the cart's checkout button opens the invoice with. */
    protected static Intent invoiceIntent(ArrayList<SelectProduct> cart) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putParcelableArrayListExtra("selected-products", cart);
        return intent;
    }

    /** Opens the invoice with the cart, as the cart's checkout button does. */
    protected static InvoiceActivity startInvoice(ArrayList<SelectProduct> cart) {
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, invoiceIntent(cart)).setup().get();
        idle();
        return invoice;
    }

    /**
     * Waits for the activity's newest snackbar to show expected: for a server answer, and with
     * the clock running, for an older snackbar to leave first.
     */
    protected static void assertSnackbar(Activity activity, String expected) {
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(newestSnackbar(root(activity))) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(expected, newestSnackbar(root(activity)));
    }

    /** The text of the newest shown snackbar under root (a window's decor view), or null. */
    protected static String newestSnackbar(View root) {
        List<String> shown = snackbars(root);
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** The texts of the shown snackbars under root (a window's decor view), the newest last. */
    protected static List<String> snackbars(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getId() == R.id.snackbar_text && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
