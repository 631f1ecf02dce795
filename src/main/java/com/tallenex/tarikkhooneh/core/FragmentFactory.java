/*
 * Builds each screen fragment and hands the caller's Bundle to it as its arguments. Callers get
 * one shared factory through getInstance, which creates it on first use, then call the getter for
 * the screen they want. Every getter makes a fresh fragment and never caches it, so two calls give
 * two separate fragments. The factory holds no state beyond its own instance.
 */
package com.tallenex.tarikkhooneh.core;

import android.os.Bundle;

import com.tallenex.tarikkhooneh.view.AboutUsFragment;
import com.tallenex.tarikkhooneh.view.AddAddressFragment;
import com.tallenex.tarikkhooneh.view.ContactUsFragment;
import com.tallenex.tarikkhooneh.view.EditProfileFragment;
import com.tallenex.tarikkhooneh.view.FaqFragment;
import com.tallenex.tarikkhooneh.view.HomeFragment;
import com.tallenex.tarikkhooneh.view.MultiPackageItemsListFragment;
import com.tallenex.tarikkhooneh.view.MypackageDetailFragment;
import com.tallenex.tarikkhooneh.view.OrderDetailFragment;
import com.tallenex.tarikkhooneh.view.OrderFragment;
import com.tallenex.tarikkhooneh.view.PackageDetailFragment;
import com.tallenex.tarikkhooneh.view.PackageMultiItemsFragment;
import com.tallenex.tarikkhooneh.view.ProductDetailFragment;
import com.tallenex.tarikkhooneh.view.ProductsOfferFragment;
import com.tallenex.tarikkhooneh.view.ProfileFragment;
import com.tallenex.tarikkhooneh.view.RulesFragment;
import com.tallenex.tarikkhooneh.view.SelectedSinglePackageFragment;

public class FragmentFactory {

    /**
     * Null until the first getInstance call, and the same object after that.
     */
    private static FragmentFactory INSTANCE = null;

    /**
     * Private, so getInstance is the only way to obtain a factory.
     */
    private FragmentFactory() {
    }

    public static FragmentFactory getInstance() {

        // The first call creates the instance; later calls skip this branch and reuse it.
        if (INSTANCE == null) {
            INSTANCE = new FragmentFactory();
        }

        return INSTANCE;
    }

    /**
     * Each getter has this shape: build with the no-argument constructor, attach the bundle, then
     * return.
     */
    public HomeFragment getHomeFragment(Bundle bundle) {
        HomeFragment fragment = new HomeFragment();
        // Passing data through setArguments instead of a constructor lets Android restore the
        // bundle when it recreates the fragment through its empty constructor.
        fragment.setArguments(bundle);
        return fragment;
    }

    public ProductsOfferFragment getProductsOfferFragment(Bundle bundle) {
        ProductsOfferFragment fragment = new ProductsOfferFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public OrderFragment getOrderFragment(Bundle bundle) {
        OrderFragment fragment = new OrderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    public ProfileFragment getProfileFragment(Bundle bundle) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public AddAddressFragment getAddAddressFragment(Bundle bundle) {
        AddAddressFragment fragment = new AddAddressFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public EditProfileFragment getEditProfileFragment(Bundle bundle) {
        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public AboutUsFragment getAboutUsFragment(Bundle bundle) {
        AboutUsFragment fragment = new AboutUsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public RulesFragment getRulesFragment(Bundle bundle) {
        RulesFragment fragment = new RulesFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ContactUsFragment getContactUsFragment(Bundle bundle) {
        ContactUsFragment fragment = new ContactUsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    public FaqFragment getFaqFragment(Bundle bundle) {
        FaqFragment fragment = new FaqFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Any data the detail screen needs must already be in the bundle, because the factory adds
     * nothing of its own.
     */
    public OrderDetailFragment getOrderDetailFragment(Bundle bundle) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public ProductDetailFragment getProductDetailFragment(Bundle bundle) {
        ProductDetailFragment fragment = new ProductDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public PackageDetailFragment getPackageDetailFragment(Bundle bundle) {
        PackageDetailFragment fragment = new PackageDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * Not the same as getPackageDetailFragment above. This returns MypackageDetailFragment, so
     * mixing up these two similarly named getters opens a different screen.
     */
    public MypackageDetailFragment getMypackageDetailFragment(Bundle bundle) {
        MypackageDetailFragment fragment = new MypackageDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public PackageMultiItemsFragment getPackageMultiItemsFragment(Bundle bundle) {
        PackageMultiItemsFragment fragment = new PackageMultiItemsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public SelectedSinglePackageFragment getSelectedSinglePackageFragment(Bundle bundle) {
        SelectedSinglePackageFragment fragment = new SelectedSinglePackageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    /**
     * A new screen added here should keep the create-then-setArguments shape so its inputs survive
     * recreation.
     */
    public MultiPackageItemsListFragment getMultiPackageItemsListFragment(Bundle bundle) {
        MultiPackageItemsListFragment fragment = new MultiPackageItemsListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

}
