package com.tallenex.tarikkhooneh.view;

import android.support.v4.app.Fragment;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeActivityTest extends AppHarness {

    private static Fragment shown(HomeActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsAtHomeAndOneBackPressReturnsFromAScreen() {
        HomeActivity activity = startApp();
        assertTrue(shown(activity) instanceof HomeFragment);

        activity.navigate(R.layout.fragment_faq, null, "");
        idle();
        assertTrue(shown(activity) instanceof FaqFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
