/*
 * Lets the signed-in user change their IM nickname in a single text field. onCreate reads the
 * session account and token, fills the field from that account's cached IM card and wires a save
 * listener, plus a length watcher for the nickname type. Those listeners call back into saveValue,
 * which shows a progress dialog and sends the text as the card's Name field through
 * EduInfoSubmitter.updateNimInfo. The value is also handed to ProfileUpdateCallback, and
 * onUpdateSuccess closes the screen.
 */
package com.cyraren.smart.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.cyraren.smart.R;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.contact.helper.EduInfoSubmitter;
import com.netease.nim.uikit.cache.NimUserInfoCache;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;

/**
 * Edits one field of the own profile (the nickname): saved to the IM card, then to the app server.
 */
public class UserProfileEditActivity extends Activity {
    static final int EDIT_NICKNAME = 1;
    private static final String EXTRA_EDIT_TYPE = "editType";

    EditText editText;
    int editType;
    String account;
    String token;

    public static void start(Context context, int editType) {
        Intent intent = new Intent(context, UserProfileEditActivity.class);
        intent.putExtra(EXTRA_EDIT_TYPE, editType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_edit_activity);
        // A missing extra falls back to EDIT_NICKNAME, so starting without a type still edits the
        // nickname.
        editType = getIntent().getIntExtra(EXTRA_EDIT_TYPE, EDIT_NICKNAME);
        account = SessionConfig.getAccount();
        token = SessionConfig.getToken();
        editText = (EditText) findViewById(R.id.edit_text);
        NimUserInfo info = NimUserInfoCache.getInstance().getUserInfo(account);
        // With no cached card or no name, the field starts empty rather than showing "null".
        if (info != null && info.getName() != null) {
            editText.setText(info.getName());
            // Puts the cursor after the last character so typing appends to the current name.
            editText.setSelection(editText.length());
        }
        if (editType == EDIT_NICKNAME) {
            editText.addTextChangedListener(new NicknameLengthWatcher(this));
        }
        findViewById(R.id.edit_save).setOnClickListener(new ProfileEditSaveClickListener(this));
    }

    void saveValue(String value) {
        DialogMaker.showProgressDialog(this, "", true);
        EduInfoSubmitter.updateNimInfo(UserInfoFieldEnum.Name, value, new ProfileUpdateCallback(this, value));
    }

    void onUpdateSuccess() {
        finish();
    }
}
