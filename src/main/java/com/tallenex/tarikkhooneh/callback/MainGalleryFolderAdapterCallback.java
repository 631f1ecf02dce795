/*
 * Contract notified with the AlbumModel of an album that was clicked.
 */
package com.tallenex.tarikkhooneh.callback;

import com.tallenex.tarikkhooneh.model.AlbumModel;

public interface MainGalleryFolderAdapterCallback {
    void onAlbumClicked(AlbumModel albumModel);
}
