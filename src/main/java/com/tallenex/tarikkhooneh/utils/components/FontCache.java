/*
 * Caches Typefaces loaded from assets/fonts in a static map keyed by asset path, so later lookups
 * reuse the loaded object.
 */
package com.tallenex.tarikkhooneh.utils.components;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontCache {

    private static HashMap<String, Typeface> fontCache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context context, String fontname) {

        Typeface tf = fontCache.get("fonts/"+fontname);
        if(tf == null) {

            try {
                tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontname);
            }
            catch(Exception e) {
                // A failed load returns null and is not cached, so the next call tries again.
                return null;
            }
            fontCache.put("fonts/" + fontname, tf);
        }
        return tf;
    }
}
