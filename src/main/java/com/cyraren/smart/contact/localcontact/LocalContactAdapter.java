/*
 * Binds a list of LocalContact entries to local_contact_item rows. The list is held by reference,
 * so changes to it show after notifyDataSetChanged, and the item id is just the position. Each
 * bind loads the avatar through ImageLoading and sets the phone-book name and nickname. It also
 * installs an avatar click listener that reports that row's contact to the OnClickEvent.
 */
package com.cyraren.smart.contact.localcontact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.profile.adapter.ImageLoading;

import java.util.List;

/**
 * Rows of matched phone-book contacts: avatar, phone-book name and nickname. A tap on the avatar
 * goes to the OnClickEvent.
 */
public class LocalContactAdapter extends BaseAdapter {
    public interface OnClickEvent {
        void onAvatarClick(LocalContact localContact);
    }

    private final Context context;
    private final List<LocalContact> contacts;
    private final OnClickEvent event;

    public LocalContactAdapter(Context context, List<LocalContact> contacts, OnClickEvent event) {
        this.context = context;
        this.contacts = contacts;
        this.event = event;
    }

    @Override
    public int getCount() {
        // Count and items come straight from the shared list, so it must not change without
        // notifying the adapter.
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; every field and the click listener are reset below, so nothing
        // from a previous contact carries over.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.local_contact_item, parent, false);
        final LocalContact lc = contacts.get(position);
        ImageView head = (ImageView) row.findViewById(R.id.contact_head);
        ImageLoading.show(lc.getHead(), head);
        // A new listener on each bind makes a recycled row report its current contact, not the one
        // it first showed.
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                event.onAvatarClick(lc);
            }
        });
        ((TextView) row.findViewById(R.id.contact_name)).setText(lc.getContactname());
        ((TextView) row.findViewById(R.id.contact_nick)).setText(lc.getNick());
        return row;
    }
}
