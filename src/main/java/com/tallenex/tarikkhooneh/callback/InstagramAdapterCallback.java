package com.tallenex.tarikkhooneh.callback;

import android.view.View;

import com.tallenex.tarikkhooneh.model.InstagramUrlModel;

/**
 * Click hook for Instagram items, passing views, tag, position and the item model.
 */
public interface InstagramAdapterCallback {
    void click(View forwordView, View longClickView, String Tag, int position, InstagramUrlModel model);
}
