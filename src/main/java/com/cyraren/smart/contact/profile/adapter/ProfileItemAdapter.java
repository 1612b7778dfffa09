/*
 * Supplies a fixed number of rows, each drawn by a ProfileItemViewHolder from the ValueSource by
 * its position. The holder is stored as the row's tag, so code holding a row can find its holder
 * and call refresh() after a value changes.
 */
package com.cyraren.smart.contact.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyraren.smart.R;

/**
 * The rows of the own-profile list, each with a ProfileItemViewHolder as the row's tag.
 */
public class ProfileItemAdapter extends BaseAdapter {
    private final Context context;
    private final ProfileItemViewHolder.ValueSource source;
    private final int count;

    public ProfileItemAdapter(Context context, ProfileItemViewHolder.ValueSource source, int count) {
        this.context = context;
        this.source = source;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and each call inflates a new row and holder, because a holder's
        // item index is fixed when it is built and a recycled row would keep its old index.
        View row = LayoutInflater.from(context).inflate(R.layout.profile_item, parent, false);
        ProfileItemViewHolder holder = new ProfileItemViewHolder(row, source, position);
        row.setTag(holder);
        holder.refresh();
        return row;
    }
}
