package xyz.s614869.dinosaur;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static xyz.s614869.dinosaur.TestNet.find;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {
    /** 服务器上的教招错题本，时间戳在 2100 年：比本地新 */
    private static final String NEWER_WRONGBOOK = "{\"t\":4102444800000,\"items\":[\"jz-4\"],\"meta\":{\"jz-4\":[3,0,1]}}";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private View r;

    private String wrongbook() { return ctx.getSharedPreferences("quiz_wrong_jiaozhao", 0).getString("wrongJson", ""); }
    private static String server() { try { return TestNet.get("jiaozhaowrong"); } catch (Exception e) { return ""; } }
    private void tap(String s) { find(r, s).performClick(); }
    private boolean has(String s) { return find(r, s) != null; }

    @Test public void pinThenServerBankMultiWrongbookAndSummary() throws Exception {
        TestNet.post("jiaozhaowrong", "{}");
        Prefs.lockNow(ctx);
        ActivityController<QuizActivity> c = Robolectric.buildActivity(QuizActivity.class).setup();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        find(d.getWindow().getDecorView(), "PIN").setText("9890");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestNet.idle();   // recreate
        r = c.get().getWindow().getDecorView();
        TestNet.until("server bank", () -> has("1/7"));
        assertTrue(new String(Files.readAllBytes(new File(c.get().getFilesDir(), "bank_jiaozhao.json").toPath()), "UTF-8").contains("jz-7"));

        tap("语文学科 4");   // jz-3 jz-4 jz-6 jz-7
        // 多选：点选不判分，按钮还在；提交才判
        tap("A.");
        assertTrue(has("提交答案"));
        assertFalse(has("✘") || has("✔"));
        tap("B.");
        tap("提交答案");
        assertTrue(has("✔ 答对了"));
        assertFalse(has("提交答案"));

        tap("下一题 ›");
        tap("A.");   // jz-4 答错
        assertTrue(has("✘ 答错了"));
        assertTrue(wrongbook().contains("jz-4"));
        TestNet.until("wrong pushed", () -> server().contains("jz-4"));
        tap("下一题 ›"); tap("下一题 ›"); tap("下一题 ›");
        assertTrue(has("50%"));   // 答 2 对 1
        assertTrue(has("正确 1 / 已答 2 / 共 4 题"));

        // 只看错题，连对两次才出错题本
        tap("再来一轮 ›");
        tap("只看错题");
        assertTrue(has("1/1"));
        assertTrue(has("“跑得很快”"));
        tap("C.");
        assertTrue(wrongbook().contains("jz-4"));
        TestNet.until("streak pushed", () -> server().contains("\"jz-4\":[1,1,"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap("下一题 ›"); tap("再来一轮 ›"); tap("C.");
        assertFalse(wrongbook().contains("jz-4"));
        TestNet.until("cleared on server", () -> server().startsWith("{\"t\"") && !server().contains("jz-4"));
    }

    @Test public void zhentiChipOpensPapersAndFiltersByPaper() throws Exception {
        Prefs.markUnlocked(ctx);
        r = Robolectric.buildActivity(QuizActivity.class).setup().get().getWindow().getDecorView();
        TestNet.until("server bank", () -> has("1/7"));
        tap("真题 2");
        tap("2022 泰安教招 1");
        assertTrue(has("1/1"));
        assertTrue(has("我国第一个"));
        tap("全部套卷");
        assertTrue(has("1/2"));
    }

    @Test public void pullsNewerWrongbookThenSwitchesBank() throws Exception {
        TestNet.post("jiaozhaowrong", NEWER_WRONGBOOK);
        Prefs.markUnlocked(ctx);
        r = Robolectric.buildActivity(QuizActivity.class).setup().get().getWindow().getDecorView();
        TestNet.until("wrongbook pulled", () -> wrongbook().contains("\"jz-4\":[3,0,1]"));
        TestNet.until("server bank", () -> has("1/7"));
        tap("只看错题");
        assertTrue(has("1/1"));
        assertTrue(has("“跑得很快”"));

        tap("换题库");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(has("中考刷题"));
        assertTrue(has("“东临碣石"));
    }

    @Test public void switchingBankLeavesLateRepliesToTheOldBank() throws Exception {
        TestNet.post("jiaozhaowrong", NEWER_WRONGBOOK);
        Prefs.markUnlocked(ctx);
        r = Robolectric.buildActivity(QuizActivity.class).create().get().getWindow().getDecorView();
        tap("换题库");   // 刚 onCreate：教招的新题库和错题本都还在路上
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestNet.until("old bank cached under its own name", () -> new File(ctx.getFilesDir(), "bank_jiaozhao.json").exists());
        Thread.sleep(1000);
        TestNet.idle();
        assertTrue(has("“东临碣石"));
        assertFalse(new File(ctx.getFilesDir(), "bank_zhongkao.json").exists());
        assertFalse(ctx.getSharedPreferences("quiz_wrong_zhongkao", 0).getString("wrongJson", "").contains("jz-4"));
    }
}
