/*
 * Lists the friend accounts from FriendCache as plain text rows and refills them on each onResume,
 * so changes made on other screens show on return. A row tap opens UserProfileActivity for that
 * account, and the header entry opens LocalContactFriendActivity. The static start methods build
 * the Intent and can copy in the extras of another Intent.
 */
package com.cyraren.smart.friend.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.activity.LocalContactFriendActivity;
import com.cyraren.smart.contact.activity.UserProfileActivity;
import com.cyraren.smart.contact.helper.FriendCache;
import com.cyraren.smart.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's friends; a tap opens a friend's profile, the header the phone-book friends.
 */
public class FriendActivity extends Activity {
    /**
     * The adapter is backed by this list itself, so the list is changed in place and the adapter
     * notified rather than replaced.
     */
    private final List<String> friends = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    public static void start(Context context) {
        start(context, null);
    }

    /**
     * extras: a received Intent (such as a notification's) whose extras the screen gets.
     */
    public static void start(Context context, Intent extras) {
        Intent intent = new Intent(context, FriendActivity.class);
        // Only the extras bundle is copied, not the received Intent's action, data or flags; an
        // Intent without extras adds nothing.
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        Utils.startActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_activity);
        findViewById(R.id.local_contact_entry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalContactFriendActivity.start(FriendActivity.this);
            }
        });
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, friends);
        ListView list = (ListView) findViewById(R.id.friend_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so it matches the tapped
                // row until the next refill in onResume.
                UserProfileActivity.start(FriendActivity.this, friends.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and on each return, so friends added or removed while
        // another screen was in front show here.
        friends.clear();
        friends.addAll(FriendCache.getFriends());
        adapter.notifyDataSetChanged();
    }
}
