/*
 * Tests the phone-book friend screen against the server that ServerTestBase provides, editing that
 * server's profiles and sessions maps directly. A ContentProvider registered under the contacts
 * authority serves a two-entry phone book, and the server profile of bob carries the first number
 * with matching on. Each test opens the screen the way a user does, from the friend list, and
 * flips the matching switch. It then waits on the local flag, the server profile, the list, its
 * database and toasts.
 */
package com.cyraren.smart.contact.activity;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.cyraren.smart.AccountStorage;
import com.cyraren.smart.R;
import com.cyraren.smart.friend.activity.FriendActivity;
import com.cyraren.smart.main.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class LocalContactFriendActivityTest extends ServerTestBase {

    /** A phone book of two numbers; only the first belongs to a user with matching on. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Set by a test to make every query return no rows.
         */
        boolean empty;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Each row gives a number and then a name; MatrixCursor rejects a row whose length
            // differs from the column count, so the screen's query must ask for two columns in
            // that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!empty) {
                // This number carries a space and a hyphen, while bob's profile holds 13800000001,
                // so bob is found only if the screen strips them; Carol's number matches no
                // profile.
                cursor.addRow(new Object[]{"138 0000-0001", "Bobby"});
                cursor.addRow(new Object[]{"13900000002", "Carol"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private LocalContactFriendActivity activity;
    private PhoneBook phoneBook;

    /** Opens the phone-book friends from the friend list's header. */
    @Before
    public void openFromFriendList() {
        // Queries for ContactsContract.AUTHORITY now reach this provider instance, which is kept
        // so tests can set empty.
        phoneBook = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Map<String, String> bob = app.profiles.computeIfAbsent("bob", a -> new ConcurrentHashMap<>());
        bob.put("phone", "13800000001");
        bob.put("match", "true");
        FriendActivity friends = Robolectric.setupActivity(FriendActivity.class);
        friends.findViewById(R.id.local_contact_entry).performClick();
        // The screen is built from the intent that the header click started, so it gets the same
        // extras it would get in the app.
        activity = Robolectric.buildActivity(LocalContactFriendActivity.class,
                shadowOf(friends).getNextStartedActivity()).setup().get();
    }

    private void switchMatching() {
        activity.findViewById(R.id.match_switch).performClick();
    }

    @Test
    public void matchingOnFindsTheOneContactThatIsAUser() {
        switchMatching();
        await(AccountStorage::isContactMatchOn);
        assertEquals("true", app.profiles.get("alice").get("match"));
        // Advances the looper clock so that delayed work after the switch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> activity.adapter.getCount() == 1);
        assertEquals("bob", activity.contacts.getFirst().getId());
        assertEquals("Bobby", activity.contacts.getFirst().getContactname());
        assertEquals(1, activity.contactDao.getLocalContactList().size());

        ListView list = (ListView) activity.findViewById(R.id.contact_list);
        // getView with no recycled view inflates a fresh row, and a click on its avatar starts the
        // profile screen for that contact.
        activity.adapter.getView(0, null, list).findViewById(R.id.contact_head).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("account"));
    }

    @Test
    public void emptyPhoneBookEndsTheMatchAtOnce() {
        phoneBook.empty = true;
        switchMatching();
        await(AccountStorage::isContactMatchOn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The test expects the dialog shown during matching to be dismissed when there are no
        // numbers to look up.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.contacts.isEmpty());
    }

    @Test
    public void matchingOffClearsTheListAndTheDatabase() {
        // Runs the whole matching-on test first, so the list and the database hold bob when the
        // switch is turned off.
        matchingOnFindsTheOneContactThatIsAUser();
        switchMatching();
        await(() -> !AccountStorage.isContactMatchOn());
        assertTrue(activity.contacts.isEmpty());
        assertTrue(activity.contactDao.getLocalContactList().isEmpty());
        assertEquals("false", app.profiles.get("alice").get("match"));
    }

    @Test
    public void matchRefusedByTheServerIsReported() {
        switchMatching();
        await(AccountStorage::isContactMatchOn);
        // The server flag is set back to off after the switch was accepted but before the looper
        // is advanced, so the following match request finds matching off on the server.
        app.profiles.get("alice").put("match", "false");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> activity.getString(R.string.match_failed).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.contacts.isEmpty());
    }

    @Test
    public void refusedSwitchGoesBack() {
        // The server session no longer holds the client's token, so the switch request is refused
        // and the local flag stays off.
        app.sessions.get("alice").token = "another";
        switchMatching();
        await(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().startsWith("设置失败:"));
        assertFalse(AccountStorage.isContactMatchOn());
        assertTrue(activity.contacts.isEmpty());
    }
}
