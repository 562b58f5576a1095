/*
 * Shows a list of country phone prefixes, each row with the country name and its prefix, reusing
 * recycled rows through a view holder.
 */
package com.raldanex.client.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raldanex.client.R;
import com.raldanex.client.datasets.Prefix;

import java.util.ArrayList;

public class LocationPrefixListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<Prefix> items;

    public LocationPrefixListAdapter(Activity context, ArrayList<Prefix> items) {
        this.items = items;
        this.inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Prefix getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when none is offered for reuse; otherwise its saved holder is
        // read from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.client_country_prefix_details, parent, false);
            holder = new ViewHolder();
            holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
            holder.countryPrefix = (TextView) convertView.findViewById(R.id.country_prefix);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both texts are set on every bind, so a recycled row never keeps the previous item's
        // values.
        holder.countryPrefix.setText(getItem(position).prefix);
        holder.countryName.setText(getItem(position).country);

        return convertView;
    }

    private class ViewHolder {
        TextView countryName;
        TextView countryPrefix;
    }

}
