/*
 * Uploads a parcelled list of order-item images one at a time through GetApi.uploadImages and
 * reports each step by broadcast. onHandleIntent unwraps the list and starts index 0; every later
 * upload is started from the Retrofit callback of the previous one, so items go strictly in list
 * order and never overlap. The fields count, failedUpload, failedPics, retries, pos and
 * orderItemId are shared by the callbacks, retryOrFail and onProgressUpdate. When count reaches
 * the list size, broadcastEnd sends either the list of missing or failed items or an all-uploaded
 * signal.
 */
package com.tallenex.tarikkhooneh.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.tallenex.tarikkhooneh.core.Tarikkhooneh;
import com.tallenex.tarikkhooneh.model.OrderDto;
import com.tallenex.tarikkhooneh.model.OrderItem;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.ProgressRequestBody;

import java.io.File;
import java.util.ArrayList;

import okhttp3.MultipartBody;

import org.parceler.Parcels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UploadService extends IntentService implements ProgressRequestBody.UploadCallbacks {

    private static final String TAG = "UploadService";
    private GetApi getApi;
    private ArrayList<OrderItem> imageList;
    /**
     * Key under which the sender stores the Parcels-wrapped list inside the "data" bundle extra.
     */
    public static final String IMAGES_URL = "images-url";
    /**
     * Counts items handled so far, whether uploaded, failed or skipped for a missing file. Reaching
     * imageList.size() ends the chain.
     */
    int count = 0;
    /**
     * Number of items skipped or given up on; any nonzero value makes broadcastEnd send notexist
     * instead of uploadall.
     */
    int failedUpload = 0;
    /**
     * Position of the upload in progress, read by onProgressUpdate because the progress callback
     * carries no position of its own.
     */
    int pos=0;

    /**
     * Items collected for the final notexist broadcast.
     */
    ArrayList<OrderItem> failedPics=new ArrayList<>();
    /**
     * Item id of the upload in progress, also read by onProgressUpdate.
     */
    private int orderItemId=0;
    /**
     * Retries of the current upload so far; past MAX_RETRIES the item is reported failed.
     */
    private int retries = 0;
    /**
     * With 2, an item is tried at most three times: once, then two retries.
     */
    private static final int MAX_RETRIES = 2;


    public UploadService() {
        // The name is given to the IntentService worker thread.
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A missing bundle or an empty list means nothing is uploaded and no broadcast is sent.
        Bundle bundle = intent.getBundleExtra("data");
        if (bundle != null) {
            // Reverses the Parcels.wrap done by the sender.
            imageList = Parcels.unwrap(bundle.getParcelable(IMAGES_URL));
            // The cast needs the application object to be a Tarikkhooneh.
            getApi = ((Tarikkhooneh) getApplicationContext()).getApi();

            if (imageList != null && imageList.size() > 0)
                UploadImage(0);
        }
    }


    private void UploadImage(final int position) {
        if (imageList.size() >= position) {
            // Set before the request so progress broadcasts for this upload carry this position.
            pos=position;
            final OrderItem orderItem = imageList.get(position);

            Log.d(TAG, "UploadImage: orderItem : "+orderItem);
            orderItemId = orderItem.getItemId();

            final File file = new File(orderItem.getPath());
            Log.d(TAG, " FILE : " + file.getAbsolutePath()+" exists : " +file.exists());

            if (file.exists()) {
                // Passing this makes the body call onProgressUpdate as the file is written.
                ProgressRequestBody requestBody = new ProgressRequestBody(file,this);
                MultipartBody.Part image = MultipartBody.Part.createFormData("image", file.getName(), requestBody);

                // The file length goes as the size part and the order and item ids as path
                // segments; enqueue returns at once and the outcome arrives in the callback below.
                getApi.uploadImages(image, file.length(), imageList.get(position).getOrderId(), imageList.get(position).getItemId())
                        .enqueue(new Callback<OrderDto>() {
                            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
                            @Override
                            public void onResponse(Call<OrderDto> call, Response<OrderDto> response) {
                                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                                Log.d(TAG, "isSuccessful : "+response.isSuccessful()+" message : "+response.message()+" code : "+response.code()+" raw : "+response.raw());
                                if (response != null && response.isSuccessful()) {
                                  // A 2xx reply whose result is false is retried at the same
                                  // position, up to MAX_RETRIES times.
                                  if (response.body().isResult()) {
                                      count++;
                                      retries = 0;


                                      Log.d("uploadService", "upload successfully position= >>> " + position);

                                      // Announces each finished item with its position and item id
                                      // before the end check.
                                      Intent intent = new Intent();
                                      intent.setAction("com.tallenex.photoapp.complete");
                                      intent.putExtra("CompletePosition", position);
                                      intent.putExtra("CompleteOrderItem", imageList.get(position).getItemId());
                                      sendBroadcast(intent);

                                      // count also includes skipped files, so this can fire after
                                      // skips: then the missing ones are reported.
                                      if (count == imageList.size()) {
                                          broadcastEnd(position);
                                      } else {
                                          // Continues the chain from this callback rather than
                                          // from a loop, so only one request is in flight.
                                          UploadImage(position + 1);
                                      }
                                  } else {
                                      retryOrFail(position);
                                  }
                                } else {
                                    // Non-2xx replies take the same retry path as a false result.
                                    if (getApplicationContext() != null) {
                                        retryOrFail(position);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<OrderDto> call, Throwable t) {
                                // Network or conversion errors are retried like bad replies.
                                if (getApplicationContext() != null) {
                                    retryOrFail(position);
                                }
                            }
                        });

            } else {
                // A missing file counts as handled and failed at once: no request, no retry and no
                // per-item failed broadcast, it appears only in the final notexist list.
                count++;
                failedUpload++;
                failedPics.add(orderItem);

                if(count == imageList.size()){
                    broadcastEnd(position);
                }
                else {
                    // With 3 items and item 0 missing, count is 1, and 1 <= 2 lets item 1 start.
                    if (position + 1 <= imageList.size() - 1) {
                        UploadImage(position + 1);
                    }
                }
            }

        }
    }



    /*retries the upload at position up to MAX_RETRIES times; then the item is reported failed
     * and kept in failedPics, as a missing file is, and the chain goes on*/
    private void retryOrFail(int position) {
        // retries is shared across items: failures one and two retry the same position with
        // retries 1 and 2; the third failure reports the item, and the reset below gives the next
        // item a fresh budget.
        if (retries < MAX_RETRIES) {
            retries++;
            UploadImage(position);
            return;
        }
        retries = 0;
        count++;
        failedUpload++;
        failedPics.add(imageList.get(position));

        // Per-item failure broadcast, carrying the position and item id like the complete
        // broadcast.
        Intent intent = new Intent();
        intent.setAction("com.tallenex.photoapp.failed");
        intent.putExtra("failedPosition", position);
        intent.putExtra("failedOrderItem", imageList.get(position).getItemId());
        sendBroadcast(intent);

        // A failed last item can end the chain here, just as a successful one does in onResponse.
        if (count == imageList.size()) {
            broadcastEnd(position);
        } else {
            UploadImage(position + 1);
        }
    }

    /*once every image has been handled, broadcast the missing or failed images
     * as a parcelable bundle, or report completion if none are missing*/
    private void broadcastEnd(int position) {
        // notexist carries all skipped and failed items under failedUpload, plus the last position.
        if(failedUpload!=0){

            // failedPosition is the last handled position, not necessarily a failed one: with 3
            // items where item 1 is missing, the chain ends at 2 and sends failedPosition 2 with
            // failedPics holding item 1.
            Intent intent = new Intent();
            intent.setAction("com.tallenex.photoapp.notexist");
            intent.putExtra("failedPosition", position);

            Bundle bundle = new Bundle();
            // Wrapped with Parcels, so receivers must unwrap it the same way the list was
            // unwrapped on input.
            bundle.putParcelable("failedUpload", Parcels.wrap(failedPics));
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        else {
            // Sent only when no item was skipped or failed, and with no extras.
            Intent intent = new Intent();
            intent.setAction("com.tallenex.photoapp.uploadall");
            sendBroadcast(intent);
        }
    }

    /**
     * Every progress step is broadcast with the current pos and orderItemId, so a retried upload
     * reports the same position again from its start.
     */
    @Override
    public void onProgressUpdate(int percentage) {


        Log.d("uploadService", "onProgressUpdate: >>> " + percentage);
        Intent intent = new Intent();
        intent.setAction("com.tallenex.photoapp.progress");
        intent.putExtra("progress", percentage);
        intent.putExtra("position", pos);
        intent.putExtra("positionOrderItem", orderItemId);
        sendBroadcast(intent);

        Log.d("uploadService", "onProgressUpdate: Intent : "+intent+"   position: "+pos);

    }

    /**
     * Only logs; retry and failure handling rely on the Retrofit callbacks, not on this method.
     */
    @Override
    public void onError() {
        Log.d("uploadService", "onError: ");
    }

    /**
     * Only logs; the next upload is started from onResponse, not from here.
     */
    @Override
    public void onFinish() {
        Log.d(TAG, "onFinish() called");
    }


}
