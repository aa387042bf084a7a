package xyz.s614869.dinosaur;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 恐龙待办 桌面小组件。
 */
public class TodoWidgetProvider extends AppWidgetProvider {

    private static final String TODO_URL = "https://dino.example/todo.html";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The system passes the ids that need redrawing, and each is rebuilt on its own.
        for (int id : ids) update(ctx, mgr, id);
    }

    /** 刷新全部小部件 */
    public static void refreshAll(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            // refreshAll redraws every placed instance of this provider and can be called from
            // anywhere in the app. Failures are swallowed.
            int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, TodoWidgetProvider.class));
            for (int id : ids) update(ctx, mgr, id);
        } catch (Exception ignored) {}
    }

    static void update(Context ctx, AppWidgetManager mgr, int wid) {
        try {
            // The catch takes Throwable, so runtime errors from resources or data also reach the
            // fallback.
            build(ctx, mgr, wid);
        } catch (Throwable t) {           // 任何异常都不能让小部件崩 → 显示安全兜底
            safe(ctx, mgr, wid);
        }
    }

    // ---------- 主构建 ----------
    private static void build(Context ctx, AppWidgetManager mgr, int wid) {
        String pkg = ctx.getPackageName();
        RemoteViews v = new RemoteViews(pkg, R.layout.widget_todo);

        String dateTxt = "";
        try {
            dateTxt = new SimpleDateFormat("M月d日", Locale.CHINA).format(new Date());
        } catch (Exception ignored) {}

        // 桌面上放大小恐龙变成长条 → 多显示几条；返回 1..5（默认 3 条）
        int showMax = 3;
        try {
            Bundle opts = mgr.getAppWidgetOptions(wid);
            int h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
            if (h <= 0) h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
            // Example: a 200 dp height gives (200-78)/29 = 4 rows, and the 150 dp default gives 2.
            // The result is clamped to 1..5.
            showMax = Math.max(1, Math.min(5, (h - 78) / 29));   // 顶栏78dp + 每行29dp
        } catch (Exception ignored) {}

        List<TodoStore.Item> open = TodoStore.openSorted(ctx);   // 未完成，按截止时间近→远

        // 每次都先清空列表再重建，避免重复堆叠
        v.removeAllViews(R.id.w_list);

        long now = System.currentTimeMillis();

        // ---- 待办列表（最多 showMax 条）----
        int rows = Math.min(showMax, open.size());
        // Only the first showMax items are drawn. Because the list is sorted, these are the most
        // urgent ones.
        for (int i = 0; i < rows; i++) {
            TodoStore.Item it = open.get(i);
            RemoteViews row = new RemoteViews(pkg, R.layout.widget_row);
            String txt = (it.text == null) ? "" : it.text.trim();
            if (txt.isEmpty()) txt = "（空）";
            row.setTextViewText(R.id.w_row_text, txt);
            // Overdue means a due time strictly before the timestamp taken once for this build.
            boolean overdue = (it.due > 0 && it.due < now);
            // Undated rows show 随时, past ones 已过期, and others the text from timeText.
            row.setTextViewText(R.id.w_row_time, it.due <= 0 ? "随时" :
                    (overdue ? "已过期" : TodoStore.timeText(it.due)));
            row.setImageViewResource(R.id.w_row_dot,
                    overdue ? R.drawable.dot_red : R.drawable.dot_green);
            // 点任一行 → 打开待办页
            row.setOnClickPendingIntent(R.id.w_row_root, openTodo(ctx, 100 + i, TODO_URL));
            // Rows are added after w_list is cleared, so repeated updates do not stack old rows.
            v.addView(R.id.w_list, row);
        }

        if (open.size() > 0) {
            v.setTextViewText(R.id.w_title, dateTxt + " · 要办 " + open.size() + " 件");
            v.setViewVisibility(R.id.w_empty, View.VISIBLE);
            v.setViewVisibility(R.id.w_list, View.VISIBLE);
            // 取第一条有截止时间的，给恐龙一句【带点人设】的马上动作话；没有就用第一条的名字
            TodoStore.Item first = null;
            // openSorted puts dated items first, so this lands on index 0 whenever any open item
            // has a due time.
            for (TodoStore.Item t2 : open) { if (t2.due > 0) { first = t2; break; } }
            if (first == null) first = open.get(0);
            // With items present, w_empty is reused to show the mascot line rather than an
            // empty-state message.
            v.setTextViewText(R.id.w_empty, dinoLine(ctx, first, open.size(), now));
            // Example: 7 open items with 3 rows shown leaves 4 in the "more" line.
            int more = open.size() - rows;
            if (more > 0) {
                v.setViewVisibility(R.id.w_more, View.VISIBLE);
                v.setTextViewText(R.id.w_more, "还有 " + more + " 条 · 点开看全部");
            } else {
                v.setViewVisibility(R.id.w_more, View.GONE);
            }
        } else {
            v.setTextViewText(R.id.w_title, dateTxt + " · 没别的事");
            v.setViewVisibility(R.id.w_empty, View.VISIBLE);
            v.setViewVisibility(R.id.w_list, View.GONE);
            v.setViewVisibility(R.id.w_more, View.GONE);
            v.setTextViewText(R.id.w_empty, "嗷呜～今天清闲，想记点啥？");
        }

        // 标题栏点整条 → 待办页；+ 按钮 → 直接新增
        v.setOnClickPendingIntent(R.id.w_head, openTodo(ctx, 90, TODO_URL));
        // Header and add button use different request codes. This keeps the add link's "?add=1"
        // extra from being replaced by the header's under FLAG_UPDATE_CURRENT.
        v.setOnClickPendingIntent(R.id.w_add, openTodo(ctx, 91, TODO_URL + "?add=1"));

        mgr.updateAppWidget(wid, v);
    }

    private static String dinoLine(Context ctx, TodoStore.Item it, int total, long now) {
        try {
            String t = (it.text == null) ? "" : it.text.trim();
            // Texts longer than 12 characters keep 11 and an ellipsis, so the result is at most 12
            // characters.
            if (t.length() > 12) t = t.substring(0, 11) + "…";
            String[] pool;
            // The phrase pool is chosen by state, in this order: overdue, dated and upcoming,
            // undated with several items, a single undated item.
            if (it.due > 0 && it.due < now) {
                pool = new String[]{
                    "嗷！「" + t + "」过期啦，快去办！",
                    "喂喂，「" + t + "」该补上了～",
                };
            } else if (it.due > 0) {
                String w = TodoStore.timeText(it.due);
                pool = new String[]{
                    w + "要「" + t + "」，别忘了哦！",
                    "嗷呜～" + w + "：「" + t + "」",
                };
            } else if (total > 1) {
                pool = new String[]{
                    "今天 " + total + " 件事，先「" + t + "」！",
                    "排第一的是「" + t + "」，冲！",
                };
            } else {
                pool = new String[]{
                    "今天「" + t + "」，记得做呀！",
                    "嗷～就一件事：「" + t + "」",
                };
            }
            // 每分钟轮换一句
            long minute = System.currentTimeMillis() / 60000L;
            // The minute count picks an entry, alternating between the two phrases each minute.
            // The text only changes when the widget is redrawn.
            return pool[(int) minute % pool.length];
        } catch (Throwable ignored) {
            // Used if anything above throws.
            return "今天有 " + total + " 件事，点开看看～";
        }
    }

    /**
     * Fallback layout with no list, keeping the header and add links working. Its own failures are
     * ignored so update never throws.
     */
    private static void safe(Context ctx, AppWidgetManager mgr, int wid) {
        try {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_todo);
            v.setTextViewText(R.id.w_title, "小恐龙说");
            v.setViewVisibility(R.id.w_list, View.GONE);
            v.setViewVisibility(R.id.w_empty, View.VISIBLE);
            v.setTextViewText(R.id.w_empty, "嗷呜～点开记一条吧！");
            v.setOnClickPendingIntent(R.id.w_head, openTodo(ctx, 90, TODO_URL));
            v.setOnClickPendingIntent(R.id.w_add, openTodo(ctx, 91, TODO_URL + "?add=1"));
            mgr.updateAppWidget(wid, v);
        } catch (Throwable ignored) {}
    }

    private static PendingIntent openTodo(Context ctx, int req, String url) {
        Intent it = new Intent(ctx, MainActivity.class);
        it.setAction("xyz.s614869.dinosaur.OPEN_TODO");
        // NEW_TASK is needed because the launch comes from outside an activity. CLEAR_TOP removes
        // activities above an existing MainActivity.
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("open", url);
        // Request codes 90, 91 and 100 and up keep each PendingIntent separate. FLAG_IMMUTABLE
        // stops the receiver from changing the intent.
        return PendingIntent.getActivity(ctx, req, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
