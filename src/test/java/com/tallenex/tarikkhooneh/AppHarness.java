package com.tallenex.tarikkhooneh;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tallenex.payment.YaraPayment;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.RegisterBodyModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.view.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a fresh shop server stand-in on a loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected ShopServer server;

    @Before
    public void startServer() throws IOException {
        server = new ShopServer();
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

    @After
    public void stopServer() {
        server.stop();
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
        GetApi api = ((Tarikkhooneh) RuntimeEnvironment.getApplication()).getApi();
        String phone = Utils.getMobileNumber(mobile);
        RegisterBodyModel body = new RegisterBodyModel();
        body.setPhoneNumber(phone);
        api.postRegisterByPhone(body).execute();
        body.setVerifyCode(server.lastSmsCode(phone));
        RegisterDetail detail = api.postVerifyCode(body).execute().body().getDetail();
        SharePrefUtility.SaveConfig("token_list", new Gson().toJson(detail));
        SharePrefUtility.SaveConfig("profile", new Gson().toJson(detail.getProfile()));
        return phone;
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

    /** The row of a list that shows text, laid out as on a phone screen. */
    protected static View row(RecyclerView list, String text) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findShownText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Waits for the activity's newest snackbar to show expected: for a server answer, and with
     * the clock running, for an older snackbar to leave first.
     */
    protected static void assertSnackbar(Activity activity, String expected) {
        long end = System.currentTimeMillis() + 10000;
        while (!expected.equals(snackbar(activity)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertEquals(expected, snackbar(activity));
    }

    private static String snackbar(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found.isEmpty() ? null : found.get(found.size() - 1).getText().toString();
    }

    private static void collect(View view, List<TextView> found) {
        if (view.getId() == R.id.snackbar_text && view.isShown()) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
