package xyz.s614869.dinosaur;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xyz.s614869.dinosaur.TestNet.find;
import static xyz.s614869.dinosaur.TestNet.idle;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity.class.getName());
    }

    private Intent openTodo(String url) {
        return new Intent("xyz.s614869.dinosaur.OPEN_TODO").setClassName(app, MainActivity.class.getName()).putExtra("open", url);
    }

    private static WebView web(MainActivity a) { return (WebView) shadowOf(a).getContentView(); }

    @Test public void homeTilesOpenTheirPages() {
        Prefs.setLastCheck(app, System.currentTimeMillis());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        assertNotNull(a.findViewById(R.id.tv_date));
        int[] tiles = { R.id.q_guwen, R.id.q_quiz, R.id.q_more, R.id.btn_set };
        Class<?>[] pages = { GuwenActivity.class, QuizActivity.class, WorkbenchActivity.class, SettingsActivity.class };
        for (int i = 0; i < tiles.length; i++) {
            a.findViewById(tiles[i]).performClick();
            assertEquals(pages[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.findViewById(R.id.q_note).performClick();
        assertEquals("https://dinosaur.example/todo.html", shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test public void todoPageBridgeSavesSchedulesAndNotifies() throws Exception {
        Prefs.setLastCheck(app, System.currentTimeMillis());
        shadowOf(app).grantPermissions(NOTIFY);
        int wid = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TodoWidgetProvider.class, R.layout.widget_todo);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, openTodo("https://dino.example/todo.html?x=1")).setup();
        MainActivity a = c.get();
        assertEquals("https://dino.example/todo.html?x=1", shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        NotifyBridge b = (NotifyBridge) shadowOf(web(a)).getJavascriptInterface("Android");

        String due = TodoStore.dueLocal(System.currentTimeMillis() + 90 * 60000L);
        b.sync("[{\"id\":\"a\",\"text\":\"交周报\",\"done\":false,\"created\":1,\"due\":\"" + due + "\"},"
            + "{\"id\":\"b\",\"text\":\"买粉笔\",\"done\":false,\"created\":2,\"due\":\"\"}]");
        idle();
        assertEquals(2, TodoStore.load(a).size());
        assertEquals(1, shadowOf((AlarmManager) a.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertNotNull(find(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(wid), "交周报"));

        JSONObject s = new JSONObject(b.status());
        for (String k : new String[]{ "app", "notify", "exact", "chan", "batt", "full" }) assertTrue(k, s.has(k));
        assertEquals(1, s.getInt("notify"));
        b.test();
        idle();
        assertEquals(1, shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // 小组件再点进来：onNewIntent 换网址，桥照样挂上；返回回到首页
        c.newIntent(openTodo("https://dino.example/todo.html?add=1"));
        assertEquals("https://dino.example/todo.html?add=1", shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(shadowOf(web(a)).getJavascriptInterface("Android"));
        a.onBackPressed();
        assertNotNull(a.findViewById(R.id.q_guwen));
    }

    @Test public void deniedNotificationPermissionLeadsToSettings() {
        Prefs.setLastCheck(app, System.currentTimeMillis());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, openTodo("https://dino.example/todo.html")).setup().get();
        NotifyBridge b = (NotifyBridge) shadowOf(web(a)).getJavascriptInterface("Android");
        b.test();   // 没权限：只提示，不发通知
        idle();
        assertEquals("通知权限还没开，先允许通知", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications().size());
        b.enable();
        idle();
        assertEquals(NOTIFY, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(1, new String[]{ NOTIFY }, new int[]{ PackageManager.PERMISSION_DENIED });
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals(app.getPackageName(), i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test public void dailyUpdateCheckDownloadsThenInstalls() throws Exception {
        long hourAgo = System.currentTimeMillis() - 3600_000L;
        Prefs.setLastCheck(app, hourAgo);   // 一天内查过：不再查
        Robolectric.buildActivity(MainActivity.class, launch()).setup();
        assertEquals(hourAgo, Prefs.lastCheck(app));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Prefs.setLastCheck(app, 0);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        MainActivity a = c.get();
        TestNet.until("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getTitle().toString().contains("1.1.0"));
        // 影子的下载 id 从 0 起（真机从 1 起，应用把 0 当失败）：先占掉 0
        a.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("https://dino.example/x")));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        long id = Prefs.pendingApk(a);
        assertTrue(id > 0);
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals("https://dino.example/dinosaur-1.1.0.apk", shadowOf(dm.getRequest(id)).getUri().toString());

        c.pause().resume();   // 还没下好：什么都不做
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(dm.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        c.pause().resume();   // 没有安装权限：先去授权页
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        c.pause().resume();
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals(0, Prefs.pendingApk(a));
    }
}
