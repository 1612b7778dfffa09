/*
 * Opens the picture viewer on the profile activity's pictures list at the tapped item's position,
 * so item positions must match indices in that list.
 */
package com.cyraren.smart.contact.activity;

import com.cyraren.smart.contact.info.model.ContactItem;
import com.cyraren.smart.contact.info.view.ContactItemHost;

class ProfilePictureClickListener implements ContactItemHost.OnItemClickListener {
    final UserProfileActivity activity;

    ProfilePictureClickListener(UserProfileActivity activity) {
        this.activity = activity;
    }

    public void onClick(ContactItem item) {
        PictureViewerActivity.start(activity, activity.pictures, item.getPosition());
    }
}
