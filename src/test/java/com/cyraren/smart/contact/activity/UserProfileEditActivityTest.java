/*
 * Drives the nickname editor, opened from the own profile list, against the server the base class
 * starts. It checks that a save trims the text and reaches both alice's profile on the server and
 * the user-info cache. It also checks that blank or offline saves are refused with a toast and
 * leave the cache unchanged, and that typing is cut at a length limit. Setup reuses the profile
 * screen's opener, so each test starts signed in as alice with the editor built from the intent
 * that the nickname row click started.
 */
package com.cyraren.smart.contact.activity;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.cyraren.smart.R;
import com.cyraren.smart.main.ServerTestBase;
import com.netease.nim.uikit.cache.NimUserInfoCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileEditActivityTest extends ServerTestBase {
    private UserProfileEditActivity activity;

    /** Opens the nickname editor from the own profile's nickname row. */
    @Before
    public void openNicknameEditor() {
        // Reuses the profile screen test's helper, which signs alice in and reaches the profile
        // through the home screen's avatar.
        UserProfileSettingActivity settings = UserProfileSettingActivityTest.openFromHome();
        ((ListView) settings.findViewById(R.id.profile_list)).performItemClick(null, UserProfileSettingActivity.ITEM_NICK, 0);
        // The editor is built from the intent the row click started, so it receives whatever
        // extras the profile screen put in it.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        activity = Robolectric.buildActivity(UserProfileEditActivity.class, intent).setup().get();
    }

    @Test
    public void nicknameGoesToTheCardAndTheServer() {
        // Leading and trailing spaces are typed on purpose: the server and the cache must both
        // receive the trimmed name.
        activity.editText.setText(" Alice Liddell ");
        activity.findViewById(R.id.edit_save).performClick();
        // The save goes over the network, so the test polls. getOrDefault keeps the check false,
        // instead of throwing, while alice has no profile on the server yet.
        await(() -> "Alice Liddell".equals(app.profiles.getOrDefault("alice", new java.util.HashMap<>()).get("nick")));
        assertEquals("Alice Liddell", NimUserInfoCache.getInstance().getUserInfo("alice").getName());
        // A successful save closes the editor.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyNicknameIsRefused() {
        String before = NimUserInfoCache.getInstance().getUserInfo("alice").getName();
        // After trimming, a text of only spaces is empty.
        activity.editText.setText("   ");
        activity.findViewById(R.id.edit_save).performClick();
        // Runs pending main-thread work so the toast is posted before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.nickname_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(before, NimUserInfoCache.getInstance().getUserInfo("alice").getName());
        // The editor stays open so the name can be corrected.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void nothingIsSavedWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click finds no connection, so nothing is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        String before = NimUserInfoCache.getInstance().getUserInfo("alice").getName();
        activity.editText.setText("Alice");
        activity.findViewById(R.id.edit_save).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.network_is_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(before, NimUserInfoCache.getInstance().getUserInfo("alice").getName());
    }

    @Test
    public void nicknameIsCutAtSixteenCountingWideCharactersTwice() {
        // Twenty letters are cut to sixteen. Ten CJK characters, each counted twice, are cut to
        // eight, since eight of them weigh 16.
        type("abcdefghijklmnopqrst");
        assertEquals("abcdefghijklmnop", activity.editText.getText().toString());
        type("一二三四五六七八九十");
        assertEquals("一二三四五六七八", activity.editText.getText().toString());
    }

    /** Types the text into an emptied field, one character at the cursor at a time. */
    private void type(String text) {
        activity.editText.setText("");
        for (char c : text.toCharArray()) {
            // One character is inserted at the cursor at a time, so the limit is met the way it is
            // while typing rather than on one whole paste.
            activity.editText.getText().insert(activity.editText.getSelectionEnd(), String.valueOf(c));
        }
    }
}
