/*
 * Hosts a four-page tabbed pager for the user's orders, addresses, packages and account.
 * onCreateView picks the start page from the arguments, attaches SectionsPagerAdapter and the
 * tabs, and selects that page in a task posted 10 ms later. tab_id records the page the user is
 * on. Pages are created lazily and kept in fields. onDestroyView detaches and nulls the pager,
 * which the posted task and getFragmentTag depend on.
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

public class ProfileFragment extends Fragment {

    /**
     * Page instances built on first request by getItem and reused for later requests at the same
     * position.
     */
    private OrdersFragment ordersFragment;
    private AddressesFragment addressesFragment;
    private MyPackagesFragment myPackagesFragment;
    private AccountFragment accountFragment;
    private View rootView;
    /**
     * Start page from the arguments, later overwritten with each page the user selects; the
     * delayed task reads it when it runs.
     */
    private int tab_id = 0;

    public SectionsPagerAdapter getSectionsPagerAdapter() {
        return sectionsPagerAdapter;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private SectionsPagerAdapter sectionsPagerAdapter;

    private ViewPager viewPager;


    private CustomTabLayout tabs;

    @Override
    public void onDestroyView() {
        if (rootView != null)
            ViewUtils.releaseResourse(rootView);
        // Dereferences viewPager unguarded, so onCreateView must have run; the field is nulled
        // afterwards, which makes the delayed selection skip itself.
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

        try {
            // Reflective reset of the private child fragment manager; missing-field and access
            // errors are only printed.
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
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        tabs = (CustomTabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Scrollable mode lets four tab titles exceed the screen width instead of being squeezed.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tab_id = getCurrentTabFromBundle(getArguments());
        tabs.setSelectedTabIndicatorColor(getResources().getColor(R.color.blue));
        tabs.setSelectedTabIndicatorHeight(8);
        tabs.setSmoothScrollingEnabled(true);

        sectionsPagerAdapter= new SectionsPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
        // With 4 pages, a limit of 4 covers every other page from any position, so no page is
        // destroyed while the pager lives.
        viewPager.setOffscreenPageLimit(4);
        // Selecting the page is deferred by 10 ms. The task checks isAdded and a non-null
        // viewPager, because the view may be destroyed before it runs.
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isAdded() && viewPager != null ) {
                    viewPager.setCurrentItem(tab_id);
                }
            }
        }, 10);
        // Records each selected page in tab_id; the other two callbacks are left empty.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                tab_id = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs after the adapter is set, so four tabs are created from getPageTitle; the start
        // page is applied later by the posted task.
        tabs.setupWithViewPager(viewPager);

        return rootView;

    }


    public static int getCurrentTabFromBundle(Bundle bundle) {
        if (bundle != null) {
            // The "" default keeps equals from failing on a missing key. An unknown value falls
            // through, so both it and a null bundle give 3, the account page;
            // "param-tab-my-packages" gives 2.
            String data = bundle.getString("param-profile-default", "");
            if (data.equals("param-tab-my-orders")) {
                return 0;
            } else if (data.equals("param-tab-my-addresses")) {
                return 1;
            }
            else if (data.equals("param-tab-my-packages")) {
                return 2;
            }
            else if (data.equals("param-tab-my-account")) {
                return 3;
            }


        }
        return 3;
    }

    /**
     * A {@link FragmentStatePagerAdapter}
     * that returns the orders, addresses, packages and account tabs.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A failure while removing a page is printed and swallowed instead of crashing the
            // pager.
            try {
                super.destroyItem(container, position, object);
            } catch (IllegalStateException e) {
                // sometimes can get here an IllegalStateException
                e.printStackTrace();
            }
        }

        @Override
        public Parcelable saveState() {
            // No page state is returned for saving, so none is restored after recreation.
            return null;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0 to 3 map to orders, addresses, packages and account; each instance is
            // created once and then reused.
            switch (position) {
                case 0:
                    if (ordersFragment == null)
                        ordersFragment = new OrdersFragment();
                    return ordersFragment;
                case 1:
                    if (addressesFragment == null)
                        addressesFragment = new AddressesFragment();
                    return addressesFragment;
                case 2:
                    if (myPackagesFragment == null)
                        myPackagesFragment = new MyPackagesFragment();
                    return myPackagesFragment;
                case 3:
                    if (accountFragment == null)
                        accountFragment = new AccountFragment();
                    return accountFragment;

                default:
                    return null;
            }

        }


        @Override
        public int getCount() {
            // Must match the four cases in getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.my_orders);
                case 1:
                    return getString(R.string.my_addresses);
                case 2:
                    return getString(R.string.my_package);
                case 3:
                    return getString(R.string.profile);
                default:
                    return null;
            }
        }
    }

    public String getFragmentTag(int fragmentPosition) {
        // Tag of the form "android:switcher:<pager id>:<position>"; it throws NullPointerException
        // once onDestroyView has nulled viewPager.
        return "android:switcher:" + viewPager.getId() + ":" + fragmentPosition;
    }

}
