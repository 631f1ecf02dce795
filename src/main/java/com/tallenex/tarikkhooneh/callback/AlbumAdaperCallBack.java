package com.tallenex.tarikkhooneh.callback;

import android.view.View;

/**
 * Receives album item clicks: both views, the image path and adapter position.
 */
public interface AlbumAdaperCallBack {
    void click(View view, View checkView, String path, int position);
}
