/*
 * Strips drawables, their callbacks and click listeners from a view tree. releaseResourse recurses
 * through ViewGroups, clearing every child before the group itself, and calls removeCallback on
 * each view. removeCallback clears the image, background and listener, and swallows any exception
 * it hits.
 */
package com.tallenex.tarikkhooneh.utils;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ViewUtils {

    public static void removeCallback(View view) {
        try {
            // An ImageView also holds an image drawable, so the callbacks on both that drawable
            // and the background are cleared before either is removed.
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    drawable.setCallback(null);
                }
                Drawable background = imageView.getBackground();
                if (background != null) {
                    background.setCallback(null);
                }
                imageView.setBackgroundResource(0);
                imageView.setImageBitmap(null);
                // setBackground exists only from API 16; older versions need the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    imageView.setBackgroundDrawable(null);
                } else {
                    imageView.setBackground(null);
                }
                imageView.setOnClickListener(null);
            } else {
                view.getBackground().setCallback(null);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.setBackgroundDrawable(null);
                } else {
                    view.setBackground(null);
                }
                view.setBackgroundResource(0);
                view.setOnClickListener(null);
            }
        } catch (Exception e) {
        }
    }

    public static void releaseResourse(View view) {
        if (view instanceof ViewGroup) {
            // The child count is read once, before the loop starts.
            for (int i = 0, count = ((ViewGroup) view).getChildCount(); i < count; i++)
                releaseResourse(((ViewGroup) view).getChildAt(i));
        }
        removeCallback(view);
    }

}
