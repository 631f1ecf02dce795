/*
 * Lists orders in a RecyclerView, showing each order's id, status and a reformatted creation date.
 * Rows come from the adapter's own list: the constructor copies items in, addNew extends it and
 * removeAll clears it, and neither method sends a change notification. A tap wraps the order with
 * Parceler under "orderData" and has the hosting HomeActivity open the order detail layout.
 */
package com.tallenex.tarikkhooneh.view.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallenex.tarikkhooneh.R;
import com.tallenex.tarikkhooneh.model.OrderData;
import com.tallenex.tarikkhooneh.utils.Utils;
import com.tallenex.tarikkhooneh.view.HomeActivity;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {

    /**
     * Must be a HomeActivity, because the click handler casts it to call navigate.
     */
    private Context context;
    private List<OrderData> orderList = new ArrayList<>();

    public OrdersAdapter(List<OrderData> orderList, Context context) {
        // Copies the orders so that the adapter's list does not depend on the caller's list.
        this.orderList.addAll(orderList);
        this.context = context;
    }

    @Override
    public OrdersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.orders_row_layout, parent, false);
        return new OrdersAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final OrderData orderData = orderList.get(position);
        // Appending an empty string turns the id into a String before it is set as text.
        holder.getTv_orderId().setText(orderData.getId() + "");
        holder.getTv_status().setText(orderData.getStatus());
        // Requires a non-null createdTime of at least ten characters, or substring throws. The
        // first ten characters are taken as year-month-day with dashes, and the dashes become
        // slashes before Utils.getFormetedDate formats the result.
        String date = orderData.getCreatedTime().substring(0, 10).replace("-", "/");
        String finalDate = Utils.getFormetedDate(date);
        holder.getTv_date().setText(finalDate);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("orderData", Parcels.wrap(orderData));
                ((HomeActivity) context).navigate(R.layout.fragment_order_detail, bundle, "");
            }
        });

    }

    /**
     * Appends the given orders in order and skips null or empty lists. The caller must notify the
     * RecyclerView afterwards.
     */
    public void addNew(List<OrderData> list) {
        if (list != null && list.size() > 0) {
            for (OrderData data : list
                    ) {
                orderList.add(data);
            }
        }
    }

    /**
     * Clears every row without notifying the RecyclerView.
     */
    public void removeAll() {
        orderList.clear();
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_orderId;
        TextView tv_date;
        TextView tv_status;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_orderId = (TextView) itemView.findViewById(R.id.tv_orderId);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_status = (TextView) itemView.findViewById(R.id.tv_status);
        }

        public TextView getTv_orderId() {
            return tv_orderId;
        }

        public void setTv_orderId(TextView tv_orderId) {
            this.tv_orderId = tv_orderId;
        }

        public TextView getTv_status() {
            return tv_status;
        }

        public void setTv_status(TextView tv_status) {
            this.tv_status = tv_status;
        }

        public TextView getTv_date() {
            return tv_date;
        }

        public void setTv_date(TextView tv_date) {
            this.tv_date = tv_date;
        }
    }
}
