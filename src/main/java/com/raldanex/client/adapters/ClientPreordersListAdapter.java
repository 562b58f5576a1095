/*
 * Adapts the caller's list of Preorder objects to rows showing the address with its number and the
 * pickup date. Rows are inflated once and recycled through a ViewHolder tag. The delete button
 * hands its row's preorder back to the owning ClientPreorders.
 */
package com.raldanex.client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldanex.client.R;
import com.raldanex.client.activities.ClientPreorders;
import com.raldanex.client.datasets.Preorder;

import java.util.ArrayList;

/**
 * Lists the client's preorders: address and pickup date, with a delete button that asks
 * ClientPreorders to delete the preorder (it confirms first).
 */
public class ClientPreordersListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Typed as ClientPreorders rather than Context so the delete button can call deletePreorder.
     */
    private final ClientPreorders context;
    /**
     * The caller's list itself, not a copy.
     */
    private final ArrayList<Preorder> items;

    public ClientPreordersListAdapter(ClientPreorders context, ArrayList<Preorder> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Preorder getItem(int position) {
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

        // Only new rows are inflated; recycled rows take their cached views from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.client_preorders_list_item, parent, false);
            holder = new ViewHolder();
            holder.address = (TextView) convertView.findViewById(R.id.preorderAddress);
            holder.date = (TextView) convertView.findViewById(R.id.preorderDate);
            holder.delete_btn = (ImageView) convertView.findViewById(R.id.delete_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Captured as final so the listener deletes the preorder bound in this call.
        final Preorder preorder = getItem(position);
        // The street address and its number are joined with one space.
        holder.address.setText(preorder.address + " " + preorder.nr);
        // The date text comes from getDateOrder rather than a raw field.
        holder.date.setText(preorder.getDateOrder());

        // Replaced on every bind so a recycled row deletes its current preorder.
        holder.delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.deletePreorder(preorder);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView address;
        TextView date;
        ImageView delete_btn;
    }
}
