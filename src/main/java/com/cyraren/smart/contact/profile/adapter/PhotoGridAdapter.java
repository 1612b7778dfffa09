/*
 * Binds a list of ProfilePhoto cells to a grid and keeps an editing flag that decides two things:
 * whether a trailing add cell is counted, and whether delete marks show. Taps go to the
 * PhotoActionListener. The add cell calls onAdd, a photo calls onChange only while editing, and a
 * delete mark calls onDelete. The adapter keeps the caller's list without copying it, so the
 * caller changes that list and then redraws through notifyDataSetChanged or setEditing.
 */
package com.cyraren.smart.contact.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.profile.model.ProfilePhoto;

import java.util.List;

/**
 * The photo wall. While editing, the "add" cell shows and each photo has a delete mark; a tap on
 * a photo changes it.
 */
public class PhotoGridAdapter extends BaseAdapter {
    /**
     * The adapter never changes the list itself, so each implementation has to update the list and
     * redraw.
     */
    public interface PhotoActionListener {
        void onAdd(Context context);

        void onChange(ProfilePhoto item);

        void onDelete(ProfilePhoto item);
    }

    private final Context context;
    private final List<ProfilePhoto> photos;
    private final PhotoActionListener listener;
    private boolean editing;

    public PhotoGridAdapter(Context context, List<ProfilePhoto> photos, PhotoActionListener listener) {
        this.context = context;
        this.photos = photos;
        this.listener = listener;
    }

    /**
     * Every cell is redrawn, because both the count and each cell's delete mark depend on the
     * flag.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The add cell is the last one and shows only while editing.
        int count = photos.size();
        // Only a last element marked as the add item is dropped. With three photos plus the add
        // cell (size 4), the count is 4 while editing and 3 otherwise; a list ending in a photo
        // keeps its full size.
        if (!editing && count > 0 && photos.get(count - 1).isAddItem()) {
            count--;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.profile_photo_item, parent, false);
        final ProfilePhoto photo = photos.get(position);
        ImageView image = (ImageView) cell.findViewById(R.id.photo_image);
        View delete = cell.findViewById(R.id.photo_delete);
        cell.findViewById(R.id.photo_add).setVisibility(photo.isAddItem() ? View.VISIBLE : View.GONE);
        // A recycled cell may still be loading its former photo.
        ImageLoading.loader(context).cancelDisplayTask(image);
        // Clearing the drawable keeps an add cell, or a cell without an image, from showing the
        // picture of the recycled cell.
        image.setImageDrawable(null);
        if (photo.isHasImage()) {
            // ImageLoading.show sets the default head first and loads only a non-empty URL, so a
            // photo with a null URL keeps the default head.
            ImageLoading.show(photo.getUrl(), image);
        }
        delete.setVisibility(editing && !photo.isAddItem() ? View.VISIBLE : View.GONE);
        // Both listeners are set again on each bind, since a recycled cell would otherwise still
        // act on the photo it showed before.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(photo);
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add cell answers even when not editing, but getCount hides it then, so in
                // practice it is only tapped while editing.
                if (photo.isAddItem()) {
                    listener.onAdd(context);
                } else if (editing) {
                    listener.onChange(photo);
                }
            }
        });
        return cell;
    }
}
