/*
 * Binds a list of saved client addresses to rows that show the address text, a favorite toggle and
 * a delete button. Rows are recycled through a view holder, and both buttons report the row
 * position back to the ClientAddresses activity, which owns the list and decides what a click
 * does.
 */
package com.raldanex.client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raldanex.client.R;
import com.raldanex.client.activities.ClientAddresses;
import com.raldanex.client.datasets.Addresses;

import java.util.ArrayList;

public class ClientAddressesListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ClientAddresses context;
    private final ArrayList<Addresses> items;

    public ClientAddressesListAdapter(ClientAddresses context, ArrayList<Addresses> items) {
        this.items = items;
        this.context = context;
        this.inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Addresses getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items before it are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when the list has none to recycle; the holder keeps the
        // looked-up views on the row's tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.client_addresses_list_item, parent, false);
            holder = new ViewHolder();
            holder.line1 = (TextView) convertView.findViewById(R.id.line1);
            holder.favorite = (ToggleButton) convertView.findViewById(R.id.favorite);
            holder.delete_btn = (ImageView) convertView.findViewById(R.id.delete_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String data = "";

        // An address with a non-empty name hides both buttons, and one with an empty name shows
        // them; the text is built the same way in either case, e.g. city "Cluj", street "Main", nr
        // "5" gives "Cluj, Main 5". name must be non-null here.
        if(getItem(position).name.length()>0){
            holder.favorite.setVisibility(View.GONE);
            holder.delete_btn.setVisibility(View.GONE);
            data = getItem(position).city +", " + getItem(position).street+" "+getItem(position).nr;
        }else{
            holder.favorite.setVisibility(View.VISIBLE);
            holder.delete_btn.setVisibility(View.VISIBLE);
            data = getItem(position).city +", " + getItem(position).street+" "+getItem(position).nr;
        }

        String details = "";

        // unit is the block and building the entrance, as in the order form (order_block, order_scara).
        // Both must be non-null. Example: unit "A", building "" gives "bloc A"; unit "", building
        // "2" gives " scara 2", which the trim turns into "scara 2".
        if(getItem(position).unit.length()>0){
            details = details + "bloc " + getItem(position).unit;
        }

        if(getItem(position).building.length()>0){
            details = details + " scara " +getItem(position).building;
        }

        details = details.trim();

        // The block and entrance text goes on a second line only when at least one of them was
        // set.
        if(details.length()>0)
            data = data+ "\n"+details;

        holder.line1.setText(data);
        // The toggle is checked only for status 1; any other value leaves it unchecked.
        holder.favorite.setChecked(getItem(position).status==1);

        // Listeners are set again on every bind so a recycled row reports its current position,
        // not the one it was first built for.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.notifyClick(position);
            }
        });

        holder.delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.deleteAddress(position);
            }
        });

        return convertView;
    }

    private class ViewHolder {
        TextView line1;
        ToggleButton favorite;
        ImageView delete_btn;
    }
}
