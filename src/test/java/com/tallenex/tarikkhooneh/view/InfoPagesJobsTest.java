/*
 * Opens the app's information screens under Robolectric, from the home page's tiles and from the
 * navigation drawer, and checks what they show against the texts seeded at the test server.
 * Failures are set at the server before a screen asks for its text. They cover an empty FAQ, a
 * refusal that still comes after a token refresh, and a screen left before its answer arrives. The
 * helpers reach a tile by its adapter position, check which fragment the activity shows, and lay
 * lists out large enough that every row is bound.
 */
package com.tallenex.tarikkhooneh.view;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FAQ and about us from their home tiles, the rules and contact us from the drawer.
 */
public class InfoPagesJobsTest extends AppHarness {

    // The seed's texts.
    private static final String QUESTION = "سفارش چند روزه می‌رسد؟";
    /**
     * The answer is only shown once its question is tapped; the other texts show as their screen
     * loads.
     */
    private static final String ANSWER = "سه تا پنج روز کاری پس از پرداخت.";
    private static final String RULES = "سفارش پرداخت‌شده قابل لغو نیست";
    private static final String CONTACT_US = "ساعت پاسخگویی";

    @Test
    public void faqTileShowsTheQuestionsAndATapShowsItsAnswer() {
        HomeActivity activity = startApp();
        // Tile 3 of the boxes row opens the FAQ.
        tapHomeBox(activity, 3);
        View faq = shownScreen(activity, FaqFragment.class);
        RecyclerView questions = faq.findViewById(R.id.re_faq);
        waitFor("the questions", () -> questions.getAdapter() != null);
        // The list is laid out before its texts are read, so its rows exist to be searched.
        layout(questions);
        assertTrue(shownTexts(questions).contains("چطور بسته بخرم؟"));
        assertNull(findShownText(questions, ANSWER));

        // The tap goes to the item view that holds the question, not to its text view.
        questions.findContainingItemView(findShownText(questions, QUESTION)).performClick();
        layout(questions);
        assertNotNull(findShownText(questions, ANSWER));
    }

    @Test
    public void anEmptyFaqShowsItsMessage() {
        // With no questions at the server, the empty message shows and the loading view is hidden.
        server.clearFaq();
        HomeActivity activity = startApp();
        tapHomeBox(activity, 3);
        View faq = shownScreen(activity, FaqFragment.class);
        waitFor("the empty FAQ message",
                () -> findShownText(faq, activity.getString(R.string.empty_faq)) != null);
        assertFalse(faq.findViewById(R.id.linear_layout_loading).isShown());
    }

    @Test
    public void drawerOpensTheRules() {
        HomeActivity activity = startApp();
        View rules = openFromDrawer(activity, R.id.nav_rules, RulesFragment.class);
        waitFor("the rules", () -> findShownText(rules, RULES) != null);
        assertFalse(rules.findViewById(R.id.linear_layout_loading).isShown());
    }

    @Test
    public void rulesRefusedAgainAfterATokenRefreshAskToSignInAgain() throws IOException {
        loginAs("09121234567");
        // The rules call answers 401 even after the token refresh, which ends in a sign-in-again
        // snackbar.
        server.fail("/api/v1/public/rules", 401);
        HomeActivity activity = startApp();
        openFromDrawer(activity, R.id.nav_rules, RulesFragment.class);
        waitFor("the message", () -> snackbars(root(activity)).contains(text(R.string.signin_again)));
    }

    @Test
    public void contactUsShowsItsOwnTextAfterTheRulesWereRead() {
        HomeActivity activity = startApp();
        View rules = openFromDrawer(activity, R.id.nav_rules, RulesFragment.class);
        waitFor("the rules", () -> findShownText(rules, RULES) != null);

        // Contact us is opened after the rules have been read, so its text must not be the rules'
        // text.
        View contactUs = openFromDrawer(activity, R.id.nav_contact_us, ContactUsFragment.class);
        waitFor("contact us", () -> findShownText(contactUs, CONTACT_US) != null);

        // Both texts are cached now: each page shows its own again.
        assertNotNull(findShownText(openFromDrawer(activity, R.id.nav_rules, RulesFragment.class), RULES));
    }

    @Test
    public void aboutUsTileOpensTheAboutUsPage() {
        HomeActivity activity = startApp();
        tapHomeBox(activity, 4);
        View aboutUs = shownScreen(activity, AboutUsFragment.class);
        WebView page = aboutUs.findViewById(R.id.tv_about_us);
        // The about page is a WebView that loads a static page from the server rather than a
        // fetched text.
        assertEquals("https://app.example/static/public_pages/about_us/index.htm",
                shadowOf(page).getLastLoadedUrl());
        assertTrue(page.isShown());
        assertFalse(aboutUs.findViewById(R.id.linear_layout_loading).isShown());
    }

    @Test
    public void leavingContactUsBeforeItsAnswerCameIsNoCrash() throws IOException {
        loginAs("09121234567");
        server.fail("/api/v1/public/contct_us", 401);
        // The refresh fails too, so the 401 and the failed refresh both reach the contact screen
        // after it has gone.
        server.fail("/api/v1/users/refresh_token", 500);
        HomeActivity activity = startApp();
        // Opened and left at once: the refused answer and the failed refresh come to a screen
        // that is gone (here, or in AppHarness's end, which fails the test on a crash too).
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.nav_contact_us, 0);
        // Back is pressed at once, before any answer has been handled.
        activity.onBackPressed();
        idle();
        assertFalse(shown(activity) instanceof ContactUsFragment);
    }

    /**
     * Taps a tile of the seed's second home row, the boxes: tile 3 is the FAQ, tile 4 about us.
     */
    private static void tapHomeBox(HomeActivity activity, int tile) {
        // The boxes row is found by view id 2, once the home page has built it.
        waitFor("the home page", () -> activity.findViewById(2) != null);
        RecyclerView boxes = activity.findViewById(2).findViewById(R.id.recycler_view);
        // The list is laid out first, so a holder exists at the tile's position.
        layout(boxes).findViewHolderForAdapterPosition(tile).itemView.performClick();
        idle();
    }

    private static View openFromDrawer(HomeActivity activity, int item, Class<? extends Fragment> screen) {
        fromDrawer(activity, item);
        return shownScreen(activity, screen);
    }

    private static View shownScreen(HomeActivity activity, Class<? extends Fragment> screen) {
        // Fails unless the activity currently shows a fragment of the given class.
        assertTrue(screen.isInstance(shown(activity)));
        return shown(activity).getView();
    }

    /** Lays a list out wide enough for all its rows, as a screen would draw it. */
    private static RecyclerView layout(RecyclerView list) {
        // 2000 by 2000 pixels gives these lists room to bind all their rows.
        return layOut(list, 2000, 2000);
    }
}
