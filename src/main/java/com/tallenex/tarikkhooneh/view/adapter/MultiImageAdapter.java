/*
 * Shows promotional slider images in one of two row layouts and turns a tap into navigation, a
 * link or a support dialog, chosen by the slider's type code. The from string picks both the
 * layout ("multi" or "offer") and the category reported with each analytics event through
 * AnalyticEventCallBack. Navigation goes through HomeActivity.navigate, so the adapter's context
 * must be a HomeActivity for the navigating types. Several branches also record an Adjust event or
 * reset Config.CATEGORY_CLICK before navigating.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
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

import java.util.ArrayList;
import java.util.List;

public class MultiImageAdapter extends RecyclerView.Adapter<MultiImageAdapter.ViewHolder> {

    /**
     * Contact targets used by the support dialog that type 5 opens; the phone and Telegram values
     * come from Config.
     */
    String phone_number = Config.SUPPORT_PHONE;
    String email_address = "support@shop.example";
    String telegram_address = Config.TELEGRAM_ID;

    /**
     * Filled by copying the constructor's list; nothing in the adapter adds to it or removes from
     * it later.
     */
    private List<Slider> images = new ArrayList<>();
    private Context context;
    private String from;
    private AnalyticEventCallBack callBack;

    public MultiImageAdapter(List<Slider> images, Context context, String from, AnalyticEventCallBack callBack) {
        this.images.addAll(images);
        this.context = context;
        this.from = from;
        this.callBack = callBack;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // "multi" inflates multi_pic_row and "offer" inflates offer_row, both matched ignoring
        // case; each layout is expected to hold img_icon and progres.
        View view = null;
        if ("multi".equalsIgnoreCase(from)) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multi_pic_row, parent, false);

        } else if ("offer".equalsIgnoreCase(from)) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.offer_row, parent, false);

        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final Slider slider = images.get(position);
        // The progress bar is hidden when Picasso finishes, whether it succeeds or fails; with an
        // empty URL no load starts and the bar stays as the layout set it.
        if (!TextUtils.isEmpty(slider.getUrl())) {
            Picasso.with(context).load(slider.getUrl()).fit().into(holder.getImg_product(), new Callback() {
                @Override
                public void onSuccess() {
                    if (context != null) {
                        Log.d("picasso", "onSuccess: " + slider.getUrl());
                        holder.getProgres().setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    if (context != null) {
                        holder.getProgres().setVisibility(View.GONE);

                    }

                }
            });


        }

        // The listener is rebuilt on every bind so a tap acts on the slider now shown; type codes
        // not handled below do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shared by the detail branches; the other branches build their own bundle or pass
                // null.
                Bundle bundle = new Bundle();

                // Types 2 and 7 both open package detail with the code as packageId, so code 15
                // gives packageId "15".
                if (slider.getType() == 2 || slider.getType() == 7) {
                    sendevent(slider.getCode());

                    Adjust.trackEvent(new AdjustEvent("5dt4mf"));
                    bundle.putString("packageId", String.valueOf(slider.getCode()));

                    ((HomeActivity) context).navigate(R.layout.fragment_package_detail, bundle, "");

                } else if (slider.getType() == 3) {
                    // Type 3 reports the code and then opens product detail with it as productId.
                    sendevent(slider.getCode());

                    Adjust.trackEvent(new AdjustEvent("iejzqf"));
                    bundle.putString("productId", String.valueOf(slider.getCode()));

                    ((HomeActivity) context).navigate(R.layout.fragment_product_detail, bundle, "");


                } else if (slider.getType() == 1) {
                    // Type 1 treats the description as a URI for ACTION_VIEW. A bad URI or a
                    // missing app is ignored, and an empty description does nothing, not even the
                    // event.
                    if (!TextUtils.isEmpty(slider.getDescription())) {
                        sendevent(slider.getDescription());

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(slider.getDescription()));
                            context.startActivity(intent);
                        } catch (Exception ignore) {

                        }
                    }
                } else if (slider.getType() == 4) {
                    // Type 4 matches the description, ignoring case, against "about-us" and "faq";
                    // any other value does nothing.
                    if ("about-us".equalsIgnoreCase(slider.getDescription())) {
                        sendevent("about-us");

                        ((HomeActivity) context).navigate(R.layout.fragment_about_us, null, "");

                    } else if ("faq".equalsIgnoreCase(slider.getDescription())) {
                        ((HomeActivity) context).navigate(R.layout.fragment_faq, null, "");
                        // Here the event is sent after navigation, the reverse of the about-us
                        // branch.
                        sendevent("faq");

                    }
                } else if (slider.getType() == 5) {
                    sendevent("tell-email-telegram");
                    Adjust.trackEvent(new AdjustEvent("mrgby2"));
                    // Type 5 builds a cancelable, untitled dialog from support_dialog with four
                    // tap targets: faq, phone, email and Telegram.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.support_dialog);
                    dialog.setCancelable(true);
                    final ImageView phone = (ImageView) dialog.findViewById(R.id.tel);
                    final ImageView email = (ImageView) dialog.findViewById(R.id.email);
                    final ImageView telegram = dialog.findViewById(R.id.telegram);

                    final TextView faq = (TextView) dialog.findViewById(R.id.faq);
                    String description = slider.getDescription();
                    faq.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ((HomeActivity) context).navigate(R.layout.fragment_faq, null, "");

                            dialog.dismiss();
                        }
                    });

                    phone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_DIAL only pre-fills the dialer, so no call permission is
                            // involved. As with email, no dialer leaves the dialog open.
                            try {
                                // The number is prefixed with "tel:" so the dialer opens with it
                                // filled in; the dialog closes only if a dialer was found.
                                final Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone_number));
                                context.startActivity(callIntent);
                                dialog.dismiss();
                            } catch (ActivityNotFoundException ignore) {

                            }

                        }
                    });
                    email.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            try {
                                // A "mailto:" URI opens a mail app addressed to the support
                                // address; the dialog closes only if such an app was found.
                                Intent intent = new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("mailto:" + email_address));
                                context.startActivity(intent);
                                dialog.dismiss();

                            } catch (ActivityNotFoundException ignore) {

                            }
                        }
                    });
                    telegram.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Unlike phone and email, this closes the dialog even when no app can
                            // open the Telegram address, and it prints the failure.
                            Adjust.trackEvent(new AdjustEvent("ajb7wa"));
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(telegram_address));
                            try {
                                context.startActivity(intent);
                            } catch (Exception ignore) {
                                ignore.printStackTrace();
                            }

                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                } else if (slider.getType() == 8) {
                    // Types 8, 9 and 6 all open fragment_products_offers. The default-tab key is
                    // param-tab-products for type 8 and param-tab-discount for types 9 and 6.
                    Config.CATEGORY_CLICK = 0;
                    sendevent("product-list");
                    Bundle offersBundle = new Bundle();
                    offersBundle.putString("param-products-ans-offers-default", "param-tab-products");
                    ((HomeActivity) context).navigate(R.layout.fragment_products_offers, offersBundle, "");

                } else if (slider.getType() == 9) {
                    Config.CATEGORY_CLICK = 0;
                    sendevent("categories-list");

                    Bundle offersBundle = new Bundle();
                    offersBundle.putString("param-products-ans-offers-default", "param-tab-discount");
                    ((HomeActivity) context).navigate(R.layout.fragment_products_offers, offersBundle, "");

                } else if (slider.getType() == 6) {
                    Config.CATEGORY_CLICK = 0;

                    Bundle offersBundle = new Bundle();
                    offersBundle.putString("param-products-ans-offers-default", "param-tab-discount");
                    // Only type 6 passes a category id, which also goes into the event text, so
                    // catId "4" gives "category-list 4".
                    offersBundle.putString("catId", slider.getCatId());
                    sendevent("category-list " + slider.getCatId());
                    ((HomeActivity) context).navigate(R.layout.fragment_products_offers, offersBundle, "");


                }


            }
        });

    }

    /**
     * Any from value other than "multi", ignoring case, reports under "offer", so the event
     * category follows the same choice as the layout in onCreateViewHolder.
     */
    private void sendevent(String code) {
        if ("multi".equalsIgnoreCase(from)) {
            callBack.sendEvent("box", code);
        } else {
            callBack.sendEvent("offer", code);
        }


    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Looks up the image and progress views once per inflated row; the Picasso callbacks reach
     * them through the getters.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView img_product;
        ProgressBar progres;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            img_product = itemView.findViewById(R.id.img_icon);
            progres = itemView.findViewById(R.id.progres);
        }

        public ProgressBar getProgres() {
            return progres;
        }

        public void setProgres(ProgressBar progres) {
            this.progres = progres;
        }

        public ImageView getImg_product() {
            return img_product;
        }

        public void setImg_product(ImageView img_product) {
            this.img_product = img_product;
        }
    }
}
