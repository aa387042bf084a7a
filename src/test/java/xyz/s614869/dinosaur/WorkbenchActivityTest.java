package xyz.s614869.dinosaur;

import static org.junit.Assert.*;
import static xyz.s614869.dinosaur.TestNet.find;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkbenchActivityTest {
    private static final String DB = "{\"t\":" + System.currentTimeMillis() + ",\"db\":{\"students\":[\"张三\",{\"name\":\"李四\"}],"
        + "\"todos\":[{\"text\":\"交作业\"},{\"text\":\"开班会\"}],\"settings\":{\"classA\":{\"name\":\"七年级一班\"}}}}";

    private static String todos() {
        try { return new JSONObject(TestNet.get("workbench")).getJSONObject("db").getJSONArray("todos").toString(); }
        catch (Exception e) { return ""; }
    }

    @Test public void showsCloudDataEditsTodosAndCloses() throws Exception {
        TestNet.post("workbench", DB);
        WorkbenchActivity a = Robolectric.buildActivity(WorkbenchActivity.class).setup().get();
        View r = a.getWindow().getDecorView();
        TestNet.until("cloud data", () -> find(r, "学生 2 人") != null);
        assertEquals("学生 2 人　待办 2 条　量化记录 0 条\n七年级一班", find(r, "学生 2 人").getText().toString());
        assertNotNull(find(r, "张三、李四"));
        assertNotNull(find(r, "○ 开班会"));

        find(r, "○ 交作业").performClick();
        assertNull(find(r, "○ 交作业"));
        TestNet.until("removal saved", () -> todos().equals("[{\"text\":\"开班会\"}]"));

        find(r, "＋ 加一条待办").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's input field is found by its hint.
        find(d.getWindow().getDecorView(), "要做什么").setText("买粉笔");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestNet.idle();
        assertNotNull(find(r, "○ 买粉笔"));
        TestNet.until("addition saved", () -> todos().equals("[{\"text\":\"开班会\"},{\"text\":\"买粉笔\"}]"));

        find(r, "‹ 首页").performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void emptyCloudThenSyncReloads() throws Exception {
        // An empty object counts as no data and brings up the empty notice; after the full
        // snapshot is posted, tapping sync must load it into the same activity.
        TestNet.post("workbench", "{}");
        View r = Robolectric.buildActivity(WorkbenchActivity.class).setup().get().getWindow().getDecorView();
        TestNet.until("empty notice", () -> find(r, "云端还没有工作台数据") != null);
        TestNet.post("workbench", DB);
        find(r, "↻ 同步").performClick();
        TestNet.until("reloaded", () -> find(r, "学生 2 人") != null);
    }
}
