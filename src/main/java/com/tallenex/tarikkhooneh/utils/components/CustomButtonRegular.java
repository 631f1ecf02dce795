/*
 * A Button drawn in the regular font from FontCache, with subpixel, linear and anti-aliased text
 * flags added in each constructor. Each constructor applies the font after the superclass has
 * processed its attributes, so a typeface set in XML is overridden.
 */
package com.tallenex.tarikkhooneh.utils.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButtonRegular extends Button {

    public CustomButtonRegular(Context context) {
        super(context);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans.ttf");
        this.setTypeface(tf);
        // The flags are combined with the existing ones rather than replacing them.
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Layout inflation calls this two-argument form.
     */
    public CustomButtonRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    public CustomButtonRegular(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Relies on the API 21 Button constructor; callers on older versions must not use it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomButtonRegular(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

}
