package com.tallenex.tarikkhooneh.callback;

import android.view.View;

/**
 * Receives album item clicks: both views, the bucket id and adapter position.
 */
public interface AlbumAdaperCallBack {
    void click(View forwordView, View longClickView, String bucketId, int position);
}
