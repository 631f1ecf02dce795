/*
 * Shows the products of one package, taken from the shared Config.singlePackageList, and leads the
 * user from image selection to the invoice. onCreateView only inflates the layout and looks up
 * views, including the toolbar title and add icon of the host activity. Each onResume copies the
 * arguments into fields and, when the shared list is non-empty, calls initView, which builds the
 * adapter, the counter and the click listeners. The finalize button then runs checkQuality,
 * navigateToInvoice and goToInvoice in that order, each step able to stop with a dialog or
 * snackbar.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.model.SelectProductOrder;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.ViewUtils;
import com.tallenex.tarikkhooneh.view.adapter.SelectedPackageAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class SelectedSinglePackageFragment extends Fragment {

    private static final String TAG = "SelectedSinglePackageFragment";
    private SelectedPackageAdapter mAdapter;
    private RecyclerView rvSelectedImages;
    /**
     * Package name from the arguments, written into the toolbar title on each resume.
     */
    String title = "";
    private FloatingActionButton fab_add;
    private Button btnFinalize;
    private String packageNumber = "";
    private String from = "";
    /**
     * Set from arguments in onResume; when true, navigateToInvoice demands that the first image of
     * every product has been cropped.
     */
    private boolean force_crop;
    /**
     * When true, the invoice opens only if the product count equals Config.singlePackageQty.
     */
    private boolean force_complete;
    private boolean force_scale;
    IconTextView add;
    TextView mToolbarName;
    private String qty = "0";
    private String warningNote;
    /**
     * Guards the warning-note dialog so it opens at most once per fragment instance, even though
     * initView runs again on every resume.
     */
    boolean showMessage = false;
    TextView txt_qty;
    /**
     * Root of the inflated layout, kept so onDestroyView can release it and snackbars can anchor
     * to it.
     */
    private View view;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Skipped when the layout was never inflated; any failure while releasing is only
            // printed.
            if (view != null)
                ViewUtils.releaseResourse(view);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clear the child fragment manager through reflection after detaching
        try {
            // Reaches the support Fragment's private child-manager field by reflection and sets it
            // to null; if the field is missing or inaccessible, the exception is only printed.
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
        // Arguments are re-read on every resume, so the fields always reflect the current bundle.
        if (getArguments() != null) {

            if (getArguments().getString("packageName") != null) {
                title = getArguments().getString("packageName");
                mToolbarName.setText(title);
            }

            if (getArguments().getString("packageNumber") != null)
                packageNumber = getArguments().getString("packageNumber");

            if (getArguments().getString("from") != null)
                from = getArguments().getString("from");

            if (getArguments().getString("warning_note") != null)
                warningNote = getArguments().getString("warning_note");

            // The three flags are assigned only when the argument is true, so once set they stay
            // true for this instance even if a later bundle omits them.
            if (getArguments().getBoolean("force_crop"))
                force_crop = getArguments().getBoolean("force_crop");

            if (getArguments().getBoolean("force_completed"))
                force_complete = getArguments().getBoolean("force_completed");

            if (getArguments().getBoolean("force_scale"))
                force_scale = getArguments().getBoolean("force_scale");

            if (getArguments().getString("qty") != null)
                qty = getArguments().getString("qty");


            // Without products in the shared list, initView never runs and the buttons keep no
            // listeners.
            if (Config.singlePackageList != null && Config.singlePackageList.size() > 0) {
                initView(Config.singlePackageList);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.single_package_fragment, container, false);

        // The toolbar belongs to the host activity, so its title and add icon are shared with
        // other fragments the activity shows.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        mToolbarName = (TextView) toolbar.findViewById(R.id.toolbar_title);
        add = toolbar.findViewById(R.id.add);

        txt_qty = view.findViewById(R.id.qty);

        rvSelectedImages = (RecyclerView) view.findViewById(R.id.rv_items);
        fab_add = view.findViewById(R.id.fab_add);

        btnFinalize = view.findViewById(R.id.next);

        // The icon is set only as the left compound drawable; the other three sides are null.
        btnFinalize.setCompoundDrawables(new IconDrawable(getContext(), MaterialIcons.md_navigate_before)
                .colorRes(R.color.white).actionBarSize(), null, null, null);


        fab_add.setImageDrawable(new IconDrawable(getContext(), MaterialIcons.md_add)
                .colorRes(R.color.white).actionBarSize());


        return view;
    }


    /**
     * Called from each onResume, so the adapter and all listeners are rebuilt every time the
     * fragment returns to the foreground.
     */
    private void initView(final ArrayList<SelectProduct> selectProducts) {

        final LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        rvSelectedImages.setLayoutManager(layoutManager);
        rvSelectedImages.setItemAnimator(new DefaultItemAnimator());
        mAdapter = new SelectedPackageAdapter(selectProducts,
                getContext(), (AppCompatActivity) getActivity(), "single", 0, txt_qty);

        rvSelectedImages.setAdapter(mAdapter);
        // Restores the scroll position stored in Config, so the list reopens at the last viewed
        // row.
        rvSelectedImages.getLayoutManager().scrollToPosition(Config.viewPosition);


        // Counts order entries with a non-empty image path across all products, then shows it
        // against the product count; e.g. products with paths ["a", ""] and ["b"] give count 2 and
        // size 2, so "2/2".
        int count = 0;
        for (int i = 0; i < Config.singlePackageList.size(); i++) {
            for (int j = 0; j < Config.singlePackageList.get(i).getSelectProductOrderList().size(); j++) {

                if (!TextUtils.isEmpty(Config.singlePackageList.get(i).getSelectProductOrderList().get(j).getUrlPath()))
                    count++;
            }

        }

        txt_qty.setText(count + "/" + selectProducts.size());

        btnFinalize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int notAcceptImages = 0;
                for (SelectProduct selectProduct : mAdapter.getOrderList()) {
                    // Starts at index 1, so the first entry of each product is never checked; e.g.
                    // entries [x, rejected, accepted] add 1 to the count.
                    for (int i = 1; i < selectProduct.getSelectProductOrderList().size(); i++) {
                        if (!selectProduct.getSelectProductOrderList().get(i).isAccepted()) {
                            notAcceptImages++;
                        }

                    }
                }

                checkQuality(notAcceptImages);
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Counts every order entry as total and those with an image path as selected; e.g.
                // 5 entries, 3 with paths, passes qty "2" on to the picker.
                int total = 0;
                int selected = 0;
                for (int i = 0; i < Config.singlePackageList.size(); i++) {
                    for (int j = 0; j < Config.singlePackageList.get(i).getSelectProductOrderList().size(); j++) {

                        total++;
                        if (!TextUtils.isEmpty(Config.singlePackageList.get(i).getSelectProductOrderList().get(j).getUrlPath()))
                            selected++;
                    }
                }

                // When every entry already has an image, only a snackbar is shown and no
                // navigation happens.
                if (total == selected) {
                    Utils.showSnackBar(SelectedSinglePackageFragment.this.view, getContext(), getString(R.string.cannot_select_more));

                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("param-select-image-default", "param-tab-image");
                    bundle.putString("package", "package");
                    bundle.putString("qty", "" + (total - selected));
                    bundle.putString("packageNumber", packageNumber);
                    bundle.putBoolean("force_crop", force_crop);
                    bundle.putBoolean("force_completed", force_complete);
                    ((HomeActivity) getActivity()).navigate(R.layout.fragment_order, bundle, "");
                }


            }
        });

        // The note is shown only when it is non-empty, in a title-less dialog.
        if (!TextUtils.isEmpty(warningNote) && !showMessage) {
            showMessage = true;
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.warning_text);

            TextView messageTV = dialog.findViewById(R.id.title);
            messageTV.setText(warningNote);

            dialog.show();
        }


    }


    /**
     * With no unaccepted images it proceeds at once; otherwise a non-cancelable dialog reports the
     * count, OK continues to navigateToInvoice and the other button only closes the dialog.
     */
    private void checkQuality(int notAcceptImages) {

        if (notAcceptImages == 0) {
            navigateToInvoice();
        } else {
            final Dialog dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.warning_dialog);

            TextView title = dialog.findViewById(R.id.tv_warning);
            title.setText(String.format(getString(R.string.warning), notAcceptImages));
            TextView tvOk = dialog.findViewById(R.id.tv_ok);
            tvOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateToInvoice();
                    dialog.dismiss();
                }
            });
            TextView tvNotOk = dialog.findViewById(R.id.tv_notOk);
            tvNotOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

    }

    private void navigateToInvoice() {
        int notAcceptImages = 0;

        // For each product, the first entry's recorded size is compared with the file's current
        // length on disk; equal sizes mean the file was not changed by cropping, so the entry is
        // marked not cropped and counted.
        if (force_crop && mAdapter.getOrderList() != null && mAdapter.getOrderList().size() > 0) {
            for (int i = 0; i < mAdapter.getOrderList().size(); i++) {
                File file = new File(mAdapter.getOrderList().get(i).getSelectProductOrderList().get(0).getUrlPath());
                if (mAdapter.getOrderList().get(i).getSelectProductOrderList().get(0).getFileSize() == file.length()) {
                    ++notAcceptImages;
                    mAdapter.getOrderList().get(i).getSelectProductOrderList().get(0).setCrop(false);
                }
            }
        }

        // Any uncropped image refreshes the list and shows a crop-all message instead of
        // continuing.
        if (notAcceptImages == 0) {

            if (force_complete) {
                if (mAdapter.getOrderList().size() == Config.singlePackageQty) {
                    goToInvoice();
                } else {
                    // The message gets the required count and how many are missing; e.g.
                    // singlePackageQty 10 with 7 products gives 10 and 3.
                    Utils.showSnackBar(rvSelectedImages, getContext(), String.format(getString(R.string.select_complete), Config.singlePackageQty, Config.singlePackageQty - mAdapter.getOrderList().size()));
                }
            } else {
                goToInvoice();
            }
        } else {
            mAdapter.notifyDataSetChanged();
            Utils.showSnackBar(rvSelectedImages, getContext(), getString(R.string.crop_all));
        }


    }

    /**
     * Sends the adapter's product list and package number to InvoiceActivity, tagged "single";
     * started from the fragment with request code Config.SELECTED_PRODUCTS so the fragment
     * receives the result.
     */
    private void goToInvoice() {
        Intent intent = new Intent(getActivity(), InvoiceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putParcelableArrayListExtra("selected-products", mAdapter.getOrderList());
        intent.putExtra("packageNumber", packageNumber);
        intent.putExtra("from", "single");
        startActivityForResult(intent, Config.SELECTED_PRODUCTS);
    }
}
