/*
 * Builds one ViewPager page per Slider and turns a tap on a page into analytics plus an action
 * chosen by the slide's type code. instantiateItem inflates a card and starts a Picasso image load
 * while a progress bar is shown. It then attaches the card to the container and returns the card
 * itself as the page key, which isViewFromObject compares by reference and destroyItem removes.
 * Tap actions open detail or list screens through HomeActivity.navigate, launch the description as
 * a link, or show a support dialog. The slide list is kept by reference, so getCount reads its
 * current size on every call.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.AnalyticEventCallBack;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.Slider;
import com.tallenex.tarikkhooneh.view.HomeActivity;

import java.util.List;

public class SliderAdapter extends PagerAdapter {
    private static final String TAG = "SliderAdapter";
    Context mContext;
    LayoutInflater mLayoutInflater;
    List<Slider> slides;
    /**
     * The phone, email and telegram targets are read only by the buttons of the type 5 support
     * dialog.
     */
    String phone_number = Config.SUPPORT_PHONE;
    String email_address = "support@shop.example";
    String telegram_address = Config.TELEGRAM_ID;
    /**
     * Gets a generic "slider" event on every tap, plus a type-specific event for some types; it is
     * used without a null check.
     */
    AnalyticEventCallBack callBack;
    public SliderAdapter(Context context, List<Slider> slideList, AnalyticEventCallBack callback) {
        this.mContext = context;
        this.slides = slideList;
        this.callBack = callback;
        // The inflater is fetched once here and reused for every page.
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return slides.size();
    }

    public boolean isViewFromObject(View view, Object object) {
        // The page key returned by instantiateItem is the inflated view itself, so reference
        // equality is enough to match a view to its page.
        return view == (CardView) object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Keeps the default PagerAdapter answer of POSITION_UNCHANGED, so notifyDataSetChanged
        // does not rebuild pages that already exist.
        return super.getItemPosition(object);
    }

    public Object instantiateItem(ViewGroup container, final int position) {
        // The view is inflated with attachToRoot false because container.addView below attaches
        // it; attaching it here as well would add it twice.
        final View itemView = mLayoutInflater.inflate(R.layout.slider_item_home, container, false);
        final Slider slider = slides.get(position);
        ImageView slidePic = (ImageView) itemView.findViewById(R.id.image);
        final ProgressBar progressBar = itemView.findViewById(R.id.progres);

        // Both Picasso callbacks hide the progress bar, so a failed load does not leave the
        // spinner running.
        Picasso.with(mContext).load(slider.getUrl()).fit().centerInside().into(slidePic, new Callback() {
            @Override
            public void onSuccess() {
                if (mContext != null) {
                    Log.d("picasso", "onSuccess: " + slider.getUrl());
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                if (mContext != null)
                    progressBar.setVisibility(View.GONE);
            }
        });
        // The page has to be in the container before it is returned, because ViewPager expects
        // instantiateItem to have added it.
        container.addView(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This event is sent for every type, including codes the switch does not handle
                // (for example 0 or 10), which get only analytics and no action.
                callBack.sendEvent("slider", slider.getCode());
                Adjust.trackEvent(new AdjustEvent("x9bmmc"));
                Bundle bundle = new Bundle();
                // Types 2 and 7 share the package-detail path. Any HomeActivity.navigate call
                // needs mContext to be a HomeActivity; otherwise the cast throws
                // ClassCastException.
                switch (slider.getType()) {
                    case 2:
                    case 7:
                        Adjust.trackEvent(new AdjustEvent("5dt4mf"));
                        callBack.sendEvent("slider packageDetail", slider.getCode());
                        // The numeric code is passed as text, so code 42 becomes the argument
                        // "42".
                        bundle.putString("packageId", String.valueOf(slider.getCode()));
                        ((HomeActivity) mContext).navigate(R.layout.fragment_package_detail, bundle, "");
                        break;
                    case 3:
                        callBack.sendEvent("slider productDetail", slider.getCode());
                        Adjust.trackEvent(new AdjustEvent("iejzqf"));
                        bundle.putString("productId", String.valueOf(slider.getCode()));
                        ((HomeActivity) mContext).navigate(R.layout.fragment_product_detail, bundle, "");
                        break;
                    case 1:
                        // For type 1 the description is treated as a URI. An empty or null
                        // description does nothing, and any failure to start the activity, such as
                        // no app handling the URI, is swallowed.
                        if (!TextUtils.isEmpty(slider.getDescription()))
                            try {
                                callBack.sendEvent("slider link", slider.getDescription());
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(slider.getDescription()));
                                mContext.startActivity(i);
                            } catch (Exception e) {

                            }
                        break;
                    case 4:
                        // The match ignores case, so "FAQ" and "faq" both open the FAQ screen; any
                        // other description does nothing.
                        if ("about-us".equalsIgnoreCase(slider.getDescription()))
                            ((HomeActivity) mContext).navigate(R.layout.fragment_about_us, null, "");
                        else if ("faq".equalsIgnoreCase(slider.getDescription()))
                            ((HomeActivity) mContext).navigate(R.layout.fragment_faq, null, "");
                        break;
                    case 5:
                        Adjust.trackEvent(new AdjustEvent("mrgby2"));
                        // A new, cancelable, untitled support dialog is built on each type 5 tap,
                        // and its buttons close over it.
                        final Dialog dialog = new Dialog(mContext);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.support_dialog);
                        dialog.setCancelable(true);

                        ImageView tel = dialog.findViewById(R.id.tel);
                        ImageView email = dialog.findViewById(R.id.email);
                        ImageView telegram = dialog.findViewById(R.id.telegram);
                        TextView faq = dialog.findViewById(R.id.faq);
                        slider.getDescription();

                        faq.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((HomeActivity) mContext).navigate(R.layout.fragment_faq, null, "");
                                // The dialog is dismissed after navigating, so it does not stay
                                // over the new screen.
                                dialog.dismiss();
                            }
                        });

                        tel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // As with email, no dialer leaves the dialog open.
                                try {
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
                                    mContext.startActivity(intent);
                                    // Dismissal comes after startActivity inside the try, so it
                                    // runs only when the dialer launched.
                                    dialog.dismiss();
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        });
                        email.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + email_address));
                                    mContext.startActivity(intent);
                                    // Placed like the tel handler, the dismissal is skipped when
                                    // no mail app exists.
                                    dialog.dismiss();
                                } catch (ActivityNotFoundException e) {
                                }
                            }
                        });
                        telegram.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Adjust.trackEvent(new AdjustEvent("ajb7wa"));
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(telegram_address));
                                try {
                                    mContext.startActivity(i);
                                } catch (ActivityNotFoundException e) {
                                }
                                // Unlike tel and email, this dismisses the dialog even when no app
                                // can open the telegram address.
                                dialog.dismiss();
                            }
                        });
                        dialog.show();

                        break;
                    case 8:
                        // The shared static Config.CATEGORY_CLICK is reset to 0 before every
                        // products-offers navigation (types 8, 9 and 6).
                        Config.CATEGORY_CLICK = 0;
                        callBack.sendEvent("slider ", "product-list");
                        Bundle productsBundle = new Bundle();
                        // This key picks the initial tab: type 8 opens the products tab, while
                        // types 9 and 6 open the discount tab, and type 6 also passes catId.
                        productsBundle.putString("param-products-ans-offers-default", "param-tab-products");
                        ((HomeActivity) mContext).navigate(R.layout.fragment_products_offers, productsBundle, "");
                        break;
                    case 9:
                        Config.CATEGORY_CLICK = 0;
                        callBack.sendEvent("slider ", "categories-list");
                        Bundle discountsBundle = new Bundle();
                        discountsBundle.putString("param-products-ans-offers-default", "param-tab-discount");
                        ((HomeActivity) mContext).navigate(R.layout.fragment_products_offers, discountsBundle, "");
                        break;
                    case 6:
                        Config.CATEGORY_CLICK = 0;
                        callBack.sendEvent("slider ", "category-list " + slider.getCatId());
                        Bundle categoryBundle = new Bundle();
                        categoryBundle.putString("param-products-ans-offers-default", "param-tab-discount");
                        categoryBundle.putString("catId", slider.getCatId());
                        ((HomeActivity) mContext).navigate(R.layout.fragment_products_offers, categoryBundle, "");
                        break;
                }
            }
        });
        // Returning the view makes it the page key that isViewFromObject and destroyItem receive.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view instance that instantiateItem added.
        container.removeView((CardView) object);
    }

}
