package xyz.s614869.dinosaur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** 首页：四个入口 + 设置；记事是网页（挂 NotifyBridge）；每天查一次更新。 */
public class MainActivity extends Activity {
    private static final String OPEN_TODO = "xyz.s614869.dinosaur.OPEN_TODO";
    private static final String TODO_URL = "https://dinosaur.example/todo.html";
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";

    private WebView web;
    // 这次申请通知权限被拒后，要不要直接带去系统通知设置
    private boolean toSettings = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        showHome();
        openFrom(getIntent());
        checkUpdate();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openFrom(intent);
    }

    private void showHome() {
        web = null;
        setContentView(R.layout.home);
        ((TextView) findViewById(R.id.tv_date)).setText(new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date()));
        findViewById(R.id.q_guwen).setOnClickListener(v -> startActivity(new Intent(this, GuwenActivity.class)));
        findViewById(R.id.q_quiz).setOnClickListener(v -> startActivity(new Intent(this, QuizActivity.class)));
        findViewById(R.id.q_note).setOnClickListener(v -> showTodo(TODO_URL));
        findViewById(R.id.q_more).setOnClickListener(v -> startActivity(new Intent(this, WorkbenchActivity.class)));
        findViewById(R.id.btn_set).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    // 通知、小组件点进来：打开它带的网址
    private void openFrom(Intent it) {
        if (it == null || !OPEN_TODO.equals(it.getAction())) return;
        String url = it.getStringExtra("open");
        showTodo(url == null || url.isEmpty() ? TODO_URL : url);
    }

    private void showTodo(String url) {
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new NotifyBridge(this), "Android");
        setContentView(web);
        web.loadUrl(url);
    }

    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        if (web.canGoBack()) web.goBack(); else showHome();
    }

    /** 通知权限：没开就申请；settings=true 且系统不再弹框时，直接打开本应用的通知设置 */
    void askNotificationPermission(boolean settings) {
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(NOTIFY) == PackageManager.PERMISSION_GRANTED) return;
        toSettings = settings;
        requestPermissions(new String[]{ NOTIFY }, 1);
    }

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        boolean denied = res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED;
        // 被拒且系统不会再弹申请框 → 只能去设置里开
        if (denied && toSettings && !shouldShowRequestPermissionRationale(NOTIFY)) {
            try {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (Exception ignored) {}
        }
    }

    // ---- 更新：一天最多查一次；下好后回到前台就装 ----
    private void checkUpdate() {
        long now = System.currentTimeMillis();
        if (now - Prefs.lastCheck(this) < 24L * 3600 * 1000) return;
        Prefs.setLastCheck(this, now);
        Updater.check((info, err) -> {
            // 查失败不打扰
            if (info == null || !info.ok() || info.code <= Updater.currentCode(this) || isFinishing()) return;
            new AlertDialog.Builder(this).setTitle("发现新版本 " + info.name)
                .setMessage("大小：" + info.size + "\n" + info.notes)
                .setPositiveButton("下载更新", (d, w) -> {
                    long id = Updater.download(this, info);
                    if (id > 0) { Prefs.setPendingApk(this, id); Toast.makeText(this, "正在后台下载，下好回来就装", Toast.LENGTH_SHORT).show(); }
                    else Toast.makeText(this, "下载没能开始", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("以后再说", null).show();
        });
    }

    @Override protected void onResume() {
        super.onResume();
        long id = Prefs.pendingApk(this);
        if (!Updater.isDone(this, id)) return;
        if (!Updater.canInstall(this)) Updater.openInstallSettings(this);
        else if (Updater.install(this, id)) Prefs.setPendingApk(this, 0);
    }
}
