package com.tallenex.tarikkhooneh.utils.components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.utils.Utils;

/**
 * TabLayout whose tab titles use the regular IRAN Sans font.
 */
public class CustomTabLayout extends TabLayout {

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        // The first child holds one view a tab; the title is a TextView inside it.
        ViewGroup tabView = (ViewGroup) ((ViewGroup) getChildAt(0)).getChildAt(tab.getPosition());
        for (int i = 0; i < tabView.getChildCount(); i++) {
            View child = tabView.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(Utils.getTypefaceNormal(getContext()));
            }
        }
    }
}
