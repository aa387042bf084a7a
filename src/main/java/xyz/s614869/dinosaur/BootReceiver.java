/*
 * Re-arms all alarms and refreshes the widgets after boot, app update, clock change or time zone
 * change, because AlarmManager alarms do not survive a reboot.
 */
package xyz.s614869.dinosaur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机 / 应用升级 / 时间变更 / 时区变更后：把所有未完成带时间的闹钟重新预定。 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // String.valueOf turns a null action into "null", which matches no case.
        String a = intent == null ? "" : String.valueOf(intent.getAction());
        if (Intent.ACTION_BOOT_COMPLETED.equals(a)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)
                || Intent.ACTION_TIME_CHANGED.equals(a)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(a)) {
            AlarmHelper.rescheduleAll(ctx);
            TodoWidgetProvider.refreshAll(ctx);
        }
    }
}
