package xyz.s614869.dinosaur;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;

// 给网页用的桥。方法全挂 @JavascriptInterface，由网页直接调。
public class NotifyBridge {
    /**
     * The activity serves as the Context for every call and posts work to the UI thread; the
     * bridge keeps it for as long as the bridge lives.
     */
    private final MainActivity act;

    NotifyBridge(MainActivity act) { this.act = act; }

    // 网页一改动，把新的 items 整份塞过来。在这收：存下来，重排闹钟，顺手刷一下桌面小组件。
    @JavascriptInterface
    public void sync(final String json) {
        // Script calls arrive on a WebView worker thread, so the three steps run later on the main
        // thread, one after another.
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                TodoStore.saveJson(act, json);
                AlarmHelper.rescheduleAll(act);
                TodoWidgetProvider.refreshAll(act);
            }
        });
    }
    /**
     * Builds a one-line JSON object of 0/1 flags for the page, checking each permission only on
     * the API levels where it exists.
     */
    @JavascriptInterface
    public String status() {
        // These defaults are what gets reported when a check does not apply: below API 33 notify
        // is 1, below 31 exact is 1, below 26 chan is 1, below 34 full is 1; batt starts at 0.
        boolean notify = true, exact = true, chan = true, batt = false, full = true;
        // 前面一步出错后，后面的检查就不再做
        boolean skipRest = false;
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                notify = act.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
            }
            if (Build.VERSION.SDK_INT >= 31) {
                AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
                exact = am != null && am.canScheduleExactAlarms();
            }
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    NotifyReceiver.ensureChannels(nm);   // 先建出渠道
                    NotificationChannel ch = nm.getNotificationChannel(NotifyReceiver.CHANNEL);
                    // A missing channel counts as usable; only a channel the user turned down to
                    // importance 0 reports chan=0.
                    chan = ch == null || ch.getImportance() != 0;
                }
            }
        } catch (Exception e) {
            // If any of the first three checks throws, notify and exact keep whatever they held,
            // chan and batt are reported as 1, and full stays at its default of 1.
            batt = true;
            chan = true;
            skipRest = true;
        }
        if (!skipRest) {
            try {
                PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
                // A missing PowerManager reports batt=0.
                batt = pm != null && pm.isIgnoringBatteryOptimizations(act.getPackageName());
            } catch (Exception e) {
                batt = true;
                skipRest = true;
            }
        }
        if (!skipRest) {
            try {
                if (Build.VERSION.SDK_INT >= 34) {
                    NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
                    // An exception here leaves full at 1. A typical result:
                    // {"app":1,"notify":1,"exact":0,"chan":1,"batt":0,"full":1}.
                    if (nm != null) full = nm.canUseFullScreenIntent();
                }
            } catch (Exception ignored) {}
        }
        // app:恒为 1。notify:通知权限开没开。exact:能不能排精确闹钟。
        // chan:渠道是否没被关掉（IMPORTANCE_NONE=0）。batt:是否忽略电池优化。full:能不能弹整屏。
        return "{\"app\":1,\"notify\":" + (notify?1:0) + ",\"exact\":" + (exact?1:0)
            + ",\"chan\":" + (chan?1:0)
            + ",\"batt\":" + (batt?1:0) + ",\"full\":" + (full?1:0) + "}";
    }
    @JavascriptInterface public void openSettings() {
        act.runOnUiThread(new Runnable() { @Override public void run() {
            // A failed launch is swallowed, so the page never sees an error from this call.
            try { act.startActivity(new Intent(act, SettingsActivity.class)); } catch (Exception e) {}
        }});
    }
    @JavascriptInterface public void openDiagnose() {
        act.runOnUiThread(new Runnable() { @Override public void run() {
            try { act.startActivity(new Intent(act, DiagnoseActivity.class)); } catch (Exception e) {}
        }});
    }
    @JavascriptInterface
    public void enable() {
        act.runOnUiThread(new Runnable() { @Override public void run() {
            // Passes true through to the activity's own permission request.
            act.askNotificationPermission(true);
        }});
    }

    @JavascriptInterface
    public void toast(final String text) {
        act.runOnUiThread(new Runnable() { @Override public void run() {
            // A null text shows an empty toast instead of failing.
            android.widget.Toast.makeText(act, text == null ? "" : text, android.widget.Toast.LENGTH_SHORT).show();
        }});
    }

    // 测试提醒：马上推一条通知（不挂整屏），看看通知能不能弹出来。
    @JavascriptInterface
    public void test() {
        act.runOnUiThread(new Runnable() { @Override public void run() {
            // On API 33+ without notification permission, nothing is posted; the user gets a hint
            // and the permission prompt.
            if (Build.VERSION.SDK_INT >= 33 && act.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                android.widget.Toast.makeText(act, "通知权限还没开，先允许通知", android.widget.Toast.LENGTH_LONG).show();
                act.askNotificationPermission(true);
                return;
            }
            TodoStore.Item t = new TodoStore.Item();
            // A timestamp id gives each test its own id, so its hashCode normally lands in a
            // separate notification slot from earlier tests.
            t.id = "dino-test-" + System.currentTimeMillis();
            t.text = "提醒能弹出来了，到点就是这个样子";
            // Due is now, so the body shows the current time.
            t.due = System.currentTimeMillis();
            // false keeps the test from opening the full-screen alarm.
            NotifyReceiver.show(act, t, false);
            TodoWidgetProvider.refreshAll(act);
        }});
    }
}
