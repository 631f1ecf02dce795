package com.tallenex.tarikkhooneh.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Shared helper for the screen's size in pixels.
 */
public class ScreenSize {

    private static ScreenSize INSTANCE = null;

    private ScreenSize() {
    }

    public static ScreenSize getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ScreenSize();
        }
        return INSTANCE;
    }

    /**
     * Height of the activity's display in pixels.
     */
    public int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
