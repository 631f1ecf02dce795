/*
 * Lists the order items passed in the "pics" bundle, stored under "failedOrder" with Parceler, in
 * a vertical RecyclerView through FailedPicsAdapter. The Next button packs the adapter's selected
 * items into a new bundle, starts UploadImagesActivity with request code Config.UPLOAD and
 * finishes this screen. onActivityResult passes a Config.UPLOAD result code on to this screen's
 * caller. onDestroy detaches the adapter from the list.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.utils.RtlContextWraper;
import com.tallenex.tarikkhooneh.view.adapter.FailedPicsAdapter;

import java.util.ArrayList;

import org.parceler.Parcels;

public class SelectedFailedUploadActvity extends AppCompatActivity{
    private RecyclerView rv_pics;
    private FailedPicsAdapter mAdapter;
    private static final String TAG=SelectedFailedUploadActvity.class.getSimpleName();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: called");
        if (mAdapter != null) {
            // Removing the adapter from the RecyclerView drops the view's reference to it; the
            // adapter was built with this activity as an argument.
            rv_pics.setAdapter(null);
            mAdapter = null;


        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(RtlContextWraper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.failed_pics_activity);
         Log.d(TAG, "onCreate: called");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView tv_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
        tv_title.setText(getString(R.string.selected_images));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeAsUpIndicator(new IconDrawable(this, MaterialIcons.md_keyboard_arrow_right)
                .colorRes(R.color.white).actionBarSize());
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            toolbar.setElevation(8);
        }
        rv_pics = (RecyclerView) findViewById(R.id.rv_pics);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this
                , LinearLayoutManager.VERTICAL, false);
        rv_pics.setLayoutManager(layoutManager);
        rv_pics.setItemAnimator(new DefaultItemAnimator());

        if (getIntent() != null) {
            // getBundleExtra returns null when "pics" is absent, so the lines below need the
            // caller to always supply that bundle.
            Bundle bundleGetData = getIntent().getBundleExtra("pics");
            bundleGetData.getStringArrayList("failedPaths");
            // Parcels.unwrap restores the list of OrderItem from the Parceler wrapper stored under
            // "failedOrder".
            ArrayList<OrderItem> images = Parcels.unwrap(bundleGetData.getParcelable("failedOrder"));
            mAdapter = new FailedPicsAdapter(images, getApplicationContext(), this);
            rv_pics.setAdapter(mAdapter);
            Button next = (Button) findViewById(R.id.next);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAdapter.getSelectedItems();
                    Log.d(TAG, "onClick: list");

                    Intent resultIntent = new Intent(SelectedFailedUploadActvity.this, UploadImagesActivity.class);
                    Bundle bundle=new Bundle();
                    // Selected items are wrapped with Parceler under "images-url" inside a bundle
                    // under "data", the same nesting this screen reads its own input from.
                    bundle.putParcelable("images-url", Parcels.wrap(mAdapter.getSelectedItems()));
                    resultIntent.putExtra("data", bundle);
                    // Started with request code Config.UPLOAD, after which this screen finishes
                    // right away.
                    startActivityForResult(resultIntent, Config.UPLOAD);
                    finish();

                }
            });
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches on the result code, not the request code: a Config.UPLOAD result is passed on
        // unchanged to this screen's caller, which then closes this screen.
        if(resultCode==Config.UPLOAD){
            setResult(Config.UPLOAD);
            finish();
        }
    }
}
