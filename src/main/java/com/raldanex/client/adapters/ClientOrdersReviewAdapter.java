/*
 * Adapts a list of OrdersReviews to rows showing the reviewer's full name, a rating bar and the
 * review text. Rows are inflated once and recycled, with the three child views cached in a
 * ViewHolder tag. Every field is set on each bind, so a recycled row keeps nothing from its
 * previous review.
 */
package com.raldanex.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.raldanex.client.R;
import com.raldanex.client.datasets.OrdersReviews;

import java.util.ArrayList;

/**
 * Lists a driver's reviews: the reviewer's name, the rating and the text.
 */
public class ClientOrdersReviewAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Held by reference, so changes to the caller's list appear on the next rebind.
     */
    private final ArrayList<OrdersReviews> items;

    public ClientOrdersReviewAdapter(Context context, ArrayList<OrdersReviews> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OrdersReviews getItem(int position) {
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

        // Only a new row is inflated and looked up; a recycled one reuses the holder stored in its
        // tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.client_orders_review_item, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.reviewItemName);
            holder.rating = (RatingBar) convertView.findViewById(R.id.reviewItemRating);
            holder.review = (TextView) convertView.findViewById(R.id.reviewItemText);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrdersReviews review = getItem(position);
        // Name and surname are joined with one space; an empty surname leaves a trailing space.
        holder.name.setText(review.name + " " + review.surname);
        holder.rating.setRating(review.rating);
        holder.review.setText(review.review);

        return convertView;
    }

    private class ViewHolder {
        TextView name;
        RatingBar rating;
        TextView review;
    }
}
