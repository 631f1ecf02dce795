/*
 * Shows the products of one multi-item package and lets the user go on to pick images for the
 * slots that are still empty. The package is chosen by a position into the shared
 * Config.multiPackageList. onCreateView binds the views and the toolbar's add button, and onResume
 * reads the arguments and builds the list through initView. The add handler counts filled and
 * empty slots, then hands the same package list to the order screen through HomeActivity.navigate.
 * The package list, its position and the scroll position all live in Config, so this fragment and
 * the screens it opens work on shared state.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.view.adapter.SelectedPackageAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class MultiPackageItemsListFragment extends Fragment {

    private View view;
    /**
     * mToolbarName and add are found in the host activity's toolbar, not in this fragment's
     * layout, so they outlive this view. txt_qty is in the layout and is also passed to the
     * adapter.
     */
    TextView mToolbarName,txt_qty;
    IconTextView add;
    private RecyclerView rv_items;
    private SelectedPackageAdapter mAdapter;
    private static final String TAG = MultiPackageItemsListFragment.class.getSimpleName();

    private ArrayList<SelectProduct> selectProducts = new ArrayList<>();
    /**
     * Index of this package in Config.multiPackageList, read by initView and the add handler; it
     * stays 0 until onResume sets it from the arguments.
     */
    int pos;
    String title;
    public MultiPackageItemsListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A failure in releaseResourse is only printed, so the view teardown still goes on.
        try {
            if (view != null){
                ViewUtils.releaseResourse(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Reflection on the support Fragment class sets its private child fragment manager to
            // null after detach. If the field is not there or cannot be set, the error is only
            // printed and detach still completes.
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
    public void onResume() {
        super.onResume();
        // The arguments are read on every resume, so each return to this screen builds a new
        // adapter from the current contents of the shared package list.
        if (getArguments() != null) {
            if (getArguments().getString("ProductListName") != null) {
                mToolbarName.setText(getArguments().getString("ProductListName"));
            }
            if (getArguments().getString("multiPackageName") != null) {
                title=getArguments().getString("multiPackageName");
            }
            if (getArguments().getInt("ProductListPosition") != -1) {
                try {
                    this.pos=getArguments().getInt("ProductListPosition");
                    if (Config.multiPackageList != null && Config.multiPackageList.size()>=pos) {
                        selectProducts = Config.multiPackageList.get(pos);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With an empty or missing package the RecyclerView gets no adapter, and the counter
            // keeps its layout text.
            if (selectProducts != null && selectProducts.size() > 0) {
                initView(selectProducts);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_multi_package_list, container, false);
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mToolbarName = (TextView) toolbar.findViewById(R.id.toolbar_title);
        add=(IconTextView)toolbar.findViewById(R.id.add);
        rv_items=(RecyclerView)view.findViewById(R.id.rv_items);
        txt_qty= (TextView) view.findViewById(R.id.qty);

        // Here the floating button only gets a white add icon sized for the action bar.
        FloatingActionButton fab=(FloatingActionButton)view.findViewById(R.id.fab_add);
        fab.setImageDrawable(new IconDrawable(getContext(), MaterialIcons.md_add).colorRes(R.color.white).actionBarSize());
        // The listener is set on the activity's toolbar button, so it replaces any listener
        // another screen left there, and it uses this fragment's pos and title.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int qty=0;
                int urlqty=0;
                try {
                    // qty counts every order slot of every product in the package, and urlqty
                    // counts those that already have an image path. For two products with three
                    // and two slots, four of them filled, qty is 5 and urlqty is 4, so the order
                    // screen is told that one image remains. An exception stops the count where it
                    // is.
                    for (int i = 0; i < Config.multiPackageList.get(pos).size(); i++) {
                        for (int j = 0; j < Config.multiPackageList.get(pos).get(i).getSelectProductOrderList().size(); j++) {
                            ++qty;
                            if (!TextUtils.isEmpty(Config.multiPackageList.get(pos).get(i).getSelectProductOrderList().get(j).getUrlPath())) {
                                ++urlqty;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Equal counts mean no slot is free. This also holds for a package with no slots
                // at all, where both counts are 0.
                if (qty == urlqty) {
                    Utils.showSnackBar(v, getContext(), getString(R.string.cannot_select_more));
                    return;
                } else {
                    // All numbers are passed as strings, and the whole package list goes along so
                    // the order screen can fill its slots.
                    Bundle bundle = new Bundle();
                    bundle.putString("param-select-image-default", "param-tab-image");
                    bundle.putString("package", "multiPackage");
                    bundle.putString("qty", (qty-urlqty)+"");
                    bundle.putString("multiPackageListPosition", pos+"");
                    bundle.putParcelableArrayList("multiPackageList", Config.multiPackageList.get(pos));
                    bundle.putString("multiPackageName", title);
                    bundle.putString("packageNumber", getArguments().getString("packageNumber"));
                    ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
                }
            }
        });

        return view;
    }


    private void initView(ArrayList<SelectProduct> selectProducts) {

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rv_items.setLayoutManager(mLayoutManager);
        rv_items.setItemAnimator(new DefaultItemAnimator());

        mAdapter = new SelectedPackageAdapter(selectProducts, getContext(), (AppCompatActivity) getActivity(),"multi",pos,txt_qty);
        rv_items.setAdapter(mAdapter);

        // Config.viewPosition restores the scroll position kept in shared state.
        rv_items.getLayoutManager().scrollToPosition(Config.viewPosition);
        int qty=0;
        // The counter's numerator counts filled order slots across the package, while its
        // denominator is the number of products. Three products with one slot each, two of them
        // filled, show 2/3.
        for(int i=0;i<Config.multiPackageList.get(pos).size();i++){
            for(int j=0;j<Config.multiPackageList.get(pos).get(i).getSelectProductOrderList().size();j++){
                if(!TextUtils.isEmpty(Config.multiPackageList.get(pos).get(i).getSelectProductOrderList().get(j).getUrlPath())){
                    ++qty;
                }
            }
        }
        txt_qty.setText(qty+"/"+selectProducts.size());
    }
}
