package com.tallenex.tarikkhooneh.callback;

import android.view.View;

import com.tallenex.tarikkhooneh.model.InstagramUrlModel;

/**
 * Click hook for Instagram items, passing views, path, position and the item model.
 */
public interface InstagramAdapterCallback {
    void click(View view, View checkView, String path, int position, InstagramUrlModel model);
}
