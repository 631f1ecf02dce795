/*
 * An EditText that, in each of its three constructors, applies the regular font from FontCache and
 * adds subpixel, linear and anti-aliased text flags, overriding any typeface given in XML.
 */
package com.tallenex.tarikkhooneh.utils.components;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public CustomEditText(Context context) {
        super(context);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans.ttf");
        this.setTypeface(tf);
        // Bitwise OR adds the three flags while keeping those already on the paint.
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Layout inflation uses this constructor.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = FontCache.getTypeface(context, "IRAN_Sans.ttf");
        this.setTypeface(tf);
        this.setPaintFlags(this.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

}
