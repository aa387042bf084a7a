/*
 * Turns a fired alarm into a notification: onReceive looks the item up by its "id" extra and calls
 * show() if the item exists and is not done. show() picks the loud or quiet channel from Prefs and
 * adds "done" and "snooze" buttons that go to ActionReceiver. When allowed, it also attaches a
 * full-screen intent to AlarmActivity. The item's id hash is the notification id and the tap
 * request code, and prefixed hashes key the other PendingIntents, so each item has one
 * notification slot. ensureChannels() runs on every show() and from NotifyBridge.status().
 */
package xyz.s614869.dinosaur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

// 闹钟到点的广播：找到那条待办、还没办完就弹通知。
public class NotifyReceiver extends BroadcastReceiver {
    public static final String ACTION_FIRE = "xyz.s614869.dinosaur.FIRE";
    // 主通道：能响能振动能横幅。
    public static final String CHANNEL = "dino_todo_v3";
    // 免打扰时段走的安静通道：同一份提醒不能没了，但不能在你睡觉时嘭一声。
    public static final String CHANNEL_QUIET = "dino_todo_v3_quiet";

    @Override
    public void onReceive(Context ctx, Intent it) {
        // A null intent passes a null id to the lookup.
        TodoStore.Item t = TodoStore.find(ctx, it == null ? null : it.getStringExtra("id"));
        if (t != null && !t.done) show(ctx, t, true);   // 响（含免打扰降级）
        // The widget is refreshed even when nothing was shown.
        TodoWidgetProvider.refreshAll(ctx);             // 刷新桌面小组件
    }

    // 默认允许整屏提醒
    public static void show(Context ctx, TodoStore.Item t) { show(ctx, t, true); }

    // allowFullScreen 为 false 时不挂整屏提醒
    public static void show(Context ctx, TodoStore.Item t, boolean allowFullScreen) {
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A missing manager or item makes this a no-op; t.id must be non-null, since its hashCode
        // is taken below.
        if (nm == null || t == null) return;
        ensureChannels(nm);

        // 免打扰时段 或 总开关关了：只往通知栏轻轻留一条，不弹、不亮、不整屏
        boolean quiet = !Prefs.sound(ctx) || Prefs.inQuiet(ctx);
        // 全屏罩子：开了总开关、不在安静期、且调用方允许
        boolean full = allowFullScreen && Prefs.fullScreen(ctx) && !quiet;

        // Below API 26 the channel name is unused; quiet then works through the priority and the
        // defaults set further down.
        String channel = quiet ? CHANNEL_QUIET : CHANNEL;
        // A second show() for the same item replaces its earlier notification instead of stacking
        // a new one.
        int notifId = t.id.hashCode();
        Intent open = new Intent(ctx, MainActivity.class);
        open.setAction("xyz.s614869.dinosaur.OPEN_TODO");
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP brings back
        // an existing MainActivity instead of stacking another.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("open", "https://dinosaur.example/todo.html");
        // FLAG_UPDATE_CURRENT refreshes the extras of the item's existing PendingIntent; API 31+
        // requires a mutability flag, hence IMMUTABLE.
        PendingIntent tap = PendingIntent.getActivity(ctx, notifId, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = t.text == null ? "" : t.text.trim();
        if (title.isEmpty()) title = "有件事到点了";
        // A 75-character text becomes its first 60 characters plus "…", 61 in all; a blank text
        // falls back to the default title above.
        if (title.length() > 60) title = title.substring(0, 60) + "…";
        String when = TodoStore.timeText(t.due);
        // If timeText returns an empty string for the due time, the body falls back to a plain
        // prompt.
        String body = when.isEmpty() ? "点开看看" : when + " · 该办了";

        // The channel constructor exists only from API 26.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_notify)
         .setContentTitle(title)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(title + "\n" + body))
         .setAutoCancel(true)
         .setContentIntent(tap)
         .setCategory(Notification.CATEGORY_ALARM)
         .setVisibility(Notification.VISIBILITY_PUBLIC)   // 锁屏直接亮内容，不是「有一条通知」四个字
         .setPriority(quiet ? Notification.PRIORITY_LOW : Notification.PRIORITY_MAX)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true);

