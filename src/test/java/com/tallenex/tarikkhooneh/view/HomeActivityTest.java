/*
 * Checks HomeActivity's fragment navigation under Robolectric: navigate pushes a screen on the
 * back stack and one back press pops it, and a storage permission asked for by a screen comes back
 * to that screen.
 */
package com.tallenex.tarikkhooneh.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tallenex.tarikkhooneh.AppHarness;
import com.tallenex.tarikkhooneh.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppHarness {

    @Test
    public void startsAtHomeAndOneBackPressReturnsFromAScreen() {
        HomeActivity activity = startApp();
        assertTrue(shown(activity) instanceof HomeFragment);

        // navigate adds exactly one back stack entry, which a single back press removes.
        activity.navigate(R.layout.fragment_faq, null, "");
        idle();
        assertTrue(shown(activity) instanceof FaqFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aPermissionAskedByAScreenComesBackToThatScreen() {
        HomeActivity activity = startApp();
        Bundle args = new Bundle();
        args.putString("productId", "2");
        activity.navigate(R.layout.fragment_product_detail, args, "");
        // start answers once the product has loaded
        waitFor("the product", () -> activity.findViewById(R.id.tv_start) != null
                && activity.findViewById(R.id.tv_start).isShown()
                && !activity.findViewById(R.id.linear_layout_loading).isShown());

        // Tapping start asks for storage read permission. The grant is handed to the activity
        // directly with the request's own code and permissions.
        activity.findViewById(R.id.tv_start).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        // With the grant delivered, the screen goes on to the order screen.
        assertTrue(shown(activity) instanceof OrderFragment);
    }
}
