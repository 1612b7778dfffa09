/*
 * Applies the server's answer to a change of the contact-match switch: the switch and the stored
 * setting follow the returned value. Turning matching off clears the contacts in memory and in
 * storage. Turning it on shows a progress dialog and posts the activity's match runnable after 100
 * ms.
 */
package com.cyraren.smart.contact.activity;

import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.common.http.Callbacks;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;

class MatchSwitchCallback implements Callbacks.ResultCallback {
    final MatchSwitchListener parent;

    MatchSwitchCallback(MatchSwitchListener parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Object object) {
        handleSwitchResult((Boolean) object);
    }

    private void handleSwitchResult(Boolean result) {
        parent.activity.matchSwitch.setCheck(result);
        AccountStorage.setContactMatchOn(result);
        if (!result) {
            parent.activity.contacts.clear();
            parent.activity.contactDao.deleteAll();
            parent.activity.adapter.notifyDataSetChanged();
        } else {
            DialogMaker.showProgressDialog(parent.activity, "正在匹配好友...");
            parent.activity.handler.postDelayed(parent.activity.matchRunnable, 100L);
        }
    }

    @Override
    public void onFailed(String code, String errorMsg) {
        // Resetting from AccountStorage undoes the user's change, because the stored value was not
        // modified on failure.
        parent.activity.matchSwitch.setCheck(AccountStorage.isContactMatchOn());
        Utils.showShortToast(parent.activity, "设置失败:" + errorMsg);
    }
}
