/*
 * Shows a swipeable slider of the image strings passed in the "images" intent extra, through an
 * ImageSliderView adapter on a ViewPager with InkPageIndicator dots. The list is reversed before
 * display and the pager opens on its last page. The toolbar's Up arrow closes the screen, and the
 * base context is wrapped by RtlContextWraper.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.pixelcan.inkpageindicator.InkPageIndicator;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.view.adapter.ImageSliderView;

import java.util.ArrayList;
import java.util.Collections;

public class SampleImagesActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped before anything else runs, so the layout and resources that
        // follow use the wrapped context.
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample_slide_show_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView textView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // A right-pointing white arrow at action-bar size serves as the Up icon.
        actionBar.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right)
                .colorRes(R.color.white).actionBarSize());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            toolbar.setElevation(8);
        }


        // With no intent, or a null or empty list, the pager gets no adapter and the screen shows
        // only the toolbar.
        if (getIntent() != null) {
            ArrayList<String> images = getIntent().getStringArrayListExtra("images");
            if (images != null && images.size() > 0) {
               // Reverses the order in place before the adapter receives the list.
               Collections.reverse(images);
                ViewPager viewPager = (ViewPager) findViewById(R.id.slider_pager);
                InkPageIndicator indicator = (InkPageIndicator) findViewById(R.id.indicator);

                ImageSliderView adapterImages = new ImageSliderView(getApplicationContext(), images);
                if (viewPager != null) {

                    viewPager.setAdapter(adapterImages);
                    // images.size() is one past the last index, and ViewPager clamps it to the
                    // last page; for 3 images, 3 becomes page 2, which after the reversal holds
                    // the first image of the list as it was passed in.
                    viewPager.setCurrentItem(images.size());
                    if (indicator != null) {
                        indicator.setViewPager(viewPager);
                    }
                }


            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow ends this activity instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();

            return true;
        }



        return super.onOptionsItemSelected(item);
    }
}
