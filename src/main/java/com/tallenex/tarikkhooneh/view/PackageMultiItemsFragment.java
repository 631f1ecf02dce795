/*
 * Shows the product groups of a multi-item package, held in the shared Config.multiPackageList,
 * and checks them before checkout. onResume reads the package name and number from the arguments
 * and binds the groups to a RecyclerView through MultiPackageAdapter. The adapter gets this
 * fragment as its callback, and click then opens either the order screen or the package list
 * screen through HomeActivity. The next button walks every group, product and order slot. It then
 * shows a snackbar or a warning dialog, or starts InvoiceActivity with the filled products.
 * onCreateView must run before onResume, because it finds the toolbar title and the list view.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.MultiPackageClickCallBack;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.view.adapter.MultiPackageAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class PackageMultiItemsFragment extends Fragment implements MultiPackageClickCallBack {
    private View view;
    private static final String TAG = "PackageMultiItemsFragment";
    private RecyclerView rv_items;
    /**
     * Title view inside the host activity's toolbar, not in this fragment's layout; onResume
     * writes the package name into it.
     */
    TextView mToolbarName;
    private MultiPackageAdapter multiPackageAdapter;
    /**
     * Package name from the arguments; it stays empty if none is given, and both branches of click
     * pass it on as multiPackageName.
     */
    String title = "";
    /**
     * Package number from the arguments; it is forwarded to the invoice and to both screens opened
     * by click.
     */
    private String packageNumber = "";

    boolean showMessage = false;
    private String warningNote;
    private Button next;

    public PackageMultiItemsFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        // The view is released after the superclass call; an exception from
        // ViewUtils.releaseResourse is only printed, so destruction continues.
        super.onDestroyView();
        try {
            if (view != null) {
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
            // Uses reflection to set the support Fragment's private mChildFragmentManager field to
            // null after detaching; if the field is missing or cannot be set, the exception is
            // only printed.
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
        // Runs on every resume, so the list is rebound from the shared Config.multiPackageList
        // each time; with no arguments nothing is bound and the toolbar title is left as it was.
        if (getArguments() != null) {
            if (getArguments().getString("packageName") != null) {
                title = getArguments().getString("packageName");
                mToolbarName.setText(title);
            }

            if (getArguments().getString("packageNumber") != null) {
                packageNumber = getArguments().getString("packageNumber");
            }

            // A null or empty shared list leaves the RecyclerView without an adapter.
            if (Config.multiPackageList != null && Config.multiPackageList.size() > 0) {
                initView(Config.multiPackageList);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_multi_item_package, container, false);

        // The toolbar belongs to the host activity, so that activity's layout must contain
        // R.id.toolbar with an R.id.toolbar_title inside it.
        mToolbarName = (TextView) ((Toolbar) getActivity().findViewById(R.id.toolbar)).findViewById(R.id.toolbar_title);
        rv_items = view.findViewById(R.id.rv_items);

        next = view.findViewById(R.id.next);


        if (getArguments() != null) {
            if (getArguments().getString("warning_note") != null) {
                warningNote = getArguments().getString("warning_note");
            }
        }


        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCrop and isForceFill start true and only ever flip to false, so a single
                // failing product or group is enough to block checkout.
                boolean isCrop = true;
                int count = 0;
                int notAcceptedCount = 0;
                boolean isForceFill = true;
                ArrayList<SelectProduct> data = new ArrayList<>();
                // count sums filled slots over all groups, and notAcceptedCount sums the filled
                // slots that are not accepted. data gets one entry per filled slot, so a product
                // can appear more than once.
                for (int i = 0; i < Config.multiPackageList.size(); i++) {
                    int productCount = 0;
                    boolean force = false;
                    int randomCount = 0;
                    for (int j = 0; j < Config.multiPackageList.get(i).size(); j++) {
                        productCount++;
                        boolean inForce = false;
                        // crop counts this product's filled slots and noCorp the ones whose file
                        // length differs from the recorded size; both reset for each product.
                        int crop = 0;
                        int noCorp = 0;
                        inForce = Config.multiPackageList.get(i).get(j).isForce_crop();
                        if (Config.multiPackageList.get(i).get(j).isForce_complete()) {
                            force = true;
                        }
                        for (int k = 0; k < Config.multiPackageList.get(i).get(j).getSelectProductOrderList().size(); k++) {
                            if (!TextUtils.isEmpty(Config.multiPackageList.get(i).get(j).getSelectProductOrderList().get(k).getUrlPath())) {
                                count++;
                                randomCount++;
                                data.add(Config.multiPackageList.get(i).get(j));
                                if (inForce) {
                                    crop++;
                                    // a file whose size still matches the original has not been cropped
                                    File file = new File(Config.multiPackageList.get(i).get(j).getSelectProductOrderList().get(k).getUrlPath());
                                    // File.length returns 0 for a missing file, so a missing file
                                    // counts as changed unless the recorded size is also 0.
                                    if (Config.multiPackageList.get(i).get(j).getSelectProductOrderList().get(k).getFileSize() != file.length()) {
                                        noCorp++;
                                    }
                                }

                                if (!Config.multiPackageList.get(i).get(j).getSelectProductOrderList().get(k).isAccepted()) {
                                    notAcceptedCount++;

                                }
                            }
                        }

                        // Every filled slot of a force-crop product must have changed size; for
                        // example, 3 filled slots with 2 changed gives crop 3 and noCorp 2, so
                        // isCrop turns false and the crop_all message shows.
                        if (inForce && crop != noCorp) {
                            isCrop = false;
                        }


                    }

                    // productCount counts products in group i, and randomCount counts filled order
                    // slots across them. A group with any force-complete product needs the two to
                    // match. For example, 4 products with 3 filled slots gives the complete_all
                    // message.
                    if (force && randomCount != productCount) {
                        isForceFill = false;
                    }


                }

                // Checks run in a fixed order: no image at all, then uncropped images, then
                // unaccepted slots, then incomplete groups; only the first failing check is
                // reported.
                if (count > 0) {

                    if (isCrop) {

                        if (notAcceptedCount == 0) {
                            if (isForceFill) {
                                navigateToInvoice(data);
                            } else {
                                Utils.showSnackBar(view, getContext(), getString(R.string.complete_all));
                            }
                        } else {
                            // isForceFill is reassigned in the loop, so a final copy is needed for
                            // the anonymous listener to capture it.
                            final boolean finalRandomFill = isForceFill;

                            final Dialog dialog = new Dialog(getContext());
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            // The dialog cannot be cancelled, so it closes only through one of its
                            // two buttons.
                            dialog.setCancelable(false);
                            dialog.setContentView(R.layout.warning_dialog);

                            TextView txt = (TextView) dialog.findViewById(R.id.tv_warning);
                            // The warning text is formatted with the number of filled slots not
                            // yet accepted, for example 2 when two slots are unaccepted.
                            txt.setText(String.format(getString(R.string.warning), notAcceptedCount));

                            TextView ok = (TextView) dialog.findViewById(R.id.tv_ok);
                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (finalRandomFill) {
                                        navigateToInvoice(data);
                                        dialog.dismiss();
                                    } else {
                                        // The dialog stays open in this case, so the user can only
                                        // leave it through the other button.
                                        Utils.showSnackBar(v, getContext(), getString(R.string.complete_all));
                                    }
                                }
                            });

                            TextView notOk = (TextView) dialog.findViewById(R.id.tv_notOk);
                            notOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();


                        }
                    } else {
                        Utils.showSnackBar(view, getContext(), getString(R.string.crop_all));
                    }

                } else {
                    Utils.showSnackBar(view, getContext(), getString(R.string.select_pic));
                }


            }
        });


        return view;
    }

    private void navigateToInvoice(ArrayList<SelectProduct> selectedProductsList) {
        Intent intent = new Intent(getContext(), InvoiceActivity.class);
        // If an InvoiceActivity is already in the task, the activities above it are closed before
        // this intent reaches it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putParcelableArrayListExtra("selected-products", selectedProductsList);
        intent.putExtra("packageNumber", packageNumber);
        intent.putExtra("from", "multiPackage");

        startActivity(intent);
    }

    private void initView(ArrayList<ArrayList<SelectProduct>> data) {
        // The adapter is built only once per fragment instance, so later resumes reuse it with the
        // list object it got the first time and only reset the layout manager and animator.
        if (multiPackageAdapter == null) {
            multiPackageAdapter = new MultiPackageAdapter(data, getContext(), this);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rv_items.setLayoutManager(layoutManager);
        rv_items.setItemAnimator(new DefaultItemAnimator());
        rv_items.setAdapter(multiPackageAdapter);
    }


    /**
     * Receives one group of products and its position through the callback given to the adapter;
     * the host must be a HomeActivity, as both branches cast getActivity to it.
     */
    @Override
    public void click(ArrayList<SelectProduct> selectProductList, int position) {
        // count is the number of slots with an image and emptyCount the number without. For
        // example, 2 products with 3 slots each and 1 filled gives count 1 and emptyCount 5.
        int count = 0;
        int emptyCount = 0;

        for (int j = 0; j < selectProductList.size(); j++) {
            for (int k = 0; k < selectProductList.get(j).getSelectProductOrderList().size(); k++) {
                emptyCount++;
                if (!TextUtils.isEmpty(selectProductList.get(j).getSelectProductOrderList().get(k).getUrlPath())) {
                    emptyCount--;
                    count++;
                }
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("packageNumber", packageNumber);
        // With no filled slot the order screen opens so images can be picked for the group;
        // otherwise the package list screen opens, named after the type of the first product's
        // first slot.
        if (count == 0) {
            bundle.putString("param-select-image-default", "param-tab-image");
            bundle.putString("package", "multiPackage");
            // qty is the group's total slot count, and here it and the position are passed as
            // strings, while the other branch passes the position as an int.
            bundle.putString("qty", "" + emptyCount);
            bundle.putString("multiPackageListPosition", "" + position);
            bundle.putParcelableArrayList("multiPackageList", selectProductList);
            bundle.putString("multiPackageName", title);
            ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
        } else {
            bundle.putString("ProductListName", selectProductList.get(0).getSelectProductOrderList().get(0).getType());
            bundle.putInt("ProductListPosition", position);
            bundle.putString("multiPackageName", title);
            ((HomeActivity) getActivity()).navigate(R.layout.fragment_multi_package_list, bundle, "");
        }

    }
}
