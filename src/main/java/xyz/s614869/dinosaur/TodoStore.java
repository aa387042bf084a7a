/*
 * Keeps the to-do list as one JSON array string in a private SharedPreferences file, plus a set of
 * ids already alarmed and two sync timestamps. Items go out through itemToJson and saveList and
 * come back through load, which parses each entry into an Item and drops entries without an id.
 * The due time is stored as a local minute-precision text and read back by parseDue. openSorted,
 * find and timeText read from load's output for display. Every getter rereads the stored string,
 * so edits to a returned Item persist only after saveList.
 */
package xyz.s614869.dinosaur;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 安卓侧的待办本地存储。
 * - 主存储 = 待办 JSON 数组（SharedPreferences key=json）。
 * - 同时保存每条待办是否"已提醒过"（alarmed 集合）。
 */
public class TodoStore {

    /**
     * One preferences file holds all four keys: the JSON array, the alarmed set, sync_t and
     * cloud_t.
     */
    private static final String PREF = "dino_todo";
    private static final String K_JSON = "json";
    private static final String K_ALARMED = "alarmed";

    public static SharedPreferences pref(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // ===== 原始 JSON（数组）读写 =====
    public static void saveJson(Context ctx, String json) {
        // A null or blank input is stored as an empty array, so load always gets something
        // JSONArray can parse.
        if (json == null || json.trim().isEmpty()) json = "[]";
        // apply writes to disk in the background, but the in-memory value is updated at once, so a
        // following load in the same process sees it.
        pref(ctx).edit().putString(K_JSON, json).apply();
    }

    public static String rawJson(Context ctx) {
        return pref(ctx).getString(K_JSON, "[]");
    }

    /** 把列表写回 JSON */
    public static void saveList(Context ctx, List<Item> list) {
        // A null list is saved as an empty array rather than being ignored.
        JSONArray arr = new JSONArray();
        if (list != null) {
            for (Item it : list) {
                arr.put(itemToJson(it));
            }
        }
        saveJson(ctx, arr.toString());
    }

    public static JSONObject itemToJson(Item it) {
        JSONObject o = new JSONObject();
        try {
            // Null id or text is written as an empty string; load later drops any entry whose id
            // is empty.
            o.put("id", it.id == null ? "" : it.id);
            o.put("text", it.text == null ? "" : it.text);
            o.put("done", it.done);
            o.put("created", it.created);
            // A due of 0 or less is written as "", which parseDue turns back into 0. Any other due
            // keeps only minutes, so a save and load round trip drops seconds and milliseconds.
            o.put("due", it.due > 0 ? dueLocal(it.due) : "");
        } catch (Exception ignored) {}
        return o;
    }

    /** 本地毫秒 → 'yyyy-MM-ddTHH:mm' */
    public static String dueLocal(long ms) {
        try {
            // Formats in the device's default time zone, the same zone parseDue uses for a string
            // with no suffix.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date(ms));
        } catch (Exception e) { return ""; }
    }

    /** 生成随机 id（base36 时间戳 + 随机） */
    public static String newId() {
        // The id is the current milliseconds in base 36, a dash, then a random number below
        // 0xFFFFFF, also in base 36.
        long t = System.currentTimeMillis();
        String a = Long.toString(t, 36);
        int r = (int)(Math.random() * 0xFFFFFF);
        return a + "-" + Integer.toString(r, 36);
    }

    /** 记录"刚和云端同步"的时间戳 */
    public static long syncT(Context ctx) { return pref(ctx).getLong("sync_t", 0); }
    public static void setSyncT(Context ctx, long t) { pref(ctx).edit().putLong("sync_t", t).apply(); }

    /** 记录"云端最后一次真正产生变化"的时间 */
    public static long cloudT(Context ctx) { return pref(ctx).getLong("cloud_t", 0); }
    public static void setCloudT(Context ctx, long t) { pref(ctx).edit().putLong("cloud_t", t).apply(); }

    /**
     * If the stored string does not parse as an array, the catch returns an empty list. Non-object
     * entries are skipped, and missing fields fall back to the Item defaults.
     */
    public static List<Item> load(Context ctx) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(rawJson(ctx));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.id = o.optString("id", "");
                it.text = o.optString("text", "");
                it.done = o.optBoolean("done", false);
                it.created = o.optLong("created", 0);
                it.due = parseDue(o.optString("due", ""));
                if (!it.id.isEmpty()) out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** 查单条 */
    public static Item find(Context ctx, String id) {
        // Each call reparses the whole stored array. The Item returned is a fresh object, so
        // changing it has no effect until saveList is called.
        if (id == null) return null;
        for (Item it : load(ctx)) if (id.equals(it.id)) return it;
        return null;
    }

    /** 仅未完成，按截止时间由近到远；无截止时间的排后，其中新建的在前 */
    public static List<Item> openSorted(Context ctx) {
        List<Item> all = new ArrayList<>();
        // Done items are filtered out before sorting.
        for (Item it : load(ctx)) if (!it.done) all.add(it);
        Collections.sort(all, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                // Example: two items with no due are ordered newest created first. A dated item
                // always sorts before an undated one. Two dated items are ordered earliest due
                // first.
                if (a.due == 0 && b.due == 0) return Long.compare(b.created, a.created);
                if (a.due == 0) return 1;
                if (b.due == 0) return -1;
                return Long.compare(a.due, b.due);
            }
        });
        return all;
    }

    /**
     * 解析 'yyyy-MM-dd'T'HH:mm'（datetime-local 无时区，按本地时间）。
     * 也兼容 'Z' 结尾（按 UTC 解析）和带偏移量（+08:00）。
     */
    public static long parseDue(String s) {
        // Returns epoch milliseconds, or 0 for null, blank or unparseable text. Callers treat 0 as
        // "no due time".
        if (s == null) return 0;
        String x = s.trim();
        if (x.isEmpty()) return 0;
        // 末尾 Z → UTC
        boolean z = x.endsWith("Z") || x.endsWith("z");
        // A trailing Z is stripped and remembered, so the text is read as UTC.
        if (z) x = x.substring(0, x.length() - 1);
        // 末尾 ±HH:MM 偏移量
        String tz = "";
        try {
            // Matches a trailing offset with or without a colon, such as +08:00 or +0800. The
            // offset is removed from the text and kept in tz.
            Pattern p = Pattern.compile("([+-]\\d{2}:?\\d{2})$");
            Matcher m = p.matcher(x);
            if (m.find()) { tz = m.group(1); x = x.substring(0, m.start()); }
        } catch (Exception ignored) {}

        // Patterns run from most to least precise. parse only needs a matching prefix, so putting
        // "yyyy-MM-dd" first would accept every input and lose the time part.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
                             "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss",
                             "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String fmt : patterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
                sdf.setLenient(false);
                if (z) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                else if (!tz.isEmpty()) sdf.setTimeZone(TimeZone.getTimeZone("GMT" + tz.replace(":", "")));
                Date d = sdf.parse(x);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return 0;
    }

    public static Set<String> alarmed(Context ctx) {
        try {
            Set<String> s = pref(ctx).getStringSet(K_ALARMED, null);
            // Returns a copy, so callers can add or remove ids without changing the set held by
            // the preferences instance.
            return s == null ? new HashSet<String>() : new HashSet<String>(s);
        } catch (Exception e) {
            return new HashSet<>();
        }
    }

    public static void setAlarmed(Context ctx, Set<String> ids) {
        // Stores a copy of the caller's set and replaces the whole stored set.
        pref(ctx).edit().putStringSet(K_ALARMED, new HashSet<String>(ids)).apply();
    }

    /** 漂亮的截止时间文字：今天 HH:mm / 明天 HH:mm / M月d日 HH:mm */
    public static String timeText(long ms) {
        // Returns "" when there is no due time.
        if (ms <= 0) return "";
        try {
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.CHINA);
            SimpleDateFormat df = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);
            Date due = new Date(ms);
            Date now = new Date();
            String ymd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now);
            String dymd = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(due);
            // The dates are compared as yyyyMMdd strings in the default zone, so any time on the
            // current calendar day reads as 今天.
            if (ymd.equals(dymd)) return "今天 " + tf.format(due);
            // Whole days between due and now, truncated toward zero.
            long diff = (due.getTime() - now.getTime()) / 86400000L;
            // A future time within 24 hours that falls on a later calendar day gets the 明天 label.
            // Example: now 22:00, due 08:00 the next day, 10 hours ahead. A past time on another
            // day, or one 24 hours or more ahead, falls through to the month-day format.
            if (ms > now.getTime() && diff < 1) return "明天 " + tf.format(due);
            return df.format(due);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * due and created are epoch milliseconds, and 0 means unset.
     */
    public static class Item {
        public String id = "";
        public String text = "";
        public long due = 0;
        public boolean done = false;
        public long created = 0;
    }
}
