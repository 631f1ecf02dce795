/*
 * A Button that sets the bold font from FontCache and turns on subpixel, linear and anti-aliased
 * text rendering in every constructor. The font is set after super returns, so it replaces any
 * typeface that comes from XML attributes or styles.
 */
package com.tallenex.tarikkhooneh.utils.components;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButtonBold extends Button {

    public CustomButtonBold(Context context) {
        super(context);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans_Bold.ttf");
        this.setTypeface(tf);
        // OR-ing the flags keeps whatever paint flags the superclass already set.
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Layout inflation from XML uses this constructor.
     */
    public CustomButtonBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans_Bold.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    public CustomButtonBold(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans_Bold.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * The four-argument Button constructor exists only from API 21, so this one must only be
     * called on such devices.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomButtonBold(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans_Bold.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

}
