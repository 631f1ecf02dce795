/*
 * Lists the device's image folders in a two-column grid and opens one as an album when tapped.
 * Each onResume queries MediaStore for images grouped by bucket and builds one AlbumModel per
 * bucket. Each model holds a thumbnail path, the folder path and a count of image files in that
 * folder, and goes to MainGalleryFolderAdapter. The adapter calls back onAlbumClicked, which shows
 * an AlbumFragment carrying the limit and from values given to newInstance. Tearing down the view
 * drops the adapter and sends a back press to the activity.
 */
package com.tallenex.tarikkhooneh.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.MainGalleryFolderAdapterCallback;
import com.tallenex.tarikkhooneh.model.AlbumModel;
import com.tallenex.tarikkhooneh.view.adapter.MainGalleryFolderAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class GalleryContainerFragment extends Fragment implements MainGalleryFolderAdapterCallback {

    public final static String FRAGMENT_NAME = GalleryContainerFragment.class.getName();
    private static final String TAG = "GalleryContainerFragmen";

    List<String> imageUrls = new ArrayList<>();
    List<String> imageBuckets = new ArrayList<>();
    private View view;
    private RecyclerView gallery_recycler_view;
    private MainGalleryFolderAdapter mAdapter;
    /**
     * limit and from default to 0 and "" when the arguments lack them. They are only passed on to
     * AlbumFragment.
     */
    int limit = 0;
    String from = "";

    /**
     * Stores limit and from in the arguments bundle so onCreateView can read them back after the
     * fragment is recreated.
     */
    public static GalleryContainerFragment newInstance(final int limit, final String from) {
        Bundle arguments = new Bundle();
        arguments.putInt("limit", limit);
        arguments.putString("from", from);
        final GalleryContainerFragment frag = new GalleryContainerFragment();
        frag.setArguments(arguments);
        return frag;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter and RecyclerView are dropped together, so the next onResume builds a fresh
        // adapter for the new view.
        if (gallery_recycler_view != null) {
            gallery_recycler_view.setAdapter(null);
            mAdapter = null;
            gallery_recycler_view = null;
        }
        getActivity().onBackPressed();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Same reflective reset as in the FAQ screen: the child fragment manager field is
            // nulled, and lookup or access errors are only printed.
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
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.gallery_fragment, container, false);

        // getArguments is expected to be non-null, as newInstance always sets a bundle.
        if (getArguments().containsKey("limit"))
            limit = getArguments().getInt("limit");

        if (getArguments().containsKey("from"))
            from = getArguments().getString("from");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the folder list is rebuilt each time the screen returns to
        // the foreground.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};

        // Rows come newest-modified first; each row's DATA path becomes the folder's thumbnail.
        String order = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

        // The selection closes the WHERE clause early to group results per bucket
        Cursor cursor = getActivity().getContentResolver().query(uri, projection,
                "1) GROUP BY 1,(2", null, order);
        List<AlbumModel> mAlbums = new ArrayList<>();
        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {

                AlbumModel albumModel = new AlbumModel();


                cursor.moveToPosition(i);
                int index = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                String bucketName = cursor.getString(index);
                imageBuckets.add(bucketName);
                albumModel.setName(bucketName);
                albumModel.setId(index);

                String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                imageUrls.add(imageLocation);
                albumModel.setThumbnail(imageLocation);


                // The folder path is everything before the last slash. For example,
                // /storage/emulated/0/DCIM/Camera/a.jpg gives /storage/emulated/0/DCIM/Camera.
                String bucketLocation = imageLocation.substring(0, imageLocation.lastIndexOf("/"));
                albumModel.setPath(bucketLocation);


                // Counts files in the folder whose names end in jpg, jpeg or png, written fully
                // lower or upper case. A.JPG counts, but B.Jpg does not. An unreadable folder
                // gives null from listFiles and a count of 0.
                int photoNum = 0;
                File album = new File(bucketLocation);
                File[] photos = album.listFiles();
                if (photos != null && photos.length > 0) {
                    for (File pho : photos) {
                        String fName = pho.getName();
                        if (fName.endsWith("jpg") || fName.endsWith("jpeg") || fName.endsWith("png") || fName.endsWith("JPG") || fName.endsWith("JPEG") || fName.endsWith("PNG"))
                            photoNum = photoNum + 1;
                    }
                }
                albumModel.setQty(photoNum);

                // Folders whose image path contains PicChap, or whose bucket name is "0", are left
                // out of the grid.
                if (imageLocation.contains("PicChap") || "0".equalsIgnoreCase(bucketName)) {
                } else
                    mAlbums.add(albumModel);
            }

            gallery_recycler_view = (RecyclerView) view.findViewById(R.id.gallery_recycler_view);
            // The decoration is added on each resume, along with a two-span grid layout.
            gallery_recycler_view.addItemDecoration(new GridInsetDecoration(getActivity()));
            GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
            gallery_recycler_view.setLayoutManager(mLayoutManager);
            // While the view lives, an existing adapter is reattached as is, keeping the album
            // list it was built with.
            if (mAdapter == null)
                mAdapter = new MainGalleryFolderAdapter(mAlbums, getContext(), this);

            gallery_recycler_view.setAdapter(mAdapter);
        }
    }

    @Override
    public void onAlbumClicked(AlbumModel album) {
        Log.d(TAG, "onAlbumClicked() called with: model = [" + album + "]");
        // The album screen replaces gallery_container and goes on the back stack under its name,
        // so back returns to this folder grid.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.gallery_container, AlbumFragment.newInstance(album, limit, from), AlbumFragment.FRAGMENT_NAME)
                .addToBackStack(AlbumFragment.FRAGMENT_NAME)
                .commit();
    }

    /**
     * Computes item spacing in the grid from each item's span index and position.
     */
    public class GridInsetDecoration extends RecyclerView.ItemDecoration {
        private int insetHorizontal = 0;
        private int insetVertical = 0;

        public GridInsetDecoration(Context context) {

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view
                    .getLayoutParams();
            // Views without an adapter position, such as items being removed, get no offsets.
            int position = lp.getViewPosition();
            if (position == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            int spanIndex = lp.getSpanIndex();
            // The first column gets no left inset, and only items whose span index equals their
            // position get no top inset. In this two-span grid, those are positions 0 and 1.
            outRect.left = spanIndex == 0 ? 0 : insetHorizontal;
            outRect.top = spanIndex == position ? 0 : insetVertical;
            outRect.right = 0;
            outRect.bottom = 0;
        }
    }
}
