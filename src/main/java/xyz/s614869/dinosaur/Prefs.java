/*
 * Keeps the app's settings, all in one private SharedPreferences file read and written through
 * p(). Each getter supplies its default when a key is absent, and setters write with apply().
 * Quiet hours are stored as minutes since midnight, and inQuiet() compares them with the current
 * local time for NotifyReceiver. The unlock flag is kept only in a static field, not in the file.
 */
package xyz.s614869.dinosaur;

import android.content.Context;
import android.content.SharedPreferences;

// 设置：总开关 / 免打扰时段 / 解锁。轻量，不用数据库。
public class Prefs {
    private static final String PREFS_NAME = "dino_cfg";

    private static SharedPreferences p(Context ctx) {
        // Every getter and setter goes through this one named file.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 全屏罩子总开关
    public static boolean fullScreen(Context ctx) { return p(ctx).getBoolean("fullScreen", true); }
    /**
     * apply() writes to disk in the background; reads in this process see the new value at once.
     */
    public static void setFullScreen(Context ctx, boolean on) { p(ctx).edit().putBoolean("fullScreen", on).apply(); }

    public static boolean sound(Context ctx) { return p(ctx).getBoolean("sound", true); }
    public static void setSound(Context ctx, boolean on) { p(ctx).edit().putBoolean("sound", on).apply(); }

    // 闹钟提前量（分钟，默认 0 = 准点；负数按 0 算）
    public static int advance(Context ctx) {
        int v = p(ctx).getInt("advance", 0);
        // The setter stores any value; the read clamps it, so a stored -5 comes back as 0.
        return v >= 0 ? v : 0;
    }
    public static void setAdvance(Context ctx, int min) { p(ctx).edit().putInt("advance", min).apply(); }

    // 免打扰：开关 + 起止「分钟数」（0–1439）。起点晚于终点按跨午夜算（如 22:30 → 06:30）。
    public static boolean quietOn(Context ctx) { return p(ctx).getBoolean("quietOn", false); }
    public static void setQuietOn(Context ctx, boolean on) { p(ctx).edit().putBoolean("quietOn", on).apply(); }
    /**
     * Defaults are 1350 and 390 minutes, i.e. 22:30 and 06:30.
     */
    public static int quietFrom(Context ctx) { return p(ctx).getInt("quietFrom", 22 * 60 + 30); }
    public static int quietTo(Context ctx) { return p(ctx).getInt("quietTo", 6 * 60 + 30); }
    public static void setQuietFrom(Context ctx, int min) { p(ctx).edit().putInt("quietFrom", min).apply(); }
    public static void setQuietTo(Context ctx, int min) { p(ctx).edit().putInt("quietTo", min).apply(); }

    // 是不是现在正在免打扰时段——给 NotifyReceiver 判断轻重通知用
    public static boolean inQuiet(Context ctx) {
        if (!quietOn(ctx)) return false;
        int from = quietFrom(ctx), to = quietTo(ctx);
        // Equal ends mean no window, so nothing is ever quiet.
        if (from == to) return false;   // 起止相同 = 没时段 = 一直响
        java.util.Calendar c = java.util.Calendar.getInstance();
        // Uses the device's current local time, as minutes since midnight.
        int now = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
        // Same-day window, end exclusive: from 540 (09:00) to 1020 (17:00), now 600 is quiet and
        // 1020 is not. Across midnight, 1350 to 390: now 30 (00:30) is quiet because 30 < 390, and
        // 720 (12:00) is not.
        if (from < to) return now >= from && now < to;
        return now >= from || now < to;   // 跨午夜
    }

    // 分钟数格式化成 HH:mm
    public static String hhmm(int min) {
        // Folds any value into 0–1439: -30 becomes 1410, shown as "23:30", and 1500 becomes 60,
        // shown as "01:00".
        min = ((min % 1440) + 1440) % 1440;
        return String.format("%02d:%02d", min / 60, min % 60);
    }
    /**
     * No range check; hour 25 gives 1500, which only hhmm() folds back.
     */
    public static int toMinutes(int hour, int minute) { return hour * 60 + minute; }

    // ---- 静音密钥解锁 ----
    public static boolean unlocked(Context ctx) { return LOCAL_UNLOCKED; }
    // 解锁状态只存在进程内存里，进程重启就重新上锁。
    private static boolean LOCAL_UNLOCKED = false;
    /**
     * A static flag shared by every caller; ctx is ignored.
     */
    public static void markUnlocked(Context ctx) { LOCAL_UNLOCKED = true; }
    public static void lockNow(Context ctx) { LOCAL_UNLOCKED = false; }

    public static boolean checkPin(String s) {
        // Null gives false; surrounding whitespace is trimmed before the exact comparison.
        return s != null && s.trim().equals("9890");
    }

    // 待安装的新版 APK 的下载 id
    public static long pendingApk(Context ctx) { return p(ctx).getLong("apkId", 0); }
    /**
     * 0, the default, means no download is pending.
     */
    public static void setPendingApk(Context ctx, long id) { p(ctx).edit().putLong("apkId", id).apply(); }
    // 上次检查更新的时间
    public static long lastCheck(Context ctx) { return p(ctx).getLong("lastCheck", 0); }
    /**
     * 0, the default, means no check has run yet.
     */
    public static void setLastCheck(Context ctx, long t) { p(ctx).edit().putLong("lastCheck", t).apply(); }
}
