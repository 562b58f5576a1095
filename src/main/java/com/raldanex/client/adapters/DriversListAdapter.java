/*
 * Binds a list of drivers to rows with the driver's name, a status icon and a delete button,
 * recycling rows through a view holder. A single showFavorites flag picks the same icon for every
 * row, and the delete button hands the driver to the ClientDrivers activity, which owns the list.
 */
package com.raldanex.client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldanex.client.R;
import com.raldanex.client.activities.ClientDrivers;
import com.raldanex.client.datasets.Driver;

import java.util.ArrayList;

public class DriversListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ClientDrivers context;
    private final ArrayList<Driver> items;

    /**
     * Defaults to false, so rows show the block icon until setShowFavorites(true) is called.
     */
    private boolean showFavorites;

    public DriversListAdapter(ClientDrivers context, ArrayList<Driver> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Driver getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.client_drivers_list_item, parent, false);
            holder = new ViewHolder();
            holder.blockButton = (ImageView) convertView.findViewById(R.id.blockButton);
            holder.driver = (TextView) convertView.findViewById(R.id.driver);
            holder.delete_btn = (ImageView) convertView.findViewById(R.id.delete_btn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon depends only on the flag, not on the driver, so all rows show the same image.
        if(showFavorites)
            holder.blockButton.setImageDrawable(context.getResources().getDrawable(R.drawable.star_big_filled));
        else
            holder.blockButton.setImageDrawable(context.getResources().getDrawable(R.drawable.block_selected));
        holder.driver.setText(getItem(position).name);


        holder.delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The driver is looked up when the click happens, so it is whatever item sits at
                // that position in the list at that moment.
                context.deleteDriver(getItem(position));
            }
        });

        return convertView;
    }

    private class ViewHolder {
        ImageView blockButton;
        TextView driver;
        ImageView delete_btn;
    }

    /**
     * Only stores the flag; rows already on screen keep their icon until the list is redrawn.
     */
    public void setShowFavorites(boolean showFavorites) {
        this.showFavorites = showFavorites;
    }
}
