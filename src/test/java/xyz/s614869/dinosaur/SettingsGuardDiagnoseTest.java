/*
 * Robolectric tests for the settings screen, the PIN gate in front of the quiz screen, and the
 * diagnose screen. Each test seeds state through the app's own helpers, builds the activity with
 * setup(), then drives it by finding TextViews by label with TestNet.find and clicking them or
 * their parent rows. Dialogs are fetched through Robolectric's latest-dialog shadows, so each
 * lookup must come right after the click that opened that dialog. The time-picker and PIN loops
 * call TestNet.idle so that queued main-thread work runs before the next step or assert.
 */
package xyz.s614869.dinosaur;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xyz.s614869.dinosaur.TestNet.find;
import static xyz.s614869.dinosaur.TestNet.idle;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsGuardDiagnoseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View root(Activity a) { return a.getWindow().getDecorView(); }
    /**
     * Clicks the container that holds the label rather than the label itself, which is how the
     * rows are clicked here; if no TextView starts with the label, find gives null and getParent
     * throws a NullPointerException.
     */
    private static void click(Activity a, String label) { ((View) find(root(a), label).getParent()).performClick(); }

    @Test public void settingsRowsChangePrefsAndAlarms() {
        // Now rounded down to a whole minute plus two hours, e.g. 10:37:25 gives 12:37:00, so the
        // 10-minute advance later lands exactly on due minus 600000 ms and is still in the future.
        long due = System.currentTimeMillis() / 60000 * 60000 + 2 * 3600_000L;
        TodoStore.saveJson(app, "[{\"id\":\"s1\",\"text\":\"家访\",\"done\":false,\"created\":1,\"due\":\"" + TodoStore.dueLocal(due) + "\"}]");
        AlarmHelper.rescheduleAll(app);
        // Starts unlocked because the last step re-locks through the settings row and expects that
        // row to disappear.
        Prefs.markUnlocked(app);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The three toggles are clicked on their labels; after one click each, full-screen and
        // sound read off and quiet hours read on.
        find(root(a), "整屏提醒").performClick();
        find(root(a), "响铃").performClick();
        find(root(a), "免打扰").performClick();
        assertFalse(Prefs.fullScreen(a));
        assertFalse(Prefs.sound(a));
        assertTrue(Prefs.quietOn(a));

        click(a, "提前提醒");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("准点", "5 分钟", "10 分钟", "15 分钟", "30 分钟"),
            Arrays.asList(Arrays.stream(shadowOf(d).getItems()).map(CharSequence::toString).toArray()));
        // Item 2 is the 10-minute choice: it is stored as 10 and the one alarm moves to due minus
        // 600000 ms, e.g. 12:37:00 fires at 12:27:00, and the row's summary shows the value with a
        // trailing arrow.
        shadowOf(d).clickOnItem(2);
        assertEquals(10, Prefs.advance(a));
        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        assertEquals(1, am.getScheduledAlarms().size());
        assertEquals(due - 600_000L, am.getScheduledAlarms().get(0).getTriggerAtMs());
        assertNotNull(find(root(a), "10 分钟 ›"));

        // Both quiet-hours labels start with a full-width space; find matches by prefix, so that
        // space must be kept.
        String[] rows = { "　从", "　到" };
        for (int i = 0; i < 2; i++) {
            click(a, rows[i]);
            TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Minute is 5 + i, giving 21:05 for the first row and 21:06 for the second.
            t.updateTime(21, 5 + i);
            t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Flushes the main looper so the picked time is handled before the next row is
            // clicked.
            idle();
        }
        // Quiet times are stored as minutes after midnight: 21 * 60 + 5 = 1265.
        assertEquals(21 * 60 + 5, Prefs.quietFrom(a));
        assertEquals(21 * 60 + 6, Prefs.quietTo(a));
        assertNotNull(find(root(a), "21:05 ›"));
        assertNotNull(find(root(a), "21:06 ›"));

        click(a, "重新上锁");
        assertFalse(Prefs.unlocked(a));
        assertNull(find(root(a), "重新上锁"));
    }

    /** 锁着时弹 PIN 框；错的/取消关页，对的解锁并重开出题页 */
    @Test public void quizAsksForPinWhileLocked() {
        // Three rounds in order: a wrong PIN, cancel (null), then the PIN that unlocks; each round
        // locks again first, so the dialog shows every time.
        String[] pins = { "1234", null, "9890" };
        for (String pin : pins) {
            Prefs.lockNow(app);
            ActivityController<QuizActivity> c = Robolectric.buildActivity(QuizActivity.class).setup();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("请输入解锁密码", shadowOf(d).getTitle().toString());
            // Behind the dialog the quiz content is not built yet, so its label is absent.
            assertNull(find(root(c.get()), "换题库"));
            if (pin == null) d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            else {
                ((EditText) shadowOf(d).getView()).setText(pin);
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle();
            // Both the wrong PIN and cancel finish the activity; only the wrong PIN also shows a
            // toast.
            if (!"9890".equals(pin)) {
                assertTrue(c.get().isFinishing());
                if (pin != null) assertEquals("密码不对", ShadowToast.getTextOfLatestToast());
                continue;
            }
            // The correct PIN unlocks, keeps the activity open and builds the quiz content.
            assertTrue(Prefs.unlocked(app));
            assertFalse(c.get().isFinishing());
            assertNotNull(find(root(c.get()), "换题库"));
        }
    }

    /**
     * Without the notification permission the row shows a cross and an action that opens the
     * notification settings for this package. After the grant, a new activity shows a tick and no
     * action.
     */
    @Test public void diagnoseShowsNotificationPermission() {
        Activity a = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        assertNull(find(root(a), "✔ 通知权限"));
        View row = (View) find(root(a), "✘ 通知权限").getParent();
        find(row, "去开启").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Grants the permission named by MainActivityTest.NOTIFY and builds a fresh activity, so
        // its rows are made against the new permission state.
        shadowOf(app).grantPermissions(MainActivityTest.NOTIFY);
        a = Robolectric.buildActivity(DiagnoseActivity.class).setup().get();
        row = (View) find(root(a), "✔ 通知权限").getParent();
        assertNull(find(row, "去开启"));
    }
}
