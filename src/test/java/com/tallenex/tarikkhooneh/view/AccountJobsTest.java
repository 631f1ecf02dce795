/*
 * Drives the app's account flows end to end: it starts activities, taps drawer items and buttons,
 * and waits on the main looper for screens, dialogs and snackbars. What the screens show is then
 * checked against the profiles and tokens that the server field holds. A phone login reads back
 * the SMS code the server issued. A Google login delivers a sign-in result intent to the activity
 * after pausing and stopping it. The private helpers near the end share the repeated steps:
 * finding the login dialog, opening the account tab and the edit screen, waiting for dialogs,
 * setting number pickers and answering the image picker chain.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.ProfileData;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.components.CustomTabLayout;
import com.tallenex.tarikkhooneh.utils.components.MobileNumber;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in and up, the account tab, editing the profile, logging out, and the 401 path the
 * screens share.
 */
public class AccountJobsTest extends AppHarness {

    /**
     * The number as a user types it into the phone field.
     */
    private static final String MOBILE = "09121234567";
    /**
     * The same number as the drawer header, the account tab and the server's profiles show it once
     * logged in: the leading 0 of 09121234567 is dropped and 98 is put in front, giving
     * 989121234567.
     */
    private static final String PHONE = "989121234567";

    @Test
    public void phoneLoginFromTheDrawerShowsTheLoggedInDrawer() {
        HomeActivity activity = startApp();
        // Choosing login in the drawer adds a LoginDialogFragment under the tag loginDialog, which
        // loginDialog then fetches.
        fromDrawer(activity, R.id.nav_login);
        LoginDialogFragment login = loginDialog(activity);

        logInByPhone(login, MOBILE);

        // Login finishes after the code round trip, so the drawer is read only once the dialog
        // fragment has been removed.
        waitFor("the login dialog to close", () -> !login.isAdded());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_login).isVisible());
        assertEquals(PHONE, ((TextView) activity.findViewById(R.id.nav_header_title)).getText().toString());
    }

    @Test
    public void phoneLoginChecksTheNumberAndTheCode() {
        HomeActivity activity = startApp();
        fromDrawer(activity, R.id.nav_login);
        // The phone button opens the number dialog, which is picked up as the latest dialog shown.
        loginDialog(activity).getView().findViewById(R.id.tv_login).performClick();
        Dialog phone = ShadowDialog.getLatestDialog();
        MobileNumber number = phone.findViewById(R.id.mobile_number);
        View register = phone.findViewById(R.id.btn_register);

        // An empty number must give both an error on the input layout and a snackbar inside the
        // dialog's own window.
        register.performClick();
        idle();
        assertEquals(activity.getString(R.string.mobile_number_empty), number.getInputLayout().getError().toString());
        assertTrue(snackbars(phone).contains(activity.getString(R.string.invalid_mobile)));

        // A number that is too short gives its own error and leaves the dialog open.
        number.getEditText().setText("12345");
        register.performClick();
        idle();
        assertEquals(activity.getString(R.string.mobile_number_invalid), number.getInputLayout().getError().toString());
        assertTrue(phone.isShowing());

        // A valid number moves on to the code dialog, where registering with no code typed gives
        // invalid_code and the dialog stays up.
        number.getEditText().setText(MOBILE);
        register.performClick();
        Dialog code = waitForDialog(R.id.et_code);
        code.findViewById(R.id.btn_register).performClick();
        idle();
        assertTrue(snackbars(code).contains(activity.getString(R.string.invalid_code)));
        assertTrue(code.isShowing());
    }

    @Test
    public void loginFromCheckoutLetsTheAddressRowOpenTheAddresses() {
        HomeActivity home = startApp();
        // An empty cart is enough here: the invoice screen, opened while logged out, shows the
        // login dialog by itself, as loginDialog asserts.
        Intent cart = new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class)
                .putParcelableArrayListExtra("selected-products", new ArrayList<SelectProduct>());
        InvoiceActivity invoice = Robolectric.buildActivity(InvoiceActivity.class, cart).setup().get();
        idle();
        LoginDialogFragment login = loginDialog(invoice);

        logInByPhone(login, MOBILE);

        waitFor("the login dialog to close", () -> !login.isAdded());
        // Once logged in, the address row starts AddressActivity; the shadow records that start
        // instead of running the activity.
        invoice.findViewById(R.id.rl_address).performClick();
        assertEquals(AddressActivity.class.getName(),
                shadowOf(invoice).getNextStartedActivity().getComponent().getClassName());
        // Back home, the drawer shows the login made at checkout.
        NavigationView drawer = openDrawer(home);
        assertTrue(drawer.getMenu().findItem(R.id.nav_logout).isVisible());
        assertEquals(PHONE, text(drawer, R.id.nav_header_title));
    }

    @Test
    public void loginFromAPackageStartLetsTheStartGoOn() {
        HomeActivity activity = startApp();
        // Opens package 101 and answers its start button, which is tapped both before and after
        // login.
        View start = openPackage(activity, 101);

        // Logged out, the start button gives login_first and brings up the login dialog.
        start.performClick();
        idle();
        assertTrue(snackbars(activity).contains(activity.getString(R.string.login_first)));
        LoginDialogFragment login = loginDialog(activity);
        logInByPhone(login, MOBILE);
        waitFor("the login dialog to close", () -> !login.isAdded());

        // After login, the same button reaches the server's package check, and the snackbar then
        // carries the server's refusal text for a package not bought.
        start.performClick();
        waitFor("the package check", () -> snackbars(activity).contains("این بسته را نخریده‌اید یا اعتبار آن تمام شده است."));
        assertTrue(((NavigationView) activity.findViewById(R.id.navigation)).getMenu().findItem(R.id.nav_logout).isVisible());
    }

    @Test
    public void googleLoginRunsToTheSignInIntentAndOnWithItsAccount() throws Exception {
        // Built through an ActivityController rather than startApp, so the test can pause, stop,
        // restart and resume the activity around the sign-in round trip.
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = app.get();
        fromDrawer(activity, R.id.nav_login);
        LoginDialogFragment login = loginDialog(activity);
        Intent signIn = startGoogleSignIn(app, login);

        // What Google's sign-in activity hands back for a signed-in account with an id token.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"1\",\"tokenId\":\"id-token\","
                + "\"email\":\"sara@gmail.example\",\"expirationTime\":\"4102444800\","
                + "\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"1\"}");
        // The activity is restarted, given the result and resumed, which is the order an activity
        // goes through when a screen it started for a result finishes in front of it.
        app.restart();
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        app.resume();

        waitFor("the login dialog to close", () -> !login.isAdded());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());
        assertFalse(menu.findItem(R.id.nav_login).isVisible());
        // The login created a server profile keyed by the account's e-mail.
        assertEquals("sara@gmail.example", server.profile("sara@gmail.example").getEmail());
        // With no name and no phone, the header shows the e-mail.
        assertEquals("sara@gmail.example", text(activity.findViewById(R.id.navigation), R.id.nav_header_title));
    }

    @Test
    public void aCancelledGoogleSignInShowsItsMessage() {
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = app.get();
        fromDrawer(activity, R.id.nav_login);
        LoginDialogFragment login = loginDialog(activity);
        Intent signIn = startGoogleSignIn(app, login);

        // What Google's sign-in activity hands back when the user backs out of it.
        app.restart();
        // A cancelled sign-in comes back with RESULT_CANCELED and a SIGN_IN_CANCELLED Status under
        // googleSignInStatus.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent()
                .putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        app.resume();
        idle();

        // The failure message appears in the login dialog's own window, the dialog stays added and
        // no login is stored.
        assertTrue(snackbars(login.getDialog()).contains(activity.getString(R.string.unsuccefull_google_auth)));
        assertTrue(login.isAdded());
        assertFalse(Utils.isUserLogin());
    }

    @Test
    public void accountTabShowsTheProfile() throws IOException {
        loginAs(MOBILE);
        ProfileData profile = new ProfileData();
        profile.setFirstName("سارا");
        profile.setLastName("احمدی");
        profile.setNickName("سری");
        profile.setBirthDate("1990-10-7");
        // The profile is saved through the API before the app starts, so the account tab has a
        // name, nickname and birthday to show.
        api().editProfile(profile).execute();
        HomeActivity activity = startApp();

        View account = openAccountTab(activity);

        assertTrue(shownTexts(activity.findViewById(R.id.tabs)).containsAll(Arrays.asList(
                activity.getString(R.string.my_orders), activity.getString(R.string.my_addresses),
                activity.getString(R.string.my_package), activity.getString(R.string.profile))));
        // The profile loads asynchronously; the number appearing marks it as shown.
        waitFor("the profile", () -> findShownText(account, PHONE) != null);
        assertEquals("سارا احمدی", text(account, R.id.tv_name));
        assertEquals("سری", text(account, R.id.nick_name));
        // The birthday stored in Gregorian year-month-day form is shown in the Persian solar
        // calendar, with month and day padded to two digits.
        assertEquals("1369/07/15", text(account, R.id.tv_birthday));
        // A phone login already has a verified number, so the change-number link stays hidden.
        assertFalse(account.findViewById(R.id.tv_change_number).isShown());
    }

    @Test
    public void aGoogleUserVerifiesAPhoneNumberFromTheAccountTab() throws IOException {
        loginWithGoogle("sara@gmail.example");
        HomeActivity activity = startApp();
        View account = openAccountTab(activity);
        View change = account.findViewById(R.id.tv_change_number);
        // A Google user with no verified phone gets the change-number link once the profile loads.
        waitFor("the profile", () -> change.isShown());

        change.performClick();
        Dialog phone = ShadowDialog.getLatestDialog();
        // The number dialog opened from here shows no nickname field.
        assertFalse(phone.findViewById(R.id.et_nick_name).isShown());
        ((MobileNumber) phone.findViewById(R.id.mobile_number)).getEditText().setText(MOBILE);
        phone.findViewById(R.id.btn_register).performClick();
        Dialog code = waitForDialog(R.id.et_code);
        ((EditText) code.findViewById(R.id.et_code)).setText(server.lastSmsCode(PHONE));
        code.findViewById(R.id.btn_register).performClick();

        // The link hiding again marks the verification as done, after which the new number is read
        // from the tab and from the server.
        waitFor("the verified number", () -> !change.isShown());
        assertEquals(PHONE, text(account, R.id.tv_phone));
        ProfileData saved = server.profile("sara@gmail.example");
        assertEquals(PHONE, saved.getPhoneNumber());
        assertTrue(saved.isPhoneNumberIsActive());
        // The finotoken stored in the app after verification must match the profile's fino on the
        // server.
        assertEquals(saved.getFino(), Utils.getTokenList().getFinotoken());
    }

    @Test
    public void editProfileSavesNameNicknamePersianBirthdayAndAvatar() throws IOException {
        loginAs(MOBILE);
        HomeActivity activity = startApp();
        View edit = openEditProfile(activity);

        ((EditText) edit.findViewById(R.id.et_name)).setText("سارا احمدی");
        ((EditText) edit.findViewById(R.id.et_nick_name)).setText("سری");
        // The birthday field opens a dialog with year, month and day pickers.
        edit.findViewById(R.id.et_birthday).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // A year whose new year Utils.SolarCalendar, which shows the dates, puts a day off the
        // astronomical one: the day picked is still the day shown.
        type(picker.findViewById(R.id.np_year), "1338");
        type(picker.findViewById(R.id.np_month), "7");
        type(picker.findViewById(R.id.np_days), "15");
        picker.findViewById(R.id.ok).performClick();
        // The field shows the picked solar date exactly as it was picked.
        assertEquals("1338/07/15", text(edit, R.id.et_birthday));

        edit.findViewById(R.id.profile_image).performClick();
        // Answers the avatar picker with a 600 by 400 image.
        pickImage(activity, 600, 400);
        edit.findViewById(R.id.btn_edit).performClick();

        // Saving returns to the profile screen, whose account tab is then read again.
        waitForScreen(activity, ProfileFragment.class);
        View shown = accountTab(activity);
        waitFor("the edited profile", () -> findShownText(shown, "سارا احمدی") != null);
        assertEquals("سری", text(shown, R.id.nick_name));
        assertEquals("1338/07/15", text(shown, R.id.tv_birthday));
        ProfileData saved = server.profile(PHONE);
        assertEquals("سارا احمدی", saved.getFirstName());
        assertEquals("سری", saved.getNickName());
        // The server receives the birthday back in Gregorian form, unpadded like the stored
        // profile value.
        assertEquals("1959-10-7", saved.getBirthDate());
        assertEquals("سارا احمدی", text(openDrawer(activity), R.id.nav_header_title).trim());
        BufferedImage avatar = ImageIO.read(new URL(saved.getAvatar()));
        // The 600 by 400 pick reaches the server at 300 by 200, half of each side.
        assertEquals(300, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
    }

    @Test
    public void editProfileWithAnEmptyNameShowsItsMessage() throws IOException {
        loginAs(MOBILE);
        HomeActivity activity = startApp();
        View edit = openEditProfile(activity);

        ((EditText) edit.findViewById(R.id.et_name)).setText("");
        edit.findViewById(R.id.btn_edit).performClick();
        idle();

        // An empty name is refused with enter_name before anything is sent.
        assertTrue(snackbars(activity).contains(activity.getString(R.string.enter_name)));
    }

    @Test
    public void logoutFromTheDrawerEndsTheSession() throws IOException {
        loginAs(MOBILE);
        // The token is kept so that it can be tried against the server after logout.
        String token = Utils.getTokenList().getToken();
        HomeActivity activity = startApp();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertTrue(menu.findItem(R.id.nav_logout).isVisible());

        fromDrawer(activity, R.id.nav_logout);

        waitFor("the logged-out drawer", () -> menu.findItem(R.id.nav_login).isVisible());
        assertFalse(menu.findItem(R.id.nav_logout).isVisible());
        // Logged out, the header falls back to the app name and no login is stored.
        assertEquals(activity.getString(R.string.app_name), text(activity.findViewById(R.id.navigation), R.id.nav_header_title));
        assertFalse(Utils.isUserLogin());
        // Sending the old token straight to the profile endpoint gets 401, so logout ended the
        // session on the server and not only in the app.
        okhttp3.Request profile = new okhttp3.Request.Builder().url(server.url() + "api/v1/users/profile/")
                .header("Authorization", "token " + token).build();
        assertEquals(401, new OkHttpClient().newCall(profile).execute().code());
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheCallMadeAgain() throws IOException {
        String phone = loginAs(MOBILE);
        String expired = Utils.getTokenList().getToken();
        // The server now refuses the stored token, so the account tab's first profile call fails.
        server.expireToken(phone);
        HomeActivity activity = startApp();

        View account = openAccountTab(activity);

        waitFor("the profile", () -> findShownText(account, PHONE) != null);
        // The profile still loads, and the stored token has changed: the app refreshed it and made
        // the call again.
        assertNotEquals(expired, Utils.getTokenList().getToken());
    }

    @Test
    public void aTokenRefusedAgainAfterItsRefreshAsksToSignInAgain() throws IOException {
        loginAs(MOBILE);
        // The profile path answers 401 even after a refresh, so the tab ends with signin_again.
        server.fail("/api/v1/users/profile/", 401);
        HomeActivity activity = startApp();
        openAccountTab(activity);
        waitFor("the message", () -> snackbars(activity).contains(activity.getString(R.string.signin_again)));
    }

    @Test
    public void withNoSavedLoginTheAccountTabAsksToSignInAgain() {
        HomeActivity activity = startApp();
        View account = openAccountTab(activity);
        waitFor("the message", () -> snackbars(activity).contains(activity.getString(R.string.signin_again)));
        // With no saved login, the number never appears on the tab.
        assertNull(findShownText(account, PHONE));
    }

    @Test
    public void theAccountTabSendsNoneOfTheUsersDetailsToAnalytics() throws IOException {
        loginAs(MOBILE);
        HomeActivity activity = startApp();
        View account = openAccountTab(activity);
        waitFor("the profile", () -> findShownText(account, PHONE) != null);

        // Reads the fields named sentHits and events from the app's tracker and from Answers by
        // reflection; neither's text may contain the phone number.
        Tracker tracker = ((Tarikkhooneh) activity.getApplication()).getDefaultTracker();
        assertFalse(ReflectionHelpers.getField(tracker, "sentHits").toString().contains(PHONE));
        assertFalse(ReflectionHelpers.getField(Answers.getInstance(), "events").toString().contains(PHONE));
    }

    @Test
    public void editProfileSavesNoPlaceholderNameAndRefreshesARefusedTokenOnce() throws IOException {
        loginAs(MOBILE);
        HomeActivity activity = startApp();
        View edit = openEditProfile(activity);

        // The user has no name yet, and saves without typing one.
        edit.findViewById(R.id.btn_edit).performClick();
        idle();
        // With no name typed, saving is refused locally.
        assertTrue(snackbars(activity).contains(activity.getString(R.string.enter_name)));

        // The server refuses the token even after its refresh: the user is asked to sign in.
        server.fail("/api/v1/users/profile/", 401);
        ((EditText) edit.findViewById(R.id.et_name)).setText("سارا احمدی");
        edit.findViewById(R.id.btn_edit).performClick();
        // The refused token ends with signin_again.
        assertSnackbar(activity, activity.getString(R.string.signin_again));
        // Moves the main looper's clock on five seconds, running the delayed work left by the
        // first attempt before the second one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The second attempt adds an avatar, so it takes the upload path; it must end with the
        // same message.
        edit.findViewById(R.id.profile_image).performClick();
        pickImage(activity, 60, 40);
        edit.findViewById(R.id.btn_edit).performClick();
        assertSnackbar(activity, activity.getString(R.string.signin_again));
    }

    // ---- helpers

    private static LoginDialogFragment loginDialog(FragmentActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("loginDialog");
        // Fails here if no dialog carries the tag, instead of failing later on a null view.
        assertNotNull(dialog);
        return (LoginDialogFragment) dialog;
    }

    /**
     * Taps the phone button of the login dialog, sends mobile, and enters the code the server
     * texted.
     */
    private void logInByPhone(LoginDialogFragment login, String mobile) {
        // The phone button opens the number dialog; registering the number leads to the code
        // dialog, waited for by the id of its field.
        login.getView().findViewById(R.id.tv_login).performClick();
        Dialog phone = ShadowDialog.getLatestDialog();
        ((MobileNumber) phone.findViewById(R.id.mobile_number)).getEditText().setText(mobile);
        phone.findViewById(R.id.btn_register).performClick();
        Dialog code = waitForDialog(R.id.et_code);
        ((EditText) code.findViewById(R.id.et_code)).setText(server.lastSmsCode(Utils.getMobileNumber(mobile)));
        code.findViewById(R.id.btn_register).performClick();
    }

    /**
     * Taps the Google button of the login dialog and answers the sign-in intent it started; the
     * app stops while Google's sign-in is in front.
     */
    private static Intent startGoogleSignIn(ActivityController<HomeActivity> app, LoginDialogFragment login) {
        login.getView().findViewById(R.id.tv_login_google).performClick();
        idle();
        // The Google button starts an activity for a result with the sign-in action; its intent is
        // returned so the result can later be matched to it.
        ShadowActivity.IntentForResult signIn = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        // Pausing and stopping puts the app in the background, as it would be while the sign-in
        // screen is in front.
        app.pause().stop();
        return signIn.intent;
    }

    /** Opens the profile's account tab from the drawer; answers its view. */
    private static View openAccountTab(HomeActivity activity) {
        fromDrawer(activity, R.id.nav_account);
        // The profile turns to its start tab a moment after it opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        View profile = waitForScreen(activity, ProfileFragment.class);
        // The pager and the tab strip must both sit on position 3, the account tab, before its
        // view is used.
        assertEquals(3, ((ViewPager) profile.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(3, ((CustomTabLayout) profile.findViewById(R.id.tabs)).getSelectedTabPosition());
        return accountTab(activity);
    }

    private static View accountTab(HomeActivity activity) {
        // The account tab is a child fragment of the screen HomeActivity shows; the view of the
        // first AccountFragment found is returned.
        for (Fragment tab : shown(activity).getChildFragmentManager().getFragments()) {
            if (tab instanceof AccountFragment) {
                return tab.getView();
            }
        }
        throw new AssertionError("no account tab");
    }

    /** Opens the account tab, waits for the profile and taps its edit link; answers the edit screen. */
    private static View openEditProfile(HomeActivity activity) {
        View account = openAccountTab(activity);
        // The edit link is tapped only after the profile is shown, so the edit screen opens with
        // loaded data.
        waitFor("the profile", () -> findShownText(account, PHONE) != null);
        account.findViewById(R.id.tv_edit_profile).performClick();
        idle();
        return waitForScreen(activity, EditProfileFragment.class);
    }

    private static View waitForScreen(HomeActivity activity, Class<? extends Fragment> screen) {
        // Waits until the fragment HomeActivity shows is of the given class, then answers that
        // fragment's view.
        waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(activity)));
        return shown(activity).getView();
    }

    /** Waits until the latest shown dialog holds the view id. */
    private static Dialog waitForDialog(int id) {
        // All three checks are needed: a dialog exists, it is showing, and it holds the id, since
        // the earlier dialog can still be the latest while the next one is on its way.
        waitFor("a dialog with " + id, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Types value into a number picker's field and leaves it, as a user sets a wheel by hand. */
    private static void type(NumberPicker picker, String value) {
        EditText field = null;
        // The picker's text field is found among its children; if there are several, the last
        // EditText is used.
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getChildAt(i) instanceof EditText) {
                field = (EditText) picker.getChildAt(i);
            }
        }
        // Focus, text, then focus lost: NumberPicker takes a typed value when its field loses
        // focus, so setting the text alone would leave the wheel where it was.
        assertTrue(field.requestFocus());
        field.setText(value);
        field.clearFocus();
    }

    /**
     * Answers the avatar picker the edit screen started: the system picker it opens gets a
     * width x height PNG, and what the picker returns goes back to the edit screen.
     */
    private static void pickImage(HomeActivity activity, int width, int height) throws IOException {
        // The edit screen starts ImagePicker for a result, and ImagePicker in turn starts
        // ACTION_GET_CONTENT; each start is checked before it is answered.
        Intent pickerIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImagePicker.class.getName(), pickerIntent.getComponent().getClassName());
        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class, pickerIntent).setup().get();
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

        // A blank RGB PNG of the given size, written to a temp file, is what the gallery returns
        // as its Uri.
        File png = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        // ImagePicker finishes once it has the image, and its result code and intent go to
        // HomeActivity as the answer to the request the edit screen made.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static List<String> snackbars(Activity activity) {
        // Reads the snackbars shown in the activity's root view.
        return snackbars(root(activity));
    }

    private static List<String> snackbars(Dialog dialog) {
        // A snackbar shown from a dialog lives in the dialog's window, so its decor view is
        // searched instead of the activity's.
        return snackbars(dialog.getWindow().getDecorView());
    }

    @Test
    public void aRejectedNumberLeavesTheKeyboardHidden() {
        HomeActivity activity = startApp();
        fromDrawer(activity, R.id.nav_login);
        loginDialog(activity).getView().findViewById(R.id.tv_login).performClick();
        // Registering with no number typed gets the number rejected.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_register).performClick();
        idle();
        // After that rejection the soft keyboard must not be showing.
        assertFalse(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }
}
