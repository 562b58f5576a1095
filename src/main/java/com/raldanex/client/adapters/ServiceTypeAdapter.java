/*
 * Adapts a list of ServiceType objects to rows with an image, name, price and check box. Rows are
 * recycled through a ViewHolder tag. Every field is rebound from the model on each call, so the
 * list shows isChecked however it was changed elsewhere.
 */
package com.raldanex.client.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldanex.client.R;
import com.raldanex.client.activities.ClientTaxiClient;
import com.raldanex.client.datasets.ServiceType;

import java.util.ArrayList;

/**
 * Lists the service types to choose from when ordering. The check box only shows isChecked; the
 * row click in AlertManager.selectServiceType toggles it.
 */
public class ServiceTypeAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final ArrayList<ServiceType> items;

    /**
     * The activity is used only to get the inflater and is not stored.
     */
    public ServiceTypeAdapter(ClientTaxiClient context, ArrayList<ServiceType> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ServiceType getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and view lookup happen once per new row; recycled rows reuse the holder in
        // their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.client_service_type_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.serviceImage);
            holder.name = (TextView) convertView.findViewById(R.id.serviceName);
            holder.price = (TextView) convertView.findViewById(R.id.servicePrice);
            holder.checked = (CheckBox) convertView.findViewById(R.id.serviceChecked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ServiceType service = getItem(position);
        // The drawable is chosen from the name; 0, when parsing stopped early, clears the image.
        holder.image.setImageResource(service.service_image_int);
        holder.name.setText(service.service_name);
        holder.price.setText(service.service_price);
        // The box is set from the model on every bind; without this, a recycled row would keep the
        // previous service's tick.
        holder.checked.setChecked(service.isChecked);

        return convertView;
    }

    private class ViewHolder {
        ImageView image;
        TextView name;
        TextView price;
        CheckBox checked;
    }
}
