/*
 * Adapts the caller's list of Order objects to list rows showing address, date and driver. Rows
 * are inflated once and then recycled, with their child views cached in a ViewHolder tag. The
 * delete button hands its row's order back to the owning ClientOrders.
 */
package com.raldanex.client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldanex.client.R;
import com.raldanex.client.activities.ClientOrders;
import com.raldanex.client.datasets.Order;

import java.util.ArrayList;

/**
 * Lists the client's past orders: address, date and driver, with a delete button that asks
 * ClientOrders to delete the order (it confirms first).
 */
public class ClientOrdersListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Typed as ClientOrders rather than Context so the delete button can call deleteOrder.
     */
    private final ClientOrders context;
    /**
     * The caller's own list, not a copy, so its later changes appear on the next rebind.
     */
    private final ArrayList<Order> items;

    public ClientOrdersListAdapter(ClientOrders context, ArrayList<Order> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Order getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items shift.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and view lookup happen only for new rows; recycled rows get their holder back
        // from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.client_orders_list_item, parent, false);
            holder = new ViewHolder();
            holder.address = (TextView) convertView.findViewById(R.id.orderAddress);
            holder.date = (TextView) convertView.findViewById(R.id.orderDate);
            holder.driver = (TextView) convertView.findViewById(R.id.orderDriver);
            holder.delete_btn = (ImageView) convertView.findViewById(R.id.delete_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Captured as final so the listener refers to the order bound in this call.
        final Order order = getItem(position);
        holder.address.setText(order.address);
        holder.date.setText(order.date);
        holder.driver.setText(order.driver);

        // Replaced on every bind so a recycled row deletes its current order.
        holder.delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.deleteOrder(order);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView address;
        TextView date;
        TextView driver;
        ImageView delete_btn;
    }
}
