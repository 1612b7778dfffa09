package com.cyraren.smart.contact.activity;

import android.view.View;

import com.cyraren.smart.contact.profile.adapter.ProfileItemViewHolder;

class ItemRefreshRunnable implements Runnable {
    final UserProfileSettingActivity activity;
    final int position;

    ItemRefreshRunnable(UserProfileSettingActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        // Negative positions are ignored. The position is an adapter position; rows that are
        // off screen have no child view and are skipped.
        if (position >= 0) {
            View child = activity.listView.getChildAt(position - activity.listView.getFirstVisiblePosition());
            Object obj = child == null ? null : child.getTag();
            if (obj instanceof ProfileItemViewHolder) {
                ((ProfileItemViewHolder) obj).refresh();
            }
        }
    }
}
