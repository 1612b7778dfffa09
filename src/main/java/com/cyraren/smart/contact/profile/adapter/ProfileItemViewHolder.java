/*
 * Draws one profile row from a ValueSource for an item index fixed at construction; each refresh()
 * asks the source again for the label, the value and whether the value is an image URL.
 */
package com.cyraren.smart.contact.profile.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyraren.smart.R;

/**
 * One row of the own-profile list (label and value, or the avatar). refresh() reads the value
 * again, so a changed field redraws without rebinding the list.
 */
public class ProfileItemViewHolder {
    public interface ValueSource {
        String getLabel(int item);

        String getValue(int item);

        boolean isImage(int item);
    }

    private final ValueSource source;
    private final int item;
    private final TextView label;
    private final TextView value;
    private final ImageView image;

    public ProfileItemViewHolder(View row, ValueSource source, int item) {
        this.source = source;
        this.item = item;
        label = (TextView) row.findViewById(R.id.profile_item_label);
        value = (TextView) row.findViewById(R.id.profile_item_value);
        image = (ImageView) row.findViewById(R.id.profile_item_head);
    }

    public void refresh() {
        label.setText(source.getLabel(item));
        // Both branches set both visibilities, so a row whose item changes between text and image
        // shows only the right view; an image value that is null or empty leaves the default head.
        if (source.isImage(item)) {
            value.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            ImageLoading.show(source.getValue(item), image);
        } else {
            image.setVisibility(View.GONE);
            value.setVisibility(View.VISIBLE);
            value.setText(source.getValue(item));
        }
    }
}
