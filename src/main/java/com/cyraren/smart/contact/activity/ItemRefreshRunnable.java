package com.cyraren.smart.contact.activity;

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
        // Negative positions are ignored. The position counts visible children, so getChildAt
        // returns null if that row is off screen.
        if (position >= 0) {
            Object obj = activity.listView.getChildAt(position).getTag();
            if (obj instanceof ProfileItemViewHolder) {
                ((ProfileItemViewHolder) obj).refresh();
            }
        }
    }
}
