/*
 * Dispatches clicks from the profile screen's action buttons by view id to the activity's chat,
 * add-friend or remove-friend action. Ids other than those three are ignored.
 */
package com.cyraren.smart.contact.activity;

import android.view.View;

import com.cyraren.smart.R;

class ProfileActionClickListener implements View.OnClickListener {
    final UserProfileActivity activity;

    ProfileActionClickListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.friend_chat:
                activity.startChat();
                break;
            case R.id.friend_profile_add:
                activity.addFriend();
                break;
            case R.id.friend_profile_remove:
                activity.removeFriend();
                break;
        }
    }
}
