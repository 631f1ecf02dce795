/*
 * Builds a white-arrow toolbar whose title is the custom toolbar_title text, then hosts
 * OrderDetailFragment in invoice_container with the invoice parcel taken from the starting intent.
 * The fragment is created only on the first onCreate. Both exits, the back key and the toolbar's
 * up arrow, set the same result code, Config.INVOICE, before finishing, so the caller cannot tell
 * them apart.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.core.FragmentFactory;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;

/**
 * Shows the order InvoiceActivity has just created and offers its payment, by hosting
 * OrderDetailFragment with that order. Leaving answers 214, so InvoiceActivity closes too.
 */
public class ShowInvoiceActivity extends AppCompatActivity {
    private static final String TAG = ShowInvoiceActivity.class.getSimpleName();

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before super receives it, so every resource and layout this
        // activity loads is resolved through the wrapped context rather than newBase.
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_invoice);
        Log.d(TAG, "onCreate: called");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.checkout_invoice_title));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // A Material icon tinted white and sized for the action bar replaces the default up arrow;
        // it points right, in line with the right-to-left wrapping.
        ab.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right)
                .colorRes(R.color.white).actionBarSize());
        ab.setDisplayHomeAsUpEnabled(true);
        // The bar's own title is hidden because the toolbar_title TextView already shows the text
        // set above.
        ab.setDisplayShowTitleEnabled(false);
        // View.setElevation exists only from API 21, so older devices get no shadow; the 8 is in
        // pixels.
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            toolbar.setElevation(8);
        }

        // After recreation the fragment manager restores the fragment with its arguments and
        // state, and replacing it here would discard that state.
        if (savedInstanceState == null) {
            // OrderDetailFragment reads the Parceler-wrapped order under "orderData"; the wrapped
            // parcel from InvoiceActivity is passed on as it is.
            Bundle data = getIntent().getBundleExtra("data");
            Bundle args = new Bundle();
            // The starting intent must carry a "data" bundle; getBundleExtra returns null without
            // one, and this line then throws.
            args.putParcelable("orderData", data.getParcelable(InvoiceActivity.INVOICE_DATA));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.invoice_container, FragmentFactory.getInstance().getOrderDetailFragment(args))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the result is set before finish and matches the up arrow's.
        setResult(Config.INVOICE);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above.
        if (item.getItemId() == android.R.id.home) {
            setResult(Config.INVOICE);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
