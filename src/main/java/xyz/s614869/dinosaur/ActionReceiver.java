/*
 * Handles taps on a notification's two action buttons. It reads the item id and action from the
 * broadcast and removes that item's notification, then either cancels the item's alarm through
 * AlarmHelper or reschedules it ten minutes later.
 */
package xyz.s614869.dinosaur;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 通知上"完成"/"稍后提醒"按钮的回执：清除通知、并取消闹钟 / 再延后 10 分钟。 */
public class ActionReceiver extends BroadcastReceiver {

    public static final String A_DONE   = "xyz.s614869.dinosaur.DONE";
    public static final String A_SNOOZE = "xyz.s614869.dinosaur.SNOOZE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String id = intent.getStringExtra("id");
        String action = intent.getAction();
        if (id == null || id.isEmpty() || action == null) return;

        // 清掉这条通知（无论点的是完成还是稍后）
        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // This removes only a notification posted under the int id.hashCode(). A failure is
            // swallowed so the alarm step below still runs.
            try { nm.cancel(id.hashCode()); } catch (Exception ignored) {}
        }

        if (A_DONE.equals(action)) {
            AlarmHelper.cancelOne(context, id);
        } else if (A_SNOOZE.equals(action)) {
            AlarmHelper.snooze(context, id, 10);
        }
    }
}
