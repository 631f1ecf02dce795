/*
 * Hosts a two-page tabbed pager: products (a ProductsFragment) and discounts (a
 * CategoryContainerFragment given a category id). onCreateView reads the start page and catId from
 * the arguments, attaches SectionsPagerAdapter and the tabs, and records the selected page in
 * tab_id. The adapter creates each page on first request and stores it in a field, so the getters
 * return the instances the pager shows. onDestroyView detaches and nulls the pager, so
 * getViewPager and getFragmentTag depend on the view still existing.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.utils.components.CustomTabLayout;

import java.lang.reflect.Field;

public class ProductsOfferFragment extends Fragment {

    private SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;
    private CustomTabLayout tabs;
    /**
     * Page instances, null until getItem first builds them and then reused on every later request
     * for the same position.
     */
    private ProductsFragment productsFragment;
    private CategoryContainerFragment discountsFragment;
    private Fragment subscriptionsFragment;
    private View rootView;
    /**
     * Index of the selected page: set from the arguments at creation and updated whenever the user
     * changes page.
     */
    private int tab_id = 0;
    /**
     * Category id handed to the discounts page; stays empty unless the arguments carry a "catId"
     * string.
     */
    private String catId = "";

    public SectionsPagerAdapter getSectionsPagerAdapter() {
        return sectionsPagerAdapter;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void onDestroyView() {
        if (rootView != null)
            ViewUtils.releaseResourse(rootView);
        // Assumes onCreateView ran, since viewPager is dereferenced without a check. Listeners and
        // adapter are removed before the field is nulled, and the adapter reference is dropped as
        // well.
        viewPager.removeAllViews();
        viewPager.removeAllViewsInLayout();
        viewPager.destroyDrawingCache();
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(null);
        sectionsPagerAdapter = null;
        viewPager = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Same reflective reset of the private child fragment manager as in ProductsFragment;
        // failures are printed and ignored.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_products_offers, container, false);
        tabs = (CustomTabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabs.setTabMode(TabLayout.MODE_FIXED);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tab_id = getCurrentTabFromBundle(getArguments());
        // A missing bundle or a null "catId" value leaves catId as the empty default.
        if (getArguments() != null && getArguments().getString("catId") != null)
            catId = getArguments().getString("catId");
        tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.blue));
        // Indicator height is given in pixels, not dp, so its on-screen thickness varies with
        // screen density.
        tabs.setSelectedTabIndicatorHeight(8);
        tabs.setSmoothScrollingEnabled(true);


        // Pages are nested fragments managed by this fragment's child manager, which is why
        // onDetach resets that manager.
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
        // A limit of 3 exceeds the two pages, so neither page is ever destroyed while the pager
        // lives.
        viewPager.setOffscreenPageLimit(3);
        // Tabs are built from getPageTitle, so the adapter must be set first; the start page is
        // selected afterwards.
        tabs.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(tab_id);

        // Only onPageSelected is overridden, to store the index in tab_id, and it does not call
        // super.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs) {
                                              @Override
                                              public void onPageSelected(int position) {
                                                  tab_id = position;
                                              }
                                          }
        );

        return rootView;

    }

    public ProductsFragment getProductsFragment() {
        return productsFragment;
    }

    public CategoryContainerFragment getDiscountsFragment() {
        return discountsFragment;
    }

    public Fragment getSubscriptionsFragment() {
        return subscriptionsFragment;
    }

    /**
     * Maps "param-products-ans-offers-default" to a page index: products 0, discount 1,
     * subscription 2, any other value or none 0. A null bundle gives 2.
     */
    public static int getCurrentTabFromBundle(Bundle bundle) {
        if (bundle != null) {
            String data = bundle.getString("param-products-ans-offers-default");
            if ("param-tab-products".equals(data)) {
                return 0;
            } else if ("param-tab-discount".equals(data)) {
                return 1;
            } else if ("param-tab-subscription".equals(data)) {
                return 2;
            }
            return 0;
        }
        return 2;
    }

    /**
     * A {@link FragmentStatePagerAdapter}
     * that returns the products and discounts tabs.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            try {
                // An IllegalStateException while removing a page is printed and swallowed, so the
                // pager keeps working.
                super.destroyItem(container, position, object);
            } catch (IllegalStateException e) {
                // sometimes can get here an IllegalStateException
                e.printStackTrace();
            }
        }

        @Override
        public Parcelable saveState() {
            // Returning null means no page state is handed to the pager for saving, so nothing is
            // restored from it later.
            return null;
        }

        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    if (productsFragment == null)
                        productsFragment = new ProductsFragment();
                    return productsFragment;
                case 1:
                    if (discountsFragment == null)
                        discountsFragment = new CategoryContainerFragment();
                    // catId is pushed on every call, including when an existing instance is
                    // reused.
                    discountsFragment.setCatId(catId);
                    return discountsFragment;
                default:
                    return null;
            }

        }


        @Override
        public int getCount() {
            // Must stay in step with the cases in getItem and getPageTitle; only positions 0 and 1
            // have a page and a title.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_products);
                case 1:
                    return getString(R.string.tab_discounts);
                default:
                    return null;
            }
        }
    }

    public String getFragmentTag(int fragmentPosition) {
        // Builds a tag from the pager id and the position, for example position 1 gives
        // "android:switcher:<pager id>:1". It throws NullPointerException after onDestroyView,
        // because viewPager is null then.
        return "android:switcher:" + viewPager.getId() + ":" + fragmentPosition;
    }

}
