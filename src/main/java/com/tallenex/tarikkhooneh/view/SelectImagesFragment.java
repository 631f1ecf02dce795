/*
 * Hosts the image picker for an order by placing a GalleryContainerFragment into imagesContainer
 * through the activity's fragment manager, once this fragment resumes. The caller sets the order
 * settings through setters, and limit and from are handed to GalleryContainerFragment.newInstance
 * each time the gallery is placed. From API 23 on, write-storage permission must be granted first:
 * checkPermission asks for it, sometimes after a rationale dialog, and onRequestPermissionsResult
 * places the gallery when the permission is granted. The permissionRequested flag links
 * requestPermission to the next onResume, so returning from the system prompt does not start the
 * check again.
 */
package com.tallenex.tarikkhooneh.view;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.utils.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SelectImagesFragment extends Fragment {
    private  static  final  String TAG=SelectImagesFragment.class.getSimpleName();
    /**
     * Request code that ties the permission request to its result in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 2;
    private View view;
    private String warningNote,packageNumber,minwidth,minHeight,from;
    private String fromPackage="";
    /**
     * Parsed with Integer.parseInt every time the gallery is placed, so it must hold a decimal
     * integer; other text throws NumberFormatException.
     */
    private String limit="0";
    private String  productId="0";
    private String packageCategoryTitle="";
    private String packageProductTitle ="";
    /**
     * Starts as an empty list; the setter can replace it with any list, including null.
     */
    ArrayList<OrderItem> failedPics=new ArrayList<OrderItem>();
    /**
     * Set when the permission is asked for: the resume that follows the prompt asks no more.
     */
    private boolean permissionRequested;

    public ArrayList<OrderItem> getFailedPics() {
        return failedPics;
    }

    public void setFailedPics(ArrayList<OrderItem> failedPics) {
        this.failedPics = failedPics;
    }

    public static String getTAG() {
        return TAG;
    }

    public String getWarningNote() {
        return warningNote;
    }

    public void setWarningNote(String warningNote) {
        this.warningNote = warningNote;
    }

    public String getPackageNumber() {
        return packageNumber;
    }

    public void setPackageNumber(String packageNumber) {
        this.packageNumber = packageNumber;
    }

    public String getMinwidth() {
        return minwidth;
    }

    public void setMinwidth(String minwidth) {
        this.minwidth = minwidth;
    }

    public String getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(String minHeight) {
        this.minHeight = minHeight;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPackageCategoryTitle() {
        return packageCategoryTitle;
    }

    public void setPackageCategoryTitle(String packageCategoryTitle) {
        this.packageCategoryTitle = packageCategoryTitle;
    }

    public String getPackageProductTitle() {
        return packageProductTitle;
    }

    public void setPackageProductTitle(String packageProductTitle) {
        this.packageProductTitle = packageProductTitle;
    }

    public String getLimit() {
        return limit;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public String getFromPackage() {
        return fromPackage;
    }
    public void setFromPackage(String fromPackage) {
        this.fromPackage = fromPackage;
    }
    public String getFrom() {
        return from;
    }
    public void setFrom(String from) {
        this.from = from;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDestroyView() {
        if (view != null) {
            ViewUtils.releaseResourse(view);
        }
        super.onDestroyView();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        try{
            Field field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
            field.set(this, null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on every resume. The gallery is opened only into an empty container, and the return
     * from the permission prompt, whose result was already handled, checks nothing.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 permissions are granted at install time, so the gallery is placed
            // straight away, but only into an empty container so that later resumes do not stack a
            // second copy on the back stack.
            if (((ViewGroup) view.findViewById(R.id.imagesContainer)).getChildCount() == 0)
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.imagesContainer
                    , GalleryContainerFragment.newInstance(Integer.parseInt(limit),from), GalleryContainerFragment.FRAGMENT_NAME)
                    .addToBackStack(GalleryContainerFragment.FRAGMENT_NAME).commit();

        }else if (permissionRequested)
            permissionRequested = false;
        else
        checkPermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_selectedimages, container, false);

        return view;
    }
    private void checkPermission(){
        // Checks the storage permission and, when it is granted, places the gallery the same way
        // onResume does below API 23.
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // This is true after an earlier denial that did not block further prompts; in that
            // case the dialog explains first and its OK button makes the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showExplanation(getString(R.string.deny_permission_write), getString(R.string.access_to_externa_write_storage)
                        , Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
            } else {
                requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
            }
        } else if (((ViewGroup) view.findViewById(R.id.imagesContainer)).getChildCount() == 0) {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.imagesContainer
                    , GalleryContainerFragment.newInstance(Integer.parseInt(limit),from), GalleryContainerFragment.FRAGMENT_NAME)
                    .addToBackStack(GalleryContainerFragment.FRAGMENT_NAME).commit();



        }

    }
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        // Closing the dialog without pressing OK requests nothing and leaves permissionRequested
        // false, so the next resume checks again.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermission(permission, permissionRequestCode);
                            }
                        });
        builder.create().show();
    }

    private void requestPermission(String permissionName, int permissionRequestCode) {
        // Set before the system prompt opens; the resume that follows the prompt sees the flag,
        // clears it and skips checkPermission.
        permissionRequested = true;
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{permissionName}, permissionRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // An empty results array means the request was cancelled; a denial does nothing
                // here, and the next ordinary resume checks again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Unlike the resume paths, this does not check whether the container is empty
                    // before placing the gallery.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.imagesContainer
                            , GalleryContainerFragment.newInstance(Integer.parseInt(limit),from), GalleryContainerFragment.FRAGMENT_NAME)
                            .addToBackStack(GalleryContainerFragment.FRAGMENT_NAME).commit();

                }
            }
            break;
        }

    }
}
