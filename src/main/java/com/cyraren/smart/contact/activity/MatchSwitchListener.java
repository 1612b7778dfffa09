/*
 * Listener for the contact-match switch that sends the new state to the server and leaves the
 * result to MatchSwitchCallback.
 */
package com.cyraren.smart.contact.activity;

import android.view.View;

import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.common.http.JoyCommClient2;
import com.cyraren.smart.config.SessionConfig;
import com.netease.nim.uikit.common.ui.widget.SwitchButton;

class MatchSwitchListener implements SwitchButton.OnChangedListener {
    final LocalContactFriendActivity activity;

    MatchSwitchListener(LocalContactFriendActivity activity) {
        this.activity = activity;
    }

    @Override
    public void OnChanged(View v, final boolean checkState) {
        //切换好友匹配
        if (AccountStorage.isContactMatchOn() != checkState) {
            // A request is sent only when the state differs from the stored setting, so setting
            // the switch to the value already stored sends nothing.
            JoyCommClient2.getInstance().setContactMatch(SessionConfig.getAccount(), SessionConfig.getToken(), checkState, new MatchSwitchCallback(this));
        }
    }
}
