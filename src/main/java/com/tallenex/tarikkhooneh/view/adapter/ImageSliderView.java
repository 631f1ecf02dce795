/*
 * Pager adapter that inflates one page per URL, loads the URL into the page's ImageView with
 * Picasso, fitted and centred inside, and shows the page's progress bar until that load ends.
 * instantiateItem adds the page view to the container and returns that same view as the page key.
 * isViewFromObject compares against it by identity, and destroyItem removes it.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;

import java.util.ArrayList;

/**
 * Full-screen pager with one page per image URL.
 */
public class ImageSliderView extends PagerAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<String> imageUrls;

    public ImageSliderView(Context appContext, ArrayList<String> imageUrls) {
        this.mContext = appContext;
        // The caller's list is kept by reference, and getCount reads its size on every call; if
        // the list changes, the pager must be told through notifyDataSetChanged.
        this.imageUrls = imageUrls;
        mLayoutInflater = LayoutInflater.from(appContext);
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the page is added to the container explicitly below.
        View itemView = mLayoutInflater.inflate(R.layout.image_slider_page, container, false);
        ImageView image = (ImageView) itemView.findViewById(R.id.image);
        final ProgressBar progressBar = itemView.findViewById(R.id.progres);
        // Final so the callback can log the URL it finished loading.
        final String url = imageUrls.get(position);

        // The spinner is hidden once loading ends, on success or error.
        Picasso.with(mContext).load(url).fit().centerInside().into(image, new Callback() {
            @Override
            public void onSuccess() {
                Log.d("picasso", "onSuccess: " + url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });
        // ViewPager shows only pages that instantiateItem has added to the container.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned, so the cast holds.
        container.removeView((View) object);
    }
}