        // 通知栏上的按钮：知道了 / 10 分钟后再提醒
        b.addAction(R.drawable.ic_notify, "知道了",
            actionPi(ctx, t.id, ActionReceiver.A_DONE));
        // The request code is action + ":" + id, so the two buttons of one item get separate
        // PendingIntents and do not overwrite each other's extras.
        b.addAction(R.drawable.ic_notify, "10 分钟后再提醒",
            actionPi(ctx, t.id, ActionReceiver.A_SNOOZE));

        if (full) {
            boolean okFull = true;
            // On API 34+ full-screen use can be denied, and an exception counts as denied; either
            // way the notification still goes out without it.
            if (Build.VERSION.SDK_INT >= 34) {
                try { okFull = nm.canUseFullScreenIntent(); } catch (Exception e) { okFull = false; }
            }
            if (okFull) {
                Intent alarm = new Intent(ctx, AlarmActivity.class);
                alarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                alarm.putExtra(AlarmActivity.EXTRA_ID, t.id);
                alarm.putExtra(AlarmActivity.EXTRA_TEXT, title);
                alarm.putExtra(AlarmActivity.EXTRA_DUE, t.due);
                // "full:" + id keeps this request code apart from the tap intent's plain id hash.
                PendingIntent fullPi = PendingIntent.getActivity(ctx,
                    ("full:" + t.id).hashCode(), alarm,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // If this fails, the notification is posted as a normal one.
                try { b.setFullScreenIntent(fullPi, true); } catch (Exception e) {}
            }
        }

        // Before channels existed, sound, vibration and lights came from the defaults: all of them
        // for loud, none for quiet.
        if (Build.VERSION.SDK_INT < 26) {
            b.setDefaults(quiet ? 0 : Notification.DEFAULT_ALL);
        }
        // A failure to post is swallowed; the receiver returns normally.
        try { nm.notify(notifId, b.build()); } catch (Exception e) {}
    }

    /**
     * Builds the broadcast for one button; ActionReceiver reads the action and the "id" extra.
     */
    private static PendingIntent actionPi(Context ctx, String id, String action) {
        Intent x = new Intent(ctx, ActionReceiver.class);
        x.setAction(action);
        x.putExtra("id", id);
        return PendingIntent.getBroadcast(ctx, (action + ":" + id).hashCode(), x,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Earlier channel ids, deleted so they no longer show up in system settings.
     */
    private static final String[] OLD_CHANNELS = { "dino_todo", "dino_todo_v2" };

    public static void ensureChannels(NotificationManager nm) {
        // Channels exist only from API 26; older systems use the per-notification defaults.
        if (Build.VERSION.SDK_INT < 26) return;

        // 删掉旧版本的渠道
        for (String id : OLD_CHANNELS) {
            // Deleting an id that does not exist is harmless, so this runs on every call.
            try { nm.deleteNotificationChannel(id); } catch (Exception e) {}
        }

        try {
            NotificationChannel c = new NotificationChannel(CHANNEL,
                "待办提醒", NotificationManager.IMPORTANCE_HIGH);
            c.setDescription("记事本里设了时间的事，到点提醒你");
            c.enableVibration(true);
            // Pattern in milliseconds: wait 0, vibrate 300, pause 180, vibrate 300.
            c.setVibrationPattern(new long[]{0, 300, 180, 300});
            c.enableLights(true);
            c.setLightColor(0xFF3F8022);
            c.setShowBadge(true);
            c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // 用闹钟铃声
            try {
                Uri s = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                c.setSound(s, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            } catch (Exception e) {}
            // Any failure is ignored, so the channel is still created.
            try { c.setBypassDnd(true); } catch (Exception e) {}
            nm.createNotificationChannel(c);
        } catch (Exception e) {}

        // A separate try, so the quiet channel is still created if the main one fails.
        try {
            NotificationChannel q = new NotificationChannel(CHANNEL_QUIET,
                "待办提醒（安静）", NotificationManager.IMPORTANCE_LOW);
            q.setDescription("免打扰时段或关掉响铃后走这里，不发声、不亮屏，只在通知栏留一条");
            // A null sound makes the quiet channel silent.
            q.setSound(null, null);
            q.enableVibration(false);
            q.enableLights(false);
            q.setShowBadge(true);
            q.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(q);
        } catch (Exception e) {}
    }
}
