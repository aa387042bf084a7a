/*
 * Checks for, downloads and installs app updates. check fetches a JSON description on a background
 * thread and posts an Info or an error message to the main thread. The caller compares it with
 * currentCode, starts download to get a DownloadManager id, polls isDone with that id, then calls
 * install. canInstall and openInstallSettings handle the unknown-sources permission before
 * install.
 */
package xyz.s614869.dinosaur;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 恐龙应用 · 更新检查
 * - 从 version.json 拿最新版本
 * - 用系统 DownloadManager 后台下载 APK
 * - 调系统安装器安装
 */
public class Updater {

    private static final String VER_URL = "https://dino.example/version.json";

    /**
     * On success info is set and err is null. On any failure err holds the exception message, or
     * its class name when there is none, and info is null.
     */
    public interface Cb { void done(Info info, String err); }

    public static class Info {
        public int code = 0;
        public String name = "";
        public String url = "";
        public String size = "";
        public String notes = "";
        /**
         * Usable only with a positive version code and an http or https download address. Example:
         * code 0 or an empty url both fail.
         */
        public boolean ok() { return code > 0 && url != null && url.startsWith("http"); }
    }

    /** 异步检查最新版本；回调都在主线程 */
    public static void check(final Cb cb) {
        // Network access runs on a named worker thread, so check returns at once.
        new Thread(new Runnable() { public void run() {
            Info info = null; String err = null;
            HttpURLConnection con = null;
            try {
                // The timestamp query parameter and no-cache header keep intermediate caches from
                // serving a stale version file.
                con = (HttpURLConnection) new URL(VER_URL + "?t=" + System.currentTimeMillis()).openConnection();
                con.setConnectTimeout(9000);
                con.setReadTimeout(9000);
                con.setRequestProperty("Cache-Control", "no-cache");
                con.setRequestProperty("User-Agent", "DinosaurApp");
                int rc = con.getResponseCode();
                // Any status other than 200 becomes an error carrying that status.
                if (rc != 200) throw new Exception("服务器 " + rc);
                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                JSONObject j = new JSONObject(sb.toString());
                info = new Info();
                info.code = j.optInt("versionCode", 0);
                info.name = j.optString("versionName", "");
                info.url = j.optString("url", "");
                info.size = j.optString("size", "");
                // Each note becomes a "· " bullet line. A missing notes array leaves notes empty.
                JSONArray notes = j.optJSONArray("notes");
                if (notes != null) {
                    StringBuilder sb2 = new StringBuilder();
                    for (int i = 0; i < notes.length(); i++) {
                        if (sb2.length() > 0) sb2.append('\n');
                        sb2.append("· ").append(notes.optString(i));
                    }
                    info.notes = sb2.toString();
                }
            } catch (final Exception e) {
                err = (e.getMessage() == null) ? e.getClass().getSimpleName() : e.getMessage();
            } finally {
                if (con != null) con.disconnect();
            }
            final Info finalInfo = info; final String finalErr = err;
            // The callback is posted to the main looper, so it can touch UI directly.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { cb.done(finalInfo, finalErr); }
            });
        }}, "dino-update").start();
    }

    /** 当前安装的 versionCode */
    public static int currentCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // From API 28 the long version code is cast to int. Older versions use the int field.
            return (Build.VERSION.SDK_INT >= 28) ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception e) { return 0; }
    }

    /** 用 DownloadManager 开始下载 APK，返回下载ID（0=失败） */
    public static long download(Context ctx, Info info) {
        // Returns the DownloadManager id, or 0 on any failure.
        try {
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(info.url));
            req.setTitle("Dinosaur " + info.name);
            req.setDescription("正在下载更新包");
            req.setMimeType("application/vnd.android.package-archive");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            try {
                // If the public Downloads folder can't be set, the request keeps DownloadManager's
                // default location.
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Dinosaur-" + info.name + ".apk");
            } catch (Exception ignored) {}
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return 0L;
            return dm.enqueue(req);
        } catch (Exception e) { return 0L; }
    }

    public static boolean isDone(Context ctx, long id) {
        // Ids of 0 or less, the failure value from download, are never done.
        if (id <= 0) return false;
        try {
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return false;
            DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
            Cursor c = dm.query(q);
            if (c == null) return false;
            boolean done = false;
            if (c.moveToFirst()) {
                int idx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Only STATUS_SUCCESSFUL counts. Pending, running and failed downloads all return
                // false.
                if (idx >= 0 && c.getInt(idx) == DownloadManager.STATUS_SUCCESSFUL) done = true;
            }
            // The cursor is closed on the normal path before returning.
            c.close();
            return done;
        } catch (Exception e) { return false; }
    }

    public static boolean canInstall(Context ctx) {
        // Below API 26 there is no per-app install permission to check. Errors also count as
        // allowed.
        if (Build.VERSION.SDK_INT < 26) return true;
        try { return ctx.getPackageManager().canRequestPackageInstalls(); }
        catch (Exception e) { return true; }
    }

    /** 跳到「安装未知应用」授权页，失败则打开系统设置 */
    public static void openInstallSettings(Context ctx) {
        try {
            // Opens this app's own unknown-sources page. If that fails, general settings open
            // instead.
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            try { ctx.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
            catch (Exception e2) {}
        }
    }

    /**
     * 拉起系统安装器安装下载好的 APK。
     * 返回是否成功【发起】安装（需先有"安装未知应用"授权）。
     */
    public static boolean install(Context ctx, long id) {
        try {
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return false;
            // A null uri means the download is missing or not finished, so nothing is launched.
            Uri uri = dm.getUriForDownloadedFile(id);
            if (uri == null) return false;
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer needs the read grant to open the file behind the DownloadManager uri.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return true;
        } catch (Exception e) { return false; }
    }
}
