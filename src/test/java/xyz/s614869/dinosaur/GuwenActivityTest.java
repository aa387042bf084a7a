package xyz.s614869.dinosaur;

import static org.junit.Assert.*;
import static xyz.s614869.dinosaur.TestNet.find;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuwenActivityTest {
    @Test public void catalogueFiltersDetailPlanAndToast() {
        GuwenActivity a = Robolectric.buildActivity(GuwenActivity.class).setup().get();
        View r = a.getWindow().getDecorView();
        assertNotNull(find(r, "文言 3 篇 · 诗词 2 首"));
        assertNotNull(find(r, "共 3 篇"));
        find(r, "高中").performClick();
        assertNotNull(find(r, "共 1 篇"));
        assertNotNull(find(r, "师说"));
        assertNull(find(r, "《论语》十二章"));
        find(r, "全部").performClick();
        find(r, "搜篇名/作者").setText("周");
        assertNotNull(find(r, "共 1 篇"));
        find(r, "爱莲说（待补）").performClick();
        assertEquals("这篇还没有详解", ShadowToast.getTextOfLatestToast());
        assertNull(find(r, "原文"));

        find(r, "搜篇名/作者").setText("");
        find(r, "《论语》十二章").performClick();
        assertNotNull(find(r, "原文 · 逐句对译"));
        TextView tr = find(r, "孔子说：“学了又按时温习");
        assertEquals(View.VISIBLE, tr.getVisibility());
        find(r, "藏译文").performClick();
        assertEquals(View.GONE, find(r, "孔子说：“学了又按时温习").getVisibility());
        find(r, "教案").performClick();
        assertNotNull(find(r, "教学目标"));
        assertNotNull(find(r, "积累“说”“愠”“省”等文言词语"));

        find(r, "‹ 目录").performClick();
        find(r, "古诗词").performClick();
        find(r, "观沧海").performClick();
        assertNotNull(find(r, "原文 · 逐句翻译"));
        assertNull(find(r, "原文 · 逐句对译"));
    }

    @Test public void wideScreenShowsTwoPanesAndSwitchesOnConfigChange() {
        ActivityController<GuwenActivity> c = Robolectric.buildActivity(GuwenActivity.class).setup();
        GuwenActivity a = c.get();
        find(a.getWindow().getDecorView(), "师说").performClick();
        assertNull(find(a.getWindow().getDecorView(), "文言 3 篇"));
        RuntimeEnvironment.setQualifiers("w800dp-h600dp");
        c.configurationChange();
        assertSame(a, c.get());
        View r = a.getWindow().getDecorView();
        assertNotNull(find(r, "文言 3 篇"));
        assertNotNull(find(r, "原文 · 逐句对译"));
        find(r, "✕ 关闭").performClick();
        assertNotNull(find(r, "从左边选一篇，这里看详解"));
        // 宽屏直接启动也是双栏
        View w = Robolectric.buildActivity(GuwenActivity.class).setup().get().getWindow().getDecorView();
        assertNotNull(find(w, "从左边选一篇，这里看详解"));
        assertNotNull(find(w, "文言 3 篇"));
    }
}
