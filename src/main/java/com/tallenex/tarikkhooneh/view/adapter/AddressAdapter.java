/*
 * Shows saved addresses as RecyclerView rows and lets each row be deleted on the server or picked
 * and handed back to the calling screen. Only active addresses are drawn; inactive ones stay in
 * the list as hidden rows. A delete goes through deleteAddress. On success it removes the matching
 * entry, redraws, shows the empty-list prompt when nothing is left, and caches the server's
 * returned list. On a 401 it calls refreshToken once, which stores the new token list and calls
 * deleteAddress again. The tokenRefreshed flag is shared by both methods and limits this to one
 * refresh before a delete succeeds.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.joanzapata.iconify.widget.IconTextView;
import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.core.Config;
import com.tallenex.tarikkhooneh.model.AddressDto;
import com.tallenex.tarikkhooneh.model.AddressModel;
import com.tallenex.tarikkhooneh.model.RegisterDetail;
import com.tallenex.tarikkhooneh.model.RegisterDto;
import com.tallenex.tarikkhooneh.model.ShippingMethodModel;
import com.tallenex.tarikkhooneh.network.GetApi;
import com.tallenex.tarikkhooneh.utils.SharePrefUtility;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.utils.cache.LocalCache;
import com.tallenex.tarikkhooneh.view.AddressActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

    private static final String TAG = AddressAdapter.class.getSimpleName();
    /**
     * A copy-on-write list lets deleteAddress remove an entry while looping over it, because the
     * loop walks a snapshot and so throws no ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<AddressModel> addressList = new CopyOnWriteArrayList<>();
    private Context context;
    private GetApi getApi;
    private boolean tokenRefreshed; //whether a 401 here has already been answered by a token refresh
    /**
     * Prompt view that is made visible with the add-address text once a delete leaves the list
     * empty.
     */
    private TextView textView;
    /**
     * A row tap returns a result only when this is an AddressActivity; under any other activity a
     * tap does nothing.
     */
    private AppCompatActivity activity;

    public AddressAdapter(CopyOnWriteArrayList<AddressModel> addressModels, Context context, GetApi getApi
            , TextView textView, AppCompatActivity activity) {
        // Only the elements are copied, so later adds or removes on the caller's list do not
        // change the rows.
        this.addressList.addAll(addressModels);
        this.context = context;
        this.getApi = getApi;
        this.textView = textView;
        this.activity = activity;
    }

    /**
     * Appends in order and ignores a null or empty list. It does not notify the RecyclerView, so
     * the caller must do that before the new rows show.
     */
    public void addNewAddresses(CopyOnWriteArrayList<AddressModel> addressModels) {
        if (addressModels != null && addressModels.size() > 0) {
            for (AddressModel address : addressModels) {
                addressList.add(address);
            }
        }
    }

    /**
     * Like addNewAddresses, this does not notify; the rows stay on screen until a notify call.
     */
    public void removeAll() {
        addressList.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.address_row_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder: >>>> addressList : " + addressList + " <<<<");
        // The position indexes the whole list, inactive entries included, because getItemCount
        // counts them too.
        AddressModel addressModel = addressList.get(position);
        Log.d(TAG, "onBindViewHolder: >>>> addressModel : " + addressModel + " <<<<");
        // A recycled row may hold another address, so an inactive one is hidden, not left as it was.
        if (addressModel.isActive()) {
            holder.itemView.setVisibility(View.VISIBLE);
            holder.getTv_address_detail().setText(addressModel.getAddressDetails());
            holder.getTv_address_title().setText(addressModel.getTitle());
            holder.getTv_address_reciever().setText(context.getString(R.string.address_reciever) + " : " +
                    addressModel.getReceiver_name() + " " + "(" + addressModel.getReceiver_phone() + ")");
            holder.getTv_address_postCode().setText(context.getString(R.string.address_postCode) + " " + addressModel.getPostalCode());
            // The listener is set again on each bind so it captures this row's id; a recycled row
            // will not delete the address it showed before.
            holder.getImg_delete().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteAddress(addressModel.getId());
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (activity instanceof AddressActivity) {
                        Intent intent = new Intent();
                        intent.putExtra("addressId", addressModel.getId());
                        intent.putExtra("addressTitle", addressModel.getTitle());
                        intent.putExtra("addressDetail", addressModel.getAddressDetails());
                        intent.putExtra("reciever_name" , addressModel.getReceiver_name());
                        intent.putExtra("reciever_phone" , addressModel.getReceiver_phone());
                        // The shipping methods go into the Intent as one Gson JSON string under
                        // "addressShippment", which the receiver has to parse back into a list.
                        List<ShippingMethodModel> shippingMethodModelList = addressModel.getCity().getShippingMethods();

                        Gson gson = new Gson();
                        String shippingList = gson.toJson(shippingMethodModelList);
                        intent.putExtra("addressShippment", shippingList);

                        // Config.ADDRESSES is the result code the caller sees. finish() closes the
                        // picker and returns these extras.
                        activity.setResult(Config.ADDRESSES, intent);
                        activity.finish();
                    }
                }
            });

        } else {
            holder.itemView.setVisibility(View.GONE);
        }

    }

    /**
     * Sends the delete for this id, and all list and UI updates happen in the async callback. The
     * id is final so the callback can match the entry and refreshToken can retry with it.
     */
    private void deleteAddress(final int id) {
        getApi.deleteAddress(id).enqueue(new Callback<AddressDto>() {
            @Override
            public void onResponse(Call<AddressDto> call, Response<AddressDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());
                if (response != null && response.isSuccessful()) {
                    // Clearing the flag after a success allows a later 401 to trigger a fresh
                    // refresh.
                    tokenRefreshed = false;
                    if (context != null) {
                        // Only the first entry with this id is removed. If none matches, the list
                        // stays the same but is still redrawn.
                        for (AddressModel addressModel : addressList) {
                            if (addressModel.getId() == id) {
                                addressList.remove(addressModel);
                                break;
                            }
                        }
                        notifyDataSetChanged();
                        if (addressList.size() == 0) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(context.getString(R.string.add_address));
                        }
                        // The server's results list replaces the "address-cache" entry. When
                        // results is null the old cache is left in place.
                        if (response.body().getData().getResults() != null) {
                            LocalCache.put("address-cache", response.body().getData().getResults());
                        }
                    }
                } else if (response != null && !response.isSuccessful() && context != null) {
                    if (response.code() == 401) {
                        // Without a stored token list there is nothing to refresh, and the delete
                        // is abandoned, as it is when the refreshed token is refused too.
                        RegisterDetail registerDetail = Utils.getTokenList();
                        // The flag is set before the refresh starts, so a second 401 on the
                        // retried delete stops instead of looping. The path is delete, 401,
                        // refresh, delete, 401, stop.
                        if (registerDetail != null && !tokenRefreshed) {
                            tokenRefreshed = true;
                            refreshToken(registerDetail.getToken(), registerDetail.getRefreshToken(), id);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AddressDto> call, Throwable t) {
                // A network failure is only logged, and the row stays in place.
                Log.d(TAG, "onFailure: deleteAddress " + t.getStackTrace().toString() + " " + t.getMessage());
            }
        });
    }

    /**
     * Sends the current token, refresh token and the id from Utils.getAdvertsimentId. If the
     * response is successful and its result flag is true, it saves the returned detail as JSON
     * under "token_list" and retries deleteAddress(id). Any other outcome leaves tokenRefreshed
     * set, so further 401s are not refreshed until a delete succeeds.
     */
    private void refreshToken(String token, String refToken, final int id) {
        RegisterDetail detail = new RegisterDetail();
        detail.setRefreshToken(refToken);
        detail.setToken(token);
        detail.setDevice_id(Utils.getAdvertsimentId());


        getApi.postRefreshToken(detail).enqueue(new Callback<RegisterDto>() {

            @Override
            public void onResponse(Call<RegisterDto> call, Response<RegisterDto> response) {
                Log.d(TAG, "onResponse() called with: call = [" + call + "], response = [" + response + "]");
                Log.d(TAG, "isSuccessful : " + response.isSuccessful() + " message : " + response.message() + " code : " + response.code() + " raw : " + response.raw());

                if (response != null && response.isSuccessful()) {
                    if (response.body().isResult()) {
                        if (context != null) {
                            SharePrefUtility.SaveConfig("token_list", new Gson().toJson(response.body().getDetail()));
                            deleteAddress(id);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<RegisterDto> call, Throwable t) {
                Log.d(TAG, "onFailure: getToken " + t.getStackTrace().toString() + " " + t.getMessage());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Inactive entries are counted, so positions match list indexes even though those rows are
        // hidden.
        return addressList.size();
    }

    /**
     * Looks up the row's views once per inflated layout so binding only has to set text and
     * listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_address_title;
        TextView tv_address_reciever;
        TextView tv_address_postCode;
        TextView tv_address_detail;
        IconTextView img_delete;

        public ViewHolder(View view) {
            super(view);
            tv_address_title = (TextView) view.findViewById(R.id.tv_address_title);
            tv_address_postCode = (TextView) view.findViewById(R.id.tv_address_postCode);
            tv_address_detail = (TextView) view.findViewById(R.id.tv_address_detail);
            img_delete = (IconTextView) view.findViewById(R.id.img_delete);
            tv_address_reciever = (TextView) view.findViewById(R.id.tv_address_reciever);
        }

        public TextView getTv_address_reciever() {
            return tv_address_reciever;
        }

        public void setTv_address_reciever(TextView tv_address_reciever) {
            this.tv_address_reciever = tv_address_reciever;
        }

        public IconTextView getImg_delete() {
            return img_delete;
        }

        public void setImg_delete(IconTextView img_delete) {
            this.img_delete = img_delete;
        }

        public TextView getTv_address_title() {
            return tv_address_title;
        }

        public void setTv_address_title(TextView tv_address_title) {
            this.tv_address_title = tv_address_title;
        }

        public TextView getTv_address_postCode() {
            return tv_address_postCode;
        }

        public void setTv_address_postCode(TextView tv_address_postCode) {
            this.tv_address_postCode = tv_address_postCode;
        }

        public TextView getTv_address_detail() {
            return tv_address_detail;
        }

        public void setTv_address_detail(TextView tv_address_detail) {
            this.tv_address_detail = tv_address_detail;
        }
    }
}
