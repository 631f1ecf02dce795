/*
 * A TextView shown in the light font. Each of its three constructors fetches the typeface from
 * FontCache after super, so typefaces from XML are replaced, and ORs subpixel, linear and
 * anti-alias flags into the paint.
 */
package com.tallenex.tarikkhooneh.utils.components;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewLight extends TextView {

    public CustomTextViewLight(Context context) {
        super(context);
        // FontCache prefixes this name with fonts/ to form both the asset path and the cache key.
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans_light.ttf");
        this.setTypeface(tf);
        // OR keeps the paint's existing flags.
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    public CustomTextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans_light.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    public CustomTextViewLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans_light.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

}
