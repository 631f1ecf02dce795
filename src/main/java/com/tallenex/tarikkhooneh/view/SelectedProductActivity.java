package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.view.adapter.SelectProductAdapter;

import java.util.ArrayList;

/**
 * The cart: lists the selected products with their print orders and total. Back returns the
 * current list to SelectOrderActivity (209, state "back"); the add control returns state "add" (or,
 * for a draft, 216 so HomeActivity opens the picker); the button goes on to InvoiceActivity.
 */
public class SelectedProductActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = SelectedProductActivity.class.getSimpleName();
    private SelectProductAdapter mAdapter;
    /**
     * "draft" when opened from the saved draft (HomeFragment, request 216), otherwise "".
     */
    private String from = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_products);
        Log.d(TAG, "onCreate: called");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        title.setText(getString(R.string.checkout_cart_title));
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right)
                .colorRes(R.color.white).actionBarSize());
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            toolbar.setElevation(8);
        }

        ArrayList<SelectProduct> selectProducts = getIntent().getParcelableArrayListExtra("selected-products");
        if (getIntent().getStringExtra("from") != null)
            from = getIntent().getStringExtra("from");

        // Same sum as the adapter writes here after a delete: every entry of every product.
        TextView tv_total = (TextView) findViewById(R.id.tv_total);
        long price = 0;
        for (SelectProduct selectProduct : selectProducts) {
            for (int i = 0; i < selectProduct.getSelectProductOrderList().size(); i++) {
                price += selectProduct.getSelectProductOrderList().get(i).getPrice();
            }
        }
        tv_total.setText(Utils.addThousandSeparator(price));

        RecyclerView rv_selected_products = (RecyclerView) findViewById(R.id.rv_selected_products);
        rv_selected_products.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new SelectProductAdapter(selectProducts, this, tv_total, this, from);
        rv_selected_products.setAdapter(mAdapter);

        toolbar.findViewById(R.id.add_pic).setOnClickListener(this);
        findViewById(R.id.btn_checkout).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_pic:
                // SelectOrderActivity ignores the list on "add" and the picker adds new photos to
                // Config.selectProducts, so it takes the cart's list (deletes included) first.
                Config.selectProducts = mAdapter.getOrderList();
                if ("draft".equalsIgnoreCase(from)) {
                    setResult(Config.FROM_DRAFT);
                } else {
                    Intent returnIntent = new Intent();
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelableArrayList("selected-products", mAdapter.getOrderList());
                    mBundle.putString("state", "add");
                    returnIntent.putExtras(mBundle);
                    setResult(Config.SELECTED_PRODUCTS, returnIntent);
                }
                finish();
                break;
            case R.id.btn_checkout:
                Intent intent = new Intent(SelectedProductActivity.this, InvoiceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putParcelableArrayListExtra("selected-products", mAdapter.getOrderList());
                startActivity(intent);
                break;
        }
    }

    /**
     * Hands the current list (after any deletes) back to SelectOrderActivity and closes.
     */
    private void back() {
        Intent returnIntent = new Intent();
        Bundle mBundle = new Bundle();
        mBundle.putParcelableArrayList("selected-products", mAdapter.getOrderList());
        mBundle.putString("state", "back");
        returnIntent.putExtras(mBundle);
        setResult(Config.SELECTED_PRODUCTS, returnIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        back();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            back();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A draft row opened SelectOrderActivity for 216; its "add pictures" answer goes on to
        // HomeActivity, which opens the photo picker.
        if (requestCode == Config.FROM_DRAFT && resultCode == Config.FROM_DRAFT) {
            setResult(Config.FROM_DRAFT);
            finish();
        }
    }
}
