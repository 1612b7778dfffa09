/*
 * Lists phone-book friends who matched users of the app, starting from the matches stored in
 * LocalContactDao for the current account. onCreate builds the adapter, matchRunnable, the handler
 * and the switch. Changes of the switch go to MatchSwitchListener. The handler runs on the main
 * looper: it closes the progress dialog, then posts a list refresh for message 0 and shows a toast
 * for any other value. readLocalContacts supplies the normalised numbers and names from the
 * device's contacts.
 */
package com.cyraren.smart.contact.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.R;
import com.cyraren.smart.config.SessionConfig;
import com.cyraren.smart.contact.localcontact.LocalContact;
import com.cyraren.smart.contact.localcontact.LocalContactAdapter;
import com.cyraren.smart.contact.localcontact.LocalContactDao;
import com.cyraren.smart.util.Utils;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.netease.nim.uikit.common.ui.widget.SwitchButton;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Friends from the phone book: a switch turns matching on the app server on or off, and the
 * phone book's numbers are matched to users there. Matches are kept in the contact DAO.
 */
public class LocalContactFriendActivity extends Activity {
    Map<String, String> phoneNameMap = new HashMap<>();
    /**
     * The adapter is given this same list object, so new matches must be put into it in place for
     * the adapter to show them.
     */
    LinkedList<LocalContact> contacts;
    LocalContactDao contactDao;
    Handler handler;
    LocalContactAdapter adapter;
    SwitchButton matchSwitch;
    Runnable matchRunnable;

    public static void start(Context context) {
        context.startActivity(new Intent(context, LocalContactFriendActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_contact_friend_activity);
        // Stored matches are kept per account, using the session account as the key.
        contactDao = new LocalContactDao(this, SessionConfig.getAccount());
        contacts = contactDao.getLocalContactList();
        adapter = new LocalContactAdapter(this, contacts, new LocalContactAvatarClickListener(this));
        ((ListView) findViewById(R.id.contact_list)).setAdapter(adapter);
        matchRunnable = new LocalContactLoadRunnable(this);
        // 0: the matches are in contacts; 1: matching failed.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs for every message, so the progress dialog closes on success and on failure
                // alike.
                DialogMaker.dismissProgressDialog();
                if (msg.what == 0) {
                    post(new LocalContactRefreshRunnable(LocalContactFriendActivity.this));
                } else {
                    Utils.showShortToast(LocalContactFriendActivity.this, getString(R.string.match_failed));
                }
            }
        };
        matchSwitch = (SwitchButton) findViewById(R.id.match_switch);
        // The stored on/off state is applied before the listener is attached, so any change this
        // call reports reaches no listener.
        matchSwitch.setCheck(AccountStorage.isContactMatchOn());
        matchSwitch.setOnChangedListener(new MatchSwitchListener(this));
    }

    /**
     * The phone book's numbers (spaces and dashes dropped) with their names.
     */
    Map<String, String> readLocalContacts() {
        Map<String, String> map = new HashMap<>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                null, null, null);
        // A null cursor gives an empty map rather than an exception.
        if (cursor == null) {
            return map;
        }
        try {
            while (cursor.moveToNext()) {
                String phone = cursor.getString(0);
                if (phone != null) {
                    // Spaces and dashes are stripped: "123 456-7890" becomes "1234567890". When
                    // two rows share a number, the later row's name replaces the earlier one. Rows
                    // with a null number are skipped.
                    map.put(phone.replaceAll("[\\s-]", ""), cursor.getString(1));
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading a row throws.
            cursor.close();
        }
        return map;
    }
}
