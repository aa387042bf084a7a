/*
 * Helps tests find views by label, flush the main looper, wait for results that background threads
 * post to the main thread, and read or write the stub server's data endpoint. The tests combine
 * them: they post data, build an activity, poll with until while find searches the screen, and
 * then read back with get.
 */
package xyz.s614869.dinosaur;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** 测试用：按文字找控件；等后台线程把结果交回主线程；直接读写桩服务器的 /api/data。 */
final class TestNet {
    private TestNet() {}

    /** 一边空转主线程消息队列一边等，最多 15 秒；等不到就失败。 */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // Uses a wall-clock deadline. Each pass idles the main looper first, so results posted
        // from background threads land before done is checked, then sleeps 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** 找第一个以 s 开头（或提示语是 s）的 TextView，没有就是 null。 */
    static TextView find(View v, String s) {
        // Text is matched by prefix, so a short label finds a longer summary line, while a hint
        // must match exactly. Both are turned into strings with "" +, so a null hint becomes
        // "null". The first match in depth-first child order wins.
        if (v instanceof TextView && (("" + ((TextView) v).getText()).startsWith(s) || s.equals("" + ((TextView) v).getHint()))) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), s); if (t != null) return t;
        }
        return null;
    }

    /**
     * Runs the tasks queued on the paused main looper on the calling thread.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String get(String name) throws Exception { return call("GET", name, null); }
    static String post(String name, String json) throws Exception { return call("POST", name, json); }

    private static String call(String method, String name, String body) throws Exception {
        // Every call goes to /api/data with the name as the n parameter and a non-empty key
        // header; the stub server answers 401 without that header.
        HttpURLConnection c = (HttpURLConnection) new URL("https://workbench.example/api/data?n=" + name).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("x-dino-key", "test");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        // Codes from 400 up are read from the error stream, because getInputStream throws for
        // them, so the error body is returned instead of an exception.
        try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
