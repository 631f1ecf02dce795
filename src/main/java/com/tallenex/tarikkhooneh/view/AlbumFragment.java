/*
 * Shows the image files of one album directory in a three-column grid and lets the user pick
 * photos into the shared selection held in Config.photoModels. Each change to that selection posts
 * the new count as a NumberMessage on the EventBus. onCreate reads the album, limit and mode from
 * the arguments, and onCreateView only inflates the layout and finds the RecyclerView. onResume
 * then scans the directory, loads saved drafts from shared preferences, rebuilds the tick state
 * from the shared selection and attaches the adapter. The adapter reports each tap to click, which
 * adds or removes the pick and toggles its tick. In "failed" mode a popup links each new pick to a
 * failed upload item.
 */
package com.tallenex.tarikkhooneh.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.callback.AlbumAdaperCallBack;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.AlbumModel;
import com.tallenex.tarikkhooneh.model.NumberMessage;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.model.PhotoModel;
import com.tallenex.tarikkhooneh.model.SelectProduct;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.components.CustomTextViewBold;
import com.tallenex.tarikkhooneh.view.adapter.AlbumAdapter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

public class AlbumFragment extends Fragment implements AlbumAdaperCallBack {

    private static final String TAG = AlbumFragment.class.getSimpleName();
    public static final String FRAGMENT_NAME = AlbumFragment.class.getName();

    private AlbumAdapter albumAdapter;
    private RecyclerView album_recycler_view;
    private AlbumModel mAlbum;
    private View view;
    /**
     * Draft products decoded from the "draftList" preference in onResume; when a path is
     * deselected, click removes the draft whose image file name matches and writes the list back.
     */
    ArrayList<SelectProduct> selectProducts = new ArrayList<>();
    /**
     * Image titles of the drafts, handed to the adapter when it is built; onResume recreates the
     * list if onDestroyView has nulled it.
     */
    List<String> draftPath = new ArrayList<>();
    /**
     * Paths picked through this fragment; click uses membership here to decide whether a tap
     * selects or deselects.
     */
    List<String> selectedPath;
    /**
     * Adapter positions of picks, in the order they were made.
     */
    List<Integer> pos = new ArrayList<>();
    /**
     * Caller mode; "failed" in any case makes each pick feed the failed-upload popup.
     */
    String from = "";

    /**
     * Grid positions whose tick is shown, keyed by index in the filtered image list; click deletes
     * a key to hide a tick and puts one to show it.
     */
    private SparseBooleanArray selectedItems;
    /**
     * Most photos the shared selection may hold; 0 means no cap.
     */
    private int limit = 0;

