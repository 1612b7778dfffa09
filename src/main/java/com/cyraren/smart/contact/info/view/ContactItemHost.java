/*
 * Builds one square ImageView per ContactItem, in list order, inside this LinearLayout. Each image
 * loads its item's URL through ImageLoading and reports taps to the listener given with the items.
 */
package com.cyraren.smart.contact.info.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyraren.smart.contact.info.model.ContactItem;
import com.cyraren.smart.contact.profile.adapter.ImageLoading;

import java.util.List;

/**
 * A row of pictures on another user's profile. A tap on one goes to the OnItemClickListener with
 * its item.
 */
public class ContactItemHost extends LinearLayout {
    public interface OnItemClickListener {
        void onClick(ContactItem item);
    }

    public ContactItemHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<ContactItem> items, final OnItemClickListener listener) {
        // Old pictures are removed first, so calling setItems again replaces the row instead of
        // extending it.
        removeAllViews();
        // Converts 72 dp to pixels; at density 2.0 each picture is 144 by 144 px.
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        for (final ContactItem item : items) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(size, size));
            ImageLoading.show(item.getUrl(), image);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the item captured for this view, so the listener gets the item rather
                    // than a view index.
                    listener.onClick(item);
                }
            });
        }
    }
}
