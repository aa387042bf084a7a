package xyz.s614869.dinosaur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.s614869.dinosaur.TestNet.idle;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/** 提醒链：到点通知、通知按钮、整屏闹钟页、开机重排、桌面小组件。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemindersTest.FullScreen.class)
public class RemindersTest {

    /** Robolectric 的 NotificationManager 从不准整屏；这里当用户已允许，ok=false 即收回权限。 */
    @Implements(NotificationManager.class)
    public static class FullScreen extends ShadowNotificationManager {
        static boolean ok;
        @Implementation protected boolean canUseFullScreenIntent() { return ok; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notes = shadowOf(app.getSystemService(NotificationManager.class));
    private final long soon = System.currentTimeMillis() + 120_000;   // 两分钟后（按分钟截断）

    @Before public void setUp() {
        FullScreen.ok = true;
        Prefs.setLastCheck(app, System.currentTimeMillis());   // 不去查更新
    }

    // ---- 到点通知 ----
    @Test public void alarmFiresNotification() throws Exception {
        NotifyBridge page = page();
        sync(page, todo("j3", "交作业", false, 1, local(soon)));
        ScheduledAlarm a = alarms.getNextScheduledAlarm();
        Intent fire = shadowOf(a.operation).getSavedIntent();
        assertEquals("xyz.s614869.dinosaur.FIRE", fire.getAction());
        assertEquals(NotifyReceiver.class.getName(), fire.getComponent().getClassName());
        assertEquals(soon / 60_000 * 60_000, a.triggerAtTime);

        Notification n = post(a.operation);
        assertEquals("交作业", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(day(soon) + " · 该办了", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("知道了", n.actions[0].title.toString());
        assertEquals("10 分钟后再提醒", n.actions[1].title.toString());
        assertEquals(NotifyReceiver.CHANNEL, n.getChannelId());
        assertEquals(AlarmActivity.class.getName(),
            shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        // 免打扰（跨当前这一分钟）、关响铃 → 安静通道；关整屏开关、系统不准整屏 → 主通道；都不整屏
        Calendar c = Calendar.getInstance();
        int m = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        Prefs.setQuietOn(app, true);
        Prefs.setQuietFrom(app, (m + 1439) % 1440);
        Prefs.setQuietTo(app, (m + 2) % 1440);
        plain(a.operation, NotifyReceiver.CHANNEL_QUIET);
        Prefs.setQuietOn(app, false);
        Prefs.setSound(app, false);
        plain(a.operation, NotifyReceiver.CHANNEL_QUIET);
        Prefs.setSound(app, true);
        Prefs.setFullScreen(app, false);
        plain(a.operation, NotifyReceiver.CHANNEL);
        Prefs.setFullScreen(app, true);
        FullScreen.ok = false;
        plain(a.operation, NotifyReceiver.CHANNEL);

        // 办完了：不再定闹钟，迟到的那一下也不弹
        sync(page, todo("j3", "交作业", true, 1, local(soon)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.getSystemService(NotificationManager.class).cancelAll();
        a.operation.send();
        idle();
        assertEquals(0, notes.size());
    }

    // ---- 通知按钮 ----
    @Test public void notificationActions() throws Exception {
        Notification n = fired("j4", "倒垃圾");
        long t = System.currentTimeMillis();
        n.actions[1].actionIntent.send();          // 10 分钟后再提醒
        idle();
        assertEquals(0, notes.size());
        List<ScheduledAlarm> q = alarms.getScheduledAlarms();
        assertEquals(1, q.size());
        near(t + 600_000, q.get(0).triggerAtTime);

        n = post(q.get(0).operation);              // 又响了
        n.actions[0].actionIntent.send();          // 知道了
        idle();
        assertEquals(0, notes.size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // ---- 整屏闹钟页 ----
    @Test public void alarmPage() throws Exception {
        Intent full = shadowOf(fired("j5", "开家长会").fullScreenIntent).getSavedIntent();
        Vibrator vib = app.getSystemService(Vibrator.class);

        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, full).setup().get();
        assertEquals("开家长会", text(a.findViewById(R.id.a_text)));
        assertEquals(day(soon), text(a.findViewById(R.id.a_time)));
        assertTrue(shadowOf(vib).isVibrating());
        long t = System.currentTimeMillis();
        a.findViewById(R.id.a_snooze).performClick();   // 稍后提醒
        assertTrue(a.isFinishing());
        List<ScheduledAlarm> q = alarms.getScheduledAlarms();
        assertEquals(1, q.size());
        near(t + 600_000, q.get(0).triggerAtTime);
        assertEquals("j5", shadowOf(q.get(0).operation).getSavedIntent().getStringExtra("id"));

        // 页面还在时又一条到点（Android 先 pause，再 onNewIntent，再 resume）：换成新内容，始终只响一个铃；
        // 没时间写“到点了”，明早 0 点写“明天”。好的 → 关页、不再定闹钟；退到后台就停
        List<MediaPlayer> tones = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> tones.add(p));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        ActivityController<AlarmActivity> c = Robolectric.buildActivity(AlarmActivity.class, full).setup();
        c.pause().newIntent(new Intent(app, AlarmActivity.class).putExtra("id", "j5b").putExtra("text", "收作业")).resume();
        assertEquals("收作业", text(c.get().findViewById(R.id.a_text)));
        assertEquals("到点了", text(c.get().findViewById(R.id.a_time)));
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 24); midnight.set(Calendar.MINUTE, 0); midnight.set(Calendar.SECOND, 0); midnight.set(Calendar.MILLISECOND, 0);
        c.pause().newIntent(new Intent(app, AlarmActivity.class).putExtra("due", midnight.getTimeInMillis())).resume();
        assertEquals("明天 00:00", text(c.get().findViewById(R.id.a_time)));
        assertEquals(1, tones.stream().filter(MediaPlayer::isPlaying).count());
        c.get().findViewById(R.id.a_ok).performClick();
        assertTrue(c.get().isFinishing());
        assertEquals(q, alarms.getScheduledAlarms());
        c.pause();
        assertFalse(shadowOf(vib).isVibrating());
        assertEquals(0, tones.stream().filter(MediaPlayer::isPlaying).count());
    }

    // ---- 开机重排 ----
    @Test public void bootReschedules() throws Exception {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        View w = wm.getViewFor(wm.createWidget(TodoWidgetProvider.class, R.layout.widget_todo));
        long now = System.currentTimeMillis();
        TodoStore.saveJson(app, "[" + todo("open", "开会", false, 1, local(now + 3_600_000))
            + "," + todo("done", "已办", true, 1, local(now + 3_600_000))
            + "," + todo("late", "过期", false, 1, local(now - 120_000))
            + "," + todo("just", "刚到", false, 1, at("yyyy-MM-dd'T'HH:mm:ss", now - 10_000))   // 过点不到 30 秒：补响
            + "," + todo("any", "随便", false, 1, "") + "]");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));   // 办完的、过期两分钟的、没时间的不定
        idle();
        assertEquals(Set.of("open", "just"), alarmIds());
        assertEquals(2, ((ViewGroup) w.findViewById(R.id.w_list)).getChildCount());   // 小组件也刷新了

        // 清空队列；无关的广播（点名发给它）不动，时区变了再排一遍
        while (alarms.getNextScheduledAlarm() != null) { }
        app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED).setClass(app, BootReceiver.class));
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        assertEquals(Set.of("open", "just"), alarmIds());
    }

    // ---- 桌面小组件 ----
    @Test public void widget() {
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        View v = wm.getViewFor(wm.createWidget(TodoWidgetProvider.class, R.layout.widget_todo));
        assertEquals("嗷呜～今天清闲，想记点啥？", text(v.findViewById(R.id.w_empty)));
        assertEquals(View.GONE, v.findViewById(R.id.w_list).getVisibility());
        v.findViewById(R.id.w_add).performClick();   // ＋ → 待办页，直接新增
        assertEquals("https://dino.example/todo.html?add=1",
            shadowOf(app).getNextStartedActivity().getStringExtra("open"));

        long now = System.currentTimeMillis();
        TodoStore.saveJson(app, "[" + todo("b", "晚点", false, 1, local(now + 300_000))
            + "," + todo("a", "早点", false, 1, local(soon)) + "," + todo("x", "办完", true, 1, local(soon)) + "]");
        v = wm.getViewFor(wm.createWidget(TodoWidgetProvider.class, R.layout.widget_todo));
        rows(v, "早点", day(soon), "晚点", null);
        assertEquals(View.GONE, v.findViewById(R.id.w_more).getVisibility());

        TodoStore.saveJson(app, "[" + todo("n", "新的", false, 5, "") + "," + todo("p", "过了", false, 1, local(now - 3_600_000))
            + "," + todo("o", "旧的", false, 2, "") + "]");
        v = wm.getViewFor(wm.createWidget(TodoWidgetProvider.class, R.layout.widget_todo));
        rows(v, "过了", "已过期", "新的", "随时");   // 默认高度（150dp）放两行
        assertEquals("还有 1 条 · 点开看全部", text(v.findViewById(R.id.w_more)));
    }

    // ---- 清单 ----
    @Test public void manifestJoins() throws Exception {
        PackageManager pm = app.getPackageManager();
        for (Class<?> c : new Class<?>[] {NotifyReceiver.class, ActionReceiver.class, BootReceiver.class}) {
            pm.getReceiverInfo(new ComponentName(app, c), 0);   // 没登记就抛 NameNotFoundException
        }
        assertEquals(ActivityInfo.LAUNCH_SINGLE_INSTANCE,
            pm.getActivityInfo(new ComponentName(app, AlarmActivity.class), 0).launchMode);
        for (String act : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED}) {
            assertEquals(act, BootReceiver.class.getName(), pm.queryBroadcastReceivers(
                new Intent(act).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
        }
        assertEquals(R.xml.todo_widget_info, pm.getReceiverInfo(new ComponentName(app, TodoWidgetProvider.class),
            PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
    }

    // ---- helpers ----

    /** 像待办网页那样：带 OPEN_TODO 打开 MainActivity，取它挂在 WebView 上的 Android 接口。 */
    private NotifyBridge page() {
        Intent i = new Intent("xyz.s614869.dinosaur.OPEN_TODO").setClass(app, MainActivity.class)
            .putExtra("open", "https://dinosaur.example/todo.html");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (NotifyBridge) shadowOf(web).getJavascriptInterface("Android");
    }

    private void sync(NotifyBridge page, String todo) {
        page.sync("[" + todo + "]");
        idle();
    }

    /** 网页存一条两分钟后到点的待办，闹钟队列里它那条响了：返回贴出的通知（闹钟留在队列里）。 */
    private Notification fired(String id, String text) throws Exception {
        sync(page(), todo(id, text, false, 1, local(soon)));
        return post(alarms.peekNextScheduledAlarm().operation);
    }

    private Notification post(PendingIntent op) throws Exception {
        app.getSystemService(NotificationManager.class).cancelAll();
        op.send();
        idle();
        assertEquals(1, notes.size());
        return notes.getAllNotifications().get(0);
    }

    private void plain(PendingIntent op, String channel) throws Exception {
        Notification n = post(op);
        assertEquals(channel, n.getChannelId());
        assertNull(n.fullScreenIntent);
    }

    private void rows(View v, String... want) {
        ViewGroup list = v.findViewById(R.id.w_list);
        assertEquals(want.length / 2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(want[2 * i], text(list.getChildAt(i).findViewById(R.id.w_row_text)));
            if (want[2 * i + 1] != null) assertEquals(want[2 * i + 1], text(list.getChildAt(i).findViewById(R.id.w_row_time)));
        }
    }

    private Set<String> alarmIds() {
        Set<String> ids = new HashSet<>();
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) ids.add(shadowOf(a.operation).getSavedIntent().getStringExtra("id"));
        return ids;
    }

    private static String todo(String id, String text, boolean done, long created, String due) {
        return "{\"id\":\"" + id + "\",\"text\":\"" + text + "\",\"done\":" + done
            + ",\"created\":" + created + ",\"due\":\"" + due + "\"}";
    }

    /** 两分钟后可能已过零点 */
    private static String day(long ms) {
        return (at("yyyyMMdd", ms).equals(at("yyyyMMdd", System.currentTimeMillis())) ? "今天 " : "明天 ") + at("HH:mm", ms);
    }
    private static String local(long ms) { return at("yyyy-MM-dd'T'HH:mm", ms); }   // 网页的 due 格式
    private static String at(String pattern, long ms) { return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms)); }
    private static String text(View v) { return ((TextView) v).getText().toString(); }
    private static void near(long want, long got) { assertTrue(got + " vs " + want, Math.abs(got - want) < 5000); }
}
