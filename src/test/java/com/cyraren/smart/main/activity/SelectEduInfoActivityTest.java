/*
 * Tests the education wizard against the stub server, with `server` and `app` coming from
 * ServerTestBase. open() starts alice's profile settings, clicks its education button, builds the
 * wizard from the intent that click started and waits until three provinces have loaded. Each test
 * picks a province, school, entry year and level by clicking lists and tabs, reading `step` as it
 * moves (0 on the province list, 1 once the school reply is in, 3 at the level choice, 4 at the
 * confirm step). Submits go through an OK dialog and are checked against `app.profiles`, including
 * what happens offline or on failed replies.
 */
package com.cyraren.smart.main.activity;

import static com.cyraren.smart.ServerTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyraren.smart.R;
import com.cyraren.smart.contact.activity.UserProfileSettingActivity;
import com.cyraren.smart.main.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

import stubserver.EduApi;

@RunWith(RobolectricTestRunner.class)
public class SelectEduInfoActivityTest extends ServerTestBase {

    /** Opens the wizard from the own profile's education button. */
    private SelectEduInfoActivity open() {
        UserProfileSettingActivity.start(RuntimeEnvironment.getApplication(), "alice");
        UserProfileSettingActivity settings = Robolectric.buildActivity(UserProfileSettingActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.edu_info).performClick();
        SelectEduInfoActivity activity = Robolectric.buildActivity(SelectEduInfoActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Provinces arrive in an asynchronous reply, so the wizard is only usable once all three
        // stub provinces are in the list.
        await(() -> activity.provinces.size() == 3);
        return activity;
    }

    /** Shanghai, its first school, last year's entry, the first level: the confirm step. */
    private void walkToConfirm(SelectEduInfoActivity activity) {
        // Index 1 is the province stored under key "31" on the stub server, whose first school is
        // the one picked next.
        shadowOf((ListView) activity.findViewById(R.id.edu_province_list)).performItemClick(1);
        await(() -> activity.step == 1);
        shadowOf((ListView) activity.findViewById(R.id.edu_school_list)).performItemClick(0);
        // Year tab index n means the current year minus n, as the summary check in the first test
        // shows for index 2.
        activity.findViewById(R.id.edu_year_1).performClick();
        activity.findViewById(R.id.edu_level_0).performClick();
        // The level click is the last choice, so the wizard reaches its confirm step synchronously
        // with no reply to wait for.
        assertEquals(4, activity.step);
    }

    @Test
    public void picksProvinceSchoolYearAndLevelThenSubmits() {
        SelectEduInfoActivity activity = open();
        shadowOf((ListView) activity.findViewById(R.id.edu_province_list)).performItemClick(1);
        // Clicking a province sends a request for its schools, and the step only advances when
        // that reply arrives.
        await(() -> activity.step == 1);
        assertEquals("复旦大学", activity.schools.get(0).toString());
        shadowOf((ListView) activity.findViewById(R.id.edu_school_list)).performItemClick(0);
        activity.findViewById(R.id.edu_year_1).performClick();
        // The school click and the year click have no server round trip, so the step is already 3
        // here.
        assertEquals(3, activity.step);
        // Back from the level step returns to the year step, where the year tabs show again.
        activity.findViewById(R.id.edu_back).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edu_year_tabs).getVisibility());
        activity.findViewById(R.id.edu_year_2).performClick();
        activity.findViewById(R.id.edu_level_0).performClick();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2);
        // The summary is "province school" on one line and "year level" on the next, with the year
        // computed as on the line above.
        assertEquals("上海 复旦大学\n" + year + " 本科", ((TextView) activity.findViewById(R.id.edu_summary)).getText().toString());

        activity.findViewById(R.id.edu_submit).performClick();
        // clickDialogButton from the base class presses the confirm dialog's OK, which starts the
        // submit.
        clickDialogButton(activity.getString(android.R.string.ok));
        // The wizard finishes only after the server accepts the submit, so the test waits before
        // reading the stored profile.
        await(activity::isFinishing);
        Map<String, String> profile = app.profiles.get("alice");
        assertEquals("复旦大学", profile.get("school"));
        assertEquals(year, profile.get("year"));
        assertEquals("本科", profile.get("level"));
    }

    @Test
    public void backAtTheFirstStepLeaves() {
        SelectEduInfoActivity activity = open();
        // At step 0 back has no earlier step to return to and closes the activity.
        activity.findViewById(R.id.edu_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmingOfflineSubmitsNothing() {
        SelectEduInfoActivity activity = open();
        walkToConfirm(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity treat the device as offline when the submit is
        // confirmed.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.edu_submit).performClick();
        clickDialogButton(activity.getString(android.R.string.ok));
        // The offline case is caught before any request, so the toast is checked at once without
        // waiting.
        assertEquals(activity.getString(R.string.network_is_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // getOrDefault covers alice having no profile map at all, which is the expected state when
        // nothing was sent.
        assertNull(app.profiles.getOrDefault("alice", Map.of()).get("school"));
    }

    @Test
    public void failedRepliesKeepTheWizardWhereItWas() {
        SelectEduInfoActivity activity = open();
        // Removing Shanghai's key makes the school request for province index 1 fail on the
        // server.
        server.area(EduApi.class).provinces.remove("31");
        shadowOf((ListView) activity.findViewById(R.id.edu_province_list)).performItemClick(1);
        // The settings screen's own card request may toast first, so wait for this reply's toast.
        await(() -> "加载信息失败:省份不存在".equals(ShadowToast.getTextOfLatestToast()));
        // A failed reply leaves the wizard on the province list.
        assertEquals(0, activity.step);

        // The value array holds the province name followed by its schools, so putting it back
        // restores the first school.
        server.area(EduApi.class).provinces.put("31", new String[]{"上海", "复旦大学"});
        walkToConfirm(activity);
        // Setting the session's issue time to zero makes the submit fail on the server, as the
        // failure toast awaited below shows.
        app.sessions.get("alice").issuedAt = 0;
        activity.findViewById(R.id.edu_submit).performClick();
        clickDialogButton(activity.getString(android.R.string.ok));
        await(() -> "信息提交失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(app.profiles.getOrDefault("alice", Map.of()).get("school"));
    }
}
