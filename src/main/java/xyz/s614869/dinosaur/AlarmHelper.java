package xyz.s614869.dinosaur;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** 用到点闹钟调度若干 待办。开机后调 rescheduleAll 重新预定。 */
public class AlarmHelper {

    /** 根据当前 Store + advance 配置重新编排所有未完成带时间的闹钟;先扫后逐个 cancel,不靠 hashCode 范围 */
    public static void rescheduleAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        // 0. 精确 cancel 上一版登记过的 alarm
        Map<String, Long> dueMap = new HashMap<>();
        // This maps id to due for the cancel pass. An id missing from the map belongs to an item
        // no longer in the store.
        for (TodoStore.Item i : TodoStore.load(ctx)) dueMap.put(i.id, i.due);
        long now0 = System.currentTimeMillis();
        for (String stale : TodoStore.alarmed(ctx)) {
            Long due = dueMap.get(stale);
            // 条目仍在且到点时间已过的保留不动;其余一律 cancel(还没到点的下面会重新 set)
            if (due != null && due <= now0) continue;
            try { am.cancel(pending(ctx, stale)); } catch (Exception ignored) {}
        }

        // 1. 遍历当前所有未完成带 due + 到点不早于 30 秒前 的条目,预定
        Set<String> newAlarmed = new HashSet<>();
        long now = System.currentTimeMillis();
        // This converts minutes to milliseconds; for example, an advance of 5 gives 300000.
        int adv = Prefs.advance(ctx) * 60 * 1000;
        for (TodoStore.Item it : TodoStore.load(ctx)) {
            if (it.done || it.due <= 0) continue;
            // Items due more than 30 s ago are skipped, while one due 10 s ago is still set. Ids
            // kept in the cancel pass stay recorded only if this loop re-arms them, since
            // setAlarmed below replaces the whole set.
            if (it.due <= now - STALE_MS) continue;
            // Example: an item due at 10:00 with an advance of 15 and now at 9:50 gives a trigger
            // of 9:45, which is already past, so the trigger becomes 10:00. For an item due 10 s
            // ago the trigger is also past, so Math.max moves it to now+2500.
            long trigger = it.due - adv;
            // 提前提醒算出的触发点已经过了 → 改用原到点触发
            if (trigger <= now) trigger = it.due;
            // Only ids whose alarm was actually set are recorded.
            if (setExact(am, ctx, it.id, Math.max(trigger, now + 2500))) {
                newAlarmed.add(it.id);
            }
        }
        TodoStore.setAlarmed(ctx, newAlarmed);
    }

    /** 取消一条的闹钟(完成/删除/关掉提醒时调) */
    public static void cancelOne(Context ctx, String id) {
        if (id == null || id.isEmpty()) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            try { am.cancel(pending(ctx, id)); } catch (Exception ignored) {}
        }
        // The id is dropped from the record even when AlarmManager is unavailable.
        Set<String> s = TodoStore.alarmed(ctx);
        s.remove(id);
        TodoStore.setAlarmed(ctx, s);
    }

    /** 取消所有登记过的闹钟(关掉提醒总开关时用) */
    public static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        for (String id : TodoStore.alarmed(ctx)) {
            try { am.cancel(pending(ctx, id)); } catch (Exception ignored) {}
        }
        TodoStore.setAlarmed(ctx, new HashSet<String>());
    }

    /** afterMin 分钟(至少 1 分钟)后再响一次;用于「稍后提醒」 */
    public static void snooze(Context ctx, String id, long afterMin) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null || id == null || id.isEmpty()) return;
        // Example: afterMin 10 gives now+600000 ms, and 0 or a negative value is raised to 1
        // minute.
        long when = System.currentTimeMillis() + Math.max(1, afterMin) * 60 * 1000L;
        // The id is added to the record so a later rescheduleAll or cancelAll can cancel this
        // snooze too.
        if (setExact(am, ctx, id, when)) {
            Set<String> s = TodoStore.alarmed(ctx);
            s.add(id);
            TodoStore.setAlarmed(ctx, s);
        }
    }

    // ---- helpers ----

    private static final long STALE_MS = 30_000L;   // 到点已过不超过这么久的条目仍补定闹钟

    /**
     * Calls with the same id yield the same PendingIntent with its extras replaced, so setting an
     * alarm again replaces the earlier one instead of adding a second. FLAG_IMMUTABLE satisfies
     * the mutability flag that Android 12 requires.
     */
    private static PendingIntent pending(Context ctx, String id) {
        Intent i = new Intent(ctx, NotifyReceiver.class);
        i.setAction(NotifyReceiver.ACTION_FIRE);
        i.putExtra("id", id);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // 请求码用 id.hashCode —— cancel 能精确打中它
        return PendingIntent.getBroadcast(ctx, id.hashCode(), i, flags);
    }

    /**
     * Returns true when some alarm was set. Without exact-alarm permission on API 31 and later, or
     * after a SecurityException, it falls back to inexact setAndAllowWhileIdle, which may fire
     * later than triggerAt.
     */
    private static boolean setExact(AlarmManager am, Context ctx, String id, long triggerAt) {
        PendingIntent pi = pending(ctx, id);
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                } else {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            }
            return true;
        } catch (SecurityException se) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi); return true; } catch (Exception ignored) {}
            return false;
        } catch (Exception e) { return false; }
    }
}
