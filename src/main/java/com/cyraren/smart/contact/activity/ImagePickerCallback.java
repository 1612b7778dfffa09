/*
 * Handles the add, change and delete actions of the profile photo grid. Add and change both open
 * the image picker for one image with a 720x720 crop. They differ only in title and request code
 * (16 for add, 15 for change), so the activity's result handling can tell them apart. Change first
 * records the tapped slot in currentPhotoIndex. Delete edits the photo list in place.
 */
package com.cyraren.smart.contact.activity;

import android.content.Context;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.profile.adapter.PhotoGridAdapter;
import com.cyraren.smart.contact.profile.model.ProfilePhoto;
import com.netease.nim.uikit.common.media.picker.PickImageHelper;

class ImagePickerCallback implements PhotoGridAdapter.PhotoActionListener {
        final UserProfileSettingActivity activity;

        ImagePickerCallback(UserProfileSettingActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onAdd(Context context) {
            PickImageHelper.PickImageOption option = new PickImageHelper.PickImageOption();
            option.titleResId = R.string.add_picture;
            option.multiSelect = false;
            option.crop = true;
            option.cropOutputImageHeight = 720;
            option.cropOutputImageWidth = 720;
            PickImageHelper.pickImage(activity, 16, option);
        }

        @Override
        public void onChange(ProfilePhoto item) {
            activity.currentPhotoIndex = item.getIndex();
            PickImageHelper.PickImageOption option = new PickImageHelper.PickImageOption();
            option.titleResId = R.string.change_picture;
            option.multiSelect = false;
            option.crop = true;
            option.cropOutputImageHeight = 720;
            option.cropOutputImageWidth = 720;
            PickImageHelper.pickImage(activity, 15, option);
        }

        @Override
        public void onDelete(ProfilePhoto item) {
            activity.currentPhotoIndex = item.getIndex();
            // remove(int) removes by position, so the index stored on the item must match its
            // place in the list.
            activity.photos.remove(activity.currentPhotoIndex);
            // Renumbers the items from 0 so indexes match list positions again; for example,
            // deleting slot 1 of items 0,1,2 leaves the other two numbered 0,1.
            int index = 0;
            for (ProfilePhoto pic : activity.photos) {
                pic.setIndex(index);
                index++;
            }
            // Restores the trailing add slot if the list no longer ends with one; the list must
            // still hold at least one item here.
            if (!activity.photos.get(activity.photos.size() - 1).isAddItem()) {
                ProfilePhoto last = new ProfilePhoto();
                last.setIndex(activity.photos.size());
                last.setHasImage(false);
                last.setAddItem(true);
                activity.photos.add(last);
            }
            // Flags the list as edited before the grid is redrawn.
            activity.photosChanged = true;
            activity.refreshPhotos();
        }
    }