    /**
     * Wraps the album with Parceler and stores it, the limit and the mode as arguments, which
     * onCreate reads back; onCreate calls getArguments() without a null check, so the fragment
     * must be built here.
     */
    public static AlbumFragment newInstance(AlbumModel album, int limit, String from) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(AlbumModel.class.getName(), Parcels.wrap(album));
        arguments.putInt("limit", limit);
        arguments.putString("from", from);
        AlbumFragment fragment = new AlbumFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * These selection containers are built once per instance and are not cleared by onDestroyView,
     * so they outlive a view; onResume clears and refills them.
     */
    public AlbumFragment() {
        // Required empty public constructor
        selectedItems = new SparseBooleanArray();
        selectedPath = new ArrayList<>();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter and drops the view and list references; onResume recreates
        // draftPath when it is null.
        super.onDestroyView();
        if (album_recycler_view != null) {
            album_recycler_view.setAdapter(null);
            albumAdapter = null;
            album_recycler_view = null;
        }
        draftPath = null;
        selectProducts = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        // Each key is optional; a missing one leaves the default of a null album, a 0 limit or an
        // empty mode.
        if (getArguments().containsKey(AlbumModel.class.getName())) {
            mAlbum = Parcels.unwrap(getArguments().getParcelable(AlbumModel.class.getName()));
        }
        if (getArguments().containsKey("limit")) {
            limit = getArguments().getInt("limit");
        }
        if (getArguments().containsKey("from")) {
            from = getArguments().getString("from");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        List<String> filePaths = new ArrayList<>();

        // Lists the album directory; a path that is not a directory yields no images.
        File file = new File(mAlbum.getPath());
        if (file.isDirectory()) {
            File[] listFile = file.listFiles();
            for (int i = 0; i < listFile.length; i++) {
                filePaths.add(listFile[i].getAbsolutePath());
            }
        }
        List<String> list = new ArrayList<>();
        Log.d(TAG, "onCreateView: f sizes>>>>>>>>>>  " + filePaths.size());
        // Walks backward so the grid shows entries in reverse listFiles order, keeping only names
        // ending in jpg, jpeg or png in all lower or all upper case, so "a.Jpg" is dropped.
        for (int i = filePaths.size() - 1; i >= 0; i--) {
            Log.d(TAG, "onCreateView: f name= >>>> " + filePaths.get(i));
            if (filePaths.get(i).endsWith("jpg") || filePaths.get(i).endsWith("jpeg") || filePaths.get(i).endsWith("JPG") ||
                    filePaths.get(i).endsWith("JPEG") || filePaths.get(i).endsWith("png") || filePaths.get(i).endsWith("PNG"))
                list.add(filePaths.get(i));
        }

        // it will keep draft list of the some product
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<SelectProduct>>() {
        }.getType();
        // Drafts are stored as a JSON array of SelectProduct under "draftList"; a null result is
        // handled by the check below.
        selectProducts = gson.fromJson(SharePrefUtility.getConfig("draftList", ""), type);
        if (draftPath == null) {
            draftPath = new ArrayList<>();
        }
        // Each draft with a non-empty image title adds that title to draftPath.
        if (selectProducts != null && selectProducts.size() > 0) {
            for (int i = 0; i < selectProducts.size(); i++) {
                if (!TextUtils.isEmpty(selectProducts.get(i).getImageTitle())) {
                    String imageTitle = selectProducts.get(i).getImageTitle();
                    if (!TextUtils.isEmpty(imageTitle))
                        draftPath.add(imageTitle);
                }
            }
        }

        // The adapter is built only when absent, so a resume with a live view keeps its first
        // image list and draft titles.
        if (albumAdapter == null)
            albumAdapter = new AlbumAdapter(list, getContext(), draftPath, this, limit);
        // selectedPath, the marked grid positions and Config.albumPath are rebuilt from the shared
        // selection on each resume. selectedPath is always non-null after the constructor, so
        // the else branch is the one taken.
        selectedPath.clear();
        selectedItems.clear();
        // Config.albumPath is replaced with the paths of the shared selection; a path outside this
        // album is not in list, so indexOf gives -1 and it is marked under key -1.
        if (Config.photoModels.size() > 0) {
            Config.albumPath = null;
            Config.albumPath = new ArrayList<>();
            for (int i = 0; i < Config.photoModels.size(); i++) {
                if (!TextUtils.isEmpty(Config.photoModels.get(i).getPath())) {
                    if (selectedPath == null) {
                        selectedPath = new ArrayList<>();
                        selectedPath.add(Config.photoModels.get(i).getPath());
                        selectedItems.put(i, true);
                    } else {
                        selectedPath.add(Config.photoModels.get(i).getPath());
                        Config.albumPath.add(Config.photoModels.get(i).getPath());
                        selectedItems.put(list.indexOf(Config.photoModels.get(i).getPath()), true);
                    }
                }
            }
        }

        // Sets up the three-column grid and adapter only after the data and selection state are
        // ready.
        album_recycler_view.addItemDecoration(new GridInsetDecoration(getActivity()));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        album_recycler_view.setLayoutManager(gridLayoutManager);
        album_recycler_view.setAdapter(albumAdapter);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        view = inflater.inflate(R.layout.fragment_album, container, false);

        album_recycler_view = (RecyclerView) view.findViewById(R.id.album_recycler_view);

        return view;

    }


    /**
     * Adapter callback for a tap on the image at path and grid position. A path not yet in
     * selectedPath is picked if the cap allows: with limit 3 and three shared photos, the tap only
     * shows the number_over snackbar. A path already picked is removed instead. The last block
     * then shows or hides the tick.
     */
    @Override
    public void click(View view, View checkImg, String path, int position) {

        boolean shouldSelect = false;

        PhotoModel photoModel = new PhotoModel();
        photoModel.setDownLoadUrl("");
        photoModel.setType("gallery");
        photoModel.setPath(path);
        photoModel.setInstagramUrlModels(null);

        if (!selectedPath.contains(path)) {
            shouldSelect = true;
            // A limit of 0 skips the cap check entirely.
            if (limit != 0) {
                if (Config.photoModels.size() >= limit) {
                    shouldSelect = false;
                    Utils.showSnackBar(this.view, getContext(), getString(R.string.number_over));
                } else {
                    selectedPath.add(path);
                    Config.photoModels.add(photoModel);
                    EventBus.getDefault().post(new NumberMessage(Config.photoModels.size()));
                    pos.add(position);
                    Log.d("Contains Test", "No");
                    // In "failed" mode the new path goes to each failed upload item marked
                    // selected, then the popup lets the user choose which item the next pick
                    // fills.
                    if (!TextUtils.isEmpty(from) && from.equalsIgnoreCase("failed") && Config.failedUploadedImages != null && Config.failedUploadedImages.size() > 0) {
                        for (int i = 0; i < Config.failedUploadedImages.size(); i++) {
                            if (Config.failedUploadedImages.get(i).isSelected())
                                Config.failedUploadedImages.get(i).setPath(path);
                        }

                        showFiledListPopUp(Config.failedUploadedImages);
                    }
                }

            } else {
                selectedPath.add(path);
                pos.add(position);
                Config.photoModels.add(photoModel);
                EventBus.getDefault().post(new NumberMessage(Config.photoModels.size()));
                Log.d("Contains Test", "No");
            }
        } else {
            // Deselection drops the path from the local list, then the first shared PhotoModel and
            // the first Config.selectProducts entry whose path or original URL matches it,
            // ignoring case.
            selectedPath.remove(path);
            if (Config.photoModels.size() > 0) {
                for (int i = 0; i < Config.photoModels.size(); i++) {
                    if (!TextUtils.isEmpty(Config.photoModels.get(i).getPath())) {
                        if (Config.photoModels.get(i).getPath().equalsIgnoreCase(photoModel.getPath())) {
                            Config.photoModels.remove(i);
                            break;
                        }

                    }

                }
            }
            if (Config.selectProducts != null && Config.selectProducts.size() > 0) {
                for (int i = 0; i < Config.selectProducts.size(); i++) {
                    if (!TextUtils.isEmpty(Config.selectProducts.get(i).getOriginalUrl()))
                        if (Config.selectProducts.get(i).getOriginalUrl().equalsIgnoreCase(photoModel.getPath())) {
                            Config.selectProducts.remove(i);
                            break;
                        }
                }
            }
            EventBus.getDefault().post(new NumberMessage(Config.photoModels.size()));
            // Drafts match on the trailing "/name": for /sdcard/DCIM/a.jpg both sides compare
            // "/a.jpg". A matched draft is removed and the list saved back, and marking position
            // true makes the block below hide the tick.
            if (selectProducts != null && selectProducts.size() > 0) {
                for (int i = 0; i < selectProducts.size(); i++) {

                    String draftFileName = selectProducts.get(i).getImageUrl().substring(selectProducts.get(i).getImageUrl().lastIndexOf("/"), selectProducts.get(i).getImageUrl().length());
                    String fileName = path.substring(path.lastIndexOf("/", path.length()));
                    if (draftFileName.equalsIgnoreCase(fileName)) {
                        selectProducts.remove(i);
                        selectedItems.put(position, true);
                        SharePrefUtility.SaveConfig("draftList", new Gson().toJson(selectProducts));
                        break;
                    }

                }
            } else if (limit != 0) {

                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<SelectProduct>>() {
                }.getType();
                ArrayList<SelectProduct> selectProducts = gson.fromJson(SharePrefUtility.getConfig("draftList", ""), type);
                if (selectProducts != null && selectProducts.size() > 0) {
                    for (int i = 0; i < selectProducts.size(); i++) {

                        String draftFileName = selectProducts.get(i).getImageUrl().substring(selectProducts.get(i).getImageUrl().lastIndexOf("/"), selectProducts.get(i).getImageUrl().length());
                        String fileName = path.substring(path.lastIndexOf("/", path.length()));
                        if (draftFileName.equalsIgnoreCase(fileName)) {
                            selectProducts.remove(i);
                            selectedItems.put(position, true);
                            SharePrefUtility.SaveConfig("draftList", gson.toJson(selectProducts));
                            break;
                        }

                    }
                }
            }
            // remove(int) drops the entry at index position, not the value position, and only when
            // the list has more than position entries.
            if (pos.size() > position)
                pos.remove(position);
            shouldSelect = false;
        }

        // A marked position is always unticked; an unmarked one is ticked only when this tap made
        // a new pick, so a refused tap changes nothing.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
            checkImg.setVisibility(View.GONE);
            view.setSelected(false);
        } else if (shouldSelect) {
            selectedItems.put(position, true);
            view.setSelected(true);
            checkImg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets spacing between grid cells. The first column gets no left inset, and a cell whose span
     * index equals its adapter position (positions 0 to 2 in a three-column grid) gets no top
     * inset. Other cells get the inset fields, which stay 0; right and bottom are always 0.
     */
    public class GridInsetDecoration extends RecyclerView.ItemDecoration {

        private int insetHorizontal = 0;
        private int insetVertical = 0;

        public GridInsetDecoration(Context context) {
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
            int position = lp.getViewPosition();
            // Views being removed have no position and get no offset.
            if (position == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            int spanIndex = lp.getSpanIndex();

            outRect.left = spanIndex == 0 ? 0 : insetHorizontal;
            outRect.top = spanIndex == position ? 0 : insetVertical;
            outRect.right = 0;
            outRect.bottom = 0;
        }
    }

    /**
     * Lists each failed upload as "product name , file name" with its item id as the tag. Tapping
     * a line marks only the item with that id as selected in Config.failedUploadedImages and
     * closes the dialog, so the next pick in click assigns its path to that item.
     */
    private void showFiledListPopUp(ArrayList<OrderItem> orderItems) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.warning_text);
        final TextView title = (TextView) dialog.findViewById(R.id.title);
        IconTextView icon = (IconTextView) dialog.findViewById(R.id.icon);
        LinearLayout imageTypes = (LinearLayout) dialog.findViewById(R.id.image_types);
        imageTypes.setVisibility(View.VISIBLE);
        for (int i = 0; i < orderItems.size(); i++) {
            final CustomTextViewBold txt = new CustomTextViewBold(getContext());
            txt.setText(orderItems.get(i).getProductName() + " , " + orderItems.get(i).getPath().substring(orderItems.get(i).getPath().lastIndexOf("/") + 1, orderItems.get(i).getPath().length()));
            txt.setPadding(0, 10, 0, 10);
            txt.setTag(orderItems.get(i).getItemId());
            txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < Config.failedUploadedImages.size(); i++) {
                        if (String.valueOf(Config.failedUploadedImages.get(i).getItemId()).equalsIgnoreCase(txt.getTag().toString()))
                            Config.failedUploadedImages.get(i).setSelected(true);
                        else
                            Config.failedUploadedImages.get(i).setSelected(false);

                    }
                    dialog.dismiss();
                }
            });
            imageTypes.addView(txt);
        }
        icon.setVisibility(View.GONE);
        // The title string takes the number of failed items as its format argument.
        title.setText(String.format(getString(R.string.fail_list), orderItems.size()));
        dialog.show();
    }
}
