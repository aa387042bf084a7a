/*
 * Runs a quiz drill screen for one of two question banks picked by a key. The bank is read from a
 * cached download or the bundled asset, parsed into bank, then filtered by section and
 * sub-category chips and the wrong-only toggle into pool, ordered, and cut to the round size.
 * Option taps store answers in picked (multi-select goes through draft until submitted), and
 * grading updates the wrong map, which is saved per bank in SharedPreferences and pushed to a
 * server. At start a newer bank file and the server copy of the wrongbook are fetched on
 * background threads, and their results reach the UI only through runOnUiThread, after checking
 * the bank has not been switched meanwhile.
 */
package xyz.s614869.dinosaur;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizActivity extends Activity {

    private static final int INK   = 0xFF2C3A22;
    private static final int INK2  = 0xFF55643F;
    private static final int INK3  = 0xFF5C6B47;
    private static final int GREEN = 0xFF3F8022;
    private static final int GREEN_D = 0xFF2E5C16;
    private static final int LINE  = 0xFFE7EFD6;
    private static final int RED   = 0xFFC0392B;

    /**
     * Base for remote bank files; loadRemote appends the bank key plus ".json", the same name the
     * assets copy uses.
     */
    private static final String BASE = "https://quiz.example/data/";
    // bundled (assets/<key>.json) + remote file share the same key
    private static final String[] BANK_KEYS = { "jiaozhao", "zhongkao" };
    private static final String LETTERS = "ABCDEFGH";

    /**
     * Selects the asset file, the cache file name, the wrongbook prefs file and the sync
     * namespace; only onCreate and switchBank change it.
     */
    private String bankKey = "jiaozhao";
    private String title = "刷题";

    /**
     * answer holds 0-based option indices; type "multi" gets a submit step and "judge" only
     * changes the label, anything else behaves as single choice. tag drives the section chips, cat
     * the sub-category chips and src the 真题 filter.
     */
    private static class Question {
        String id, type, cat, tag, src, q, explain, nx;
        List<String> options = new ArrayList<>();
        int[] answer = new int[0];
    }

    /**
     * bank is the whole parsed bank; pool is the filtered, ordered and trimmed subset for the
     * current round, and pos indexes into pool.
     */
    private final List<Question> bank = new ArrayList<>();
    private final List<Question> pool = new ArrayList<>();
    private int pos = 0;
    /**
     * "全部" means no filter at that level; curTag "真题" is a pseudo-section that filters on src
     * instead of tag, and then curCat holds a src value.
     */
    private String curTag = "全部", curCat = "全部";
    private boolean shuffleOn = false, wrongOnly = false;
    /**
     * Wrongbook per question id: [misses, consecutive correct answers since the last miss, time of
     * the last miss in epoch seconds].
     */
    private final java.util.Map<String, int[]> wrong = new java.util.HashMap<>();
    /**
     * Submitted answers of the current round; only nextRound and switchBank clear it, so changing
     * filters keeps earlier answers and those questions show as answered again.
     */
    private final java.util.Map<String, int[]> picked = new java.util.LinkedHashMap<>();
    // multi-select picks not yet submitted; they move into picked on 提交答案
    private final java.util.Map<String, int[]> draft = new java.util.HashMap<>();

    /**
     * 0 means no cap, the round takes the whole filtered pool.
     */
    private int roundSize = 15;
    /**
     * roundFinished is set by showResult and makes the next button start a new round;
     * resultJustShown blocks that button for 600 ms after the summary appears.
     */
    private boolean roundFinished = false, resultJustShown = false;

    private TextView loadTxt, progTxt, statTxt, prevBtn, nextBtn, titleTxt;
    private LinearLayout roundRow, subRow, catRow, modeRow, cardBox, navRow;

    /**
     * Maps an option index to its label: letter(2) gives "C", while an index past the eight
     * letters falls back to its 1-based number, so letter(9) gives "10".
     */
    private static String letter(int n) { return (n >= 0 && n < LETTERS.length()) ? String.valueOf(LETTERS.charAt(n)) : String.valueOf(n + 1); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // If Guard.ensure returns false nothing else is set up and the screen stays empty.
        if (!Guard.ensure(this)) return;
        getWindow().setStatusBarColor(Color.parseColor("#FCDB41"));
        getWindow().setNavigationBarColor(Color.parseColor("#FFF9E6"));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        String bk = getIntent().getStringExtra("bank");
        bankKey = (bk == null || bk.isEmpty()) ? "jiaozhao" : bk;
        title = "jiaozhao".equals(bankKey) ? "教招刷题" : "中考刷题";
        // The stored wrongbook is loaded before the first pool is built so the wrong-only filter
        // and ordering already see it.
        wrong.putAll(loadWrong(bankKey));
        buildUi();
        // loadLocal runs synchronously and builds the first round; the two calls after it only
        // start background threads.
        loadLocal();   // cached download or bundled assets/<key>.json
        pullWrong();    // converge wrongbook with the server
        loadRemote();   // background: fresher data if reachable
    }

    private void buildUi() {
        ScrollView sv = new ScrollView(this);
        sv.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFFFCDB41, 0xFFFFE68F, 0xFFFFF3D0, 0xFFFFF9E6 }));
        sv.setFillViewport(true);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, dp(28));
        sv.addView(root, new ViewGroup.LayoutParams(-1, -2));

        // The add order fixes the vertical layout; buildUi must run before any loading because
        // resetPool uses loadTxt, progTxt, statTxt and the nav buttons without null checks.
        root.addView(header());
        root.addView(catSection());
        root.addView(roundSection());
        root.addView(modeSection());

        loadTxt = new TextView(this);
        loadTxt.setText("题库加载中…");
        loadTxt.setTextSize(13);
        loadTxt.setTextColor(INK3);
        loadTxt.setGravity(Gravity.CENTER);
        loadTxt.setPadding(dp(16), dp(18), dp(16), dp(6));
        root.addView(loadTxt);

        cardBox = new LinearLayout(this);
        cardBox.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(dp(14), 0, dp(14), 0);
        cardBox.setLayoutParams(cp);
        root.addView(cardBox);

        root.addView(navSection());
        setContentView(sv);
    }

    private View header() {
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(dp(16), dp(14), dp(16), dp(12));
        // back: deeper caret + comfortable tap target, clear gap to title
        TextView back = new TextView(this);
        back.setText("‹");
        back.setTextSize(26);
        back.setTypeface(Typeface.DEFAULT_BOLD);
        back.setTextColor(GREEN_D);
        back.setGravity(Gravity.CENTER);
        back.setIncludeFontPadding(false);
        back.setPadding(dp(6), 0, dp(10), dp(2));
        back.setOnClickListener(v -> finish());
        h.addView(back, new LinearLayout.LayoutParams(dp(34), dp(40)));
        titleTxt = new TextView(this);
        titleTxt.setText(title);
        titleTxt.setTextSize(21);
        titleTxt.setTypeface(Typeface.DEFAULT_BOLD);
        titleTxt.setTextColor(GREEN_D);
        h.addView(titleTxt, new LinearLayout.LayoutParams(0, -2, 1));
        // switch bank
        TextView sw = new TextView(this);
        sw.setText("换题库");
        sw.setTextSize(12);
        sw.setTypeface(Typeface.DEFAULT_BOLD);
        sw.setTextColor(GREEN_D);
        sw.setGravity(Gravity.CENTER);
        sw.setIncludeFontPadding(false);
        sw.setBackground(pillBg());
        sw.setPadding(dp(10), dp(4), dp(10), dp(4));
        sw.setOnClickListener(v -> switchBank());
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
        sp.rightMargin = dp(8);
        h.addView(sw, sp);
        // progress “i/total” pill
        progTxt = new TextView(this);
        progTxt.setText("");
        progTxt.setTextSize(12);
        progTxt.setTypeface(Typeface.DEFAULT_BOLD);
        progTxt.setTextColor(GREEN_D);
        progTxt.setGravity(Gravity.CENTER);
        progTxt.setIncludeFontPadding(false);
        progTxt.setBackground(pillBg());
        progTxt.setPadding(dp(10), dp(4), dp(10), dp(4));
        h.addView(progTxt);
        return h;
    }

    private View roundSection() {
        roundRow = new LinearLayout(this);
        roundRow.setOrientation(LinearLayout.HORIZONTAL);
        roundRow.setGravity(Gravity.CENTER_VERTICAL);
        roundRow.setPadding(dp(16), dp(4), dp(16), dp(4));
        TextView lb = txt("本轮", 12.5f, INK3);
        lb.setPadding(0, 0, dp(8), 0);
        roundRow.addView(lb);
        HorizontalScrollView sc = new HorizontalScrollView(this);
        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        // Must stay in the same order as the array in renderRoundChips, which maps each chip's
        // child index back to its size.
        int[] sizes = { 10, 15, 20, 30, 0 };
        for (int s : sizes) {
            String text = (s == 0) ? "全部" : (s + " 题");
            // Colours are set only at creation; later selection changes repaint every chip through
            // renderRoundChips.
            TextView chip = txt(text, 12.5f, (s == roundSize) ? 0xFFFFFFFF : INK2);
            chip.setBackground(cardBg((s == roundSize) ? GREEN : 0xFFFFFFFF, (s == roundSize) ? GREEN : LINE));
            chip.setPadding(dp(12), dp(6), dp(12), dp(6));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.setMargins(0, 0, dp(6), 0);
            chip.setLayoutParams(cp);
            // Picking a size rebuilds the pool, so the round restarts at the first question with
            // the new cap.
            chip.setOnClickListener(v -> {
                roundSize = s;
                resetPool();
                renderRoundChips();
                toast(s == 0 ? "本轮：全部题目" : "本轮：" + s + " 题");
            });
            inner.addView(chip);
        }
        sc.addView(inner);
        roundRow.addView(sc, new LinearLayout.LayoutParams(0, -2, 1));
        return roundRow;
    }

    private void renderRoundChips() {
        // Child 1 of roundRow is the scroll view because roundSection adds the label first;
        // changing that order breaks this cast.
        LinearLayout inner = (LinearLayout) ((HorizontalScrollView) roundRow.getChildAt(1)).getChildAt(0);
        int[] sizes = { 10, 15, 20, 30, 0 };
        for (int i = 0; i < inner.getChildCount(); i++) {
            TextView chip = (TextView) inner.getChildAt(i);
            boolean on = (sizes[i] == roundSize);
            chip.setTextColor(on ? 0xFFFFFFFF : INK2);
            chip.setBackground(cardBg(on ? GREEN : 0xFFFFFFFF, on ? GREEN : LINE));
        }
    }

    // Category chips: first row = sections, second row (shown for a section that
    // actually has subdivisions) = that section's sub-categories. At most 2 lines.
    private View catSection() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView s1 = new HorizontalScrollView(this);
        s1.setHorizontalScrollBarEnabled(false);
        catRow = new LinearLayout(this);
        catRow.setOrientation(LinearLayout.HORIZONTAL);
        catRow.setPadding(dp(16), 0, dp(16), 0);
        s1.addView(catRow);
        wrap.addView(s1);
        HorizontalScrollView s2 = new HorizontalScrollView(this);
        s2.setHorizontalScrollBarEnabled(false);
        subRow = new LinearLayout(this);
        subRow.setOrientation(LinearLayout.HORIZONTAL);
        subRow.setPadding(dp(16), dp(7), dp(16), 0);
        // Stays hidden until buildSubCats finds sub-entries for the selected section.
        subRow.setVisibility(View.GONE);
        s2.addView(subRow);
        wrap.addView(s2);
        return wrap;
    }

    private View modeSection() {
        modeRow = new LinearLayout(this);
        modeRow.setOrientation(LinearLayout.HORIZONTAL);
        modeRow.setGravity(Gravity.CENTER_VERTICAL);
        modeRow.setPadding(dp(16), dp(8), dp(16), dp(6));

        TextView shuf = modeToggle("乱序");
        // Every toggle rebuilds the pool, so turning shuffle on twice in a row gives two different
        // orders.
        shuf.setOnClickListener(v -> { shuffleOn = !shuffleOn; shuf.setTextColor(shuffleOn ? 0xFFFFFFFF : GREEN_D); shuf.setBackground(toggleBg(shuffleOn)); resetPool(); });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(60), dp(34)); sp.rightMargin = dp(8);
        // Shuffle and wrong-only must stay children 0 and 1 of modeRow, because switchBank resets
        // those two indices to the off style.
        modeRow.addView(shuf, sp);

        TextView wo = modeToggle("只看错题");
        wo.setOnClickListener(v -> { wrongOnly = !wrongOnly; wo.setTextColor(wrongOnly ? 0xFFFFFFFF : GREEN_D); wo.setBackground(toggleBg(wrongOnly)); resetPool(); });
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(dp(78), dp(34)); wp.rightMargin = dp(8);
        modeRow.addView(wo, wp);

        TextView clr = modeToggle("清空错题");
        // Clearing goes through saveWrong, which also pushes the empty map to the server.
        clr.setOnClickListener(v -> {
            if (wrong.isEmpty()) { toast("错题本已经是空的"); return; }
            wrong.clear(); saveWrong();
            // With wrong-only on the rebuilt pool is empty and shows the no-questions message;
            // otherwise only the current card is redrawn.
            if (wrongOnly) resetPool(); else renderQuestion();
            toast("已清空错题本");
        });
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(78), dp(34));
        modeRow.addView(clr, cp);
        return modeRow;
    }

    private View navSection() {
        navRow = new LinearLayout(this);
        navRow.setOrientation(LinearLayout.HORIZONTAL);
        navRow.setGravity(Gravity.CENTER_VERTICAL);
        navRow.setPadding(dp(16), dp(8), dp(16), 0);
        prevBtn = navBtn("‹ 上一题");
        // Going back keeps recorded answers, so the earlier card is redrawn with its answer and
        // explanation.
        prevBtn.setOnClickListener(v -> { if (pos > 0) { pos--; renderQuestion(); } else toast("已经是第一题"); });
        navRow.addView(prevBtn, new LinearLayout.LayoutParams(dp(96), dp(46)));
        statTxt = new TextView(this);
        statTxt.setText("");
        statTxt.setTextSize(12.5f);
        statTxt.setTextColor(INK2);
        statTxt.setGravity(Gravity.CENTER);
        navRow.addView(statTxt, new LinearLayout.LayoutParams(0, -2, 1));
        nextBtn = navBtn("下一题 ›");
        nextBtn.setOnClickListener(v -> {
            // swallow rapid-tap right after the result card is shown
            if (resultJustShown) return;
            // Three cases: after a summary start a new round, before the last question advance, on
            // the last question show the summary.
            if (roundFinished) nextRound();
            else if (pos < pool.size() - 1) { pos++; renderQuestion(); }
            else showResult();
        });
        navRow.addView(nextBtn, new LinearLayout.LayoutParams(dp(96), dp(46)));
        return navRow;
    }

    // ---- load: cached/bundled bank first, then quiet remote refresh ----

    private void loadLocal() {
        // 1) server-downloaded update (filesDir)
        String json = null;
        try {
            File f = new File(getFilesDir(), "bank_" + bankKey + ".json");
            // Any read error leaves json null and falls through to the bundled asset.
            if (f.exists()) json = readAll(new FileInputStream(f));
        } catch (Exception ignored) {}
        // 2) fall back to the bank bundled in assets
        if (json == null) {
            // Without an asset either, the error text is shown and bank keeps whatever it held
            // before.
            try { json = readAll(getAssets().open(bankKey + ".json")); }
            catch (Exception e) { showLoadError("题库文件缺失"); return; }
        }
        applyBank(json, false);
    }

    // best-effort: a newer bank on the server, used if reachable. Offline → silently keep the local one.
    private void loadRemote() {
        final String key = bankKey;   // 下载返回前可能已经换题库，记下这次是哪个题库的
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(BASE + key + ".json").openConnection();
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                // An error status leaves the locally loaded bank in place.
                if (conn.getResponseCode() >= 400) return;
                String json = readAll(conn.getInputStream()); conn.disconnect();
                if (json == null || json.isEmpty()) return;
                // cache for next launch
                try { FileOutputStream fo = new FileOutputStream(new File(getFilesDir(), "bank_" + key + ".json"));
                    fo.write(json.getBytes(StandardCharsets.UTF_8)); fo.close(); } catch (Exception ignored) {}
                // Applying calls resetPool, so the current round restarts at the first question
                // when fresher data arrives. It is applied only while the same bank is still shown.
                runOnUiThread(() -> { if (key.equals(bankKey)) applyBank(json, true); });
            } catch (Exception ignored) { /* offline: local bank already loaded */ }
        }).start();
    }

    private void applyBank(String json, boolean fromRemote) {
        try {
            JSONObject root = new JSONObject(json);
            // Accepts the list under either "questions" or "bank".
            JSONArray arr = root.optJSONArray("questions");
            if (arr == null) arr = root.optJSONArray("bank");
            if (arr == null || arr.length() == 0) { showLoadError("题库为空"); return; }
            List<Question> list = new ArrayList<>();
            // Entries that are not objects or have no id are dropped by parseQ.
            for (int i = 0; i < arr.length(); i++) { Question q = parseQ(arr.optJSONObject(i)); if (q != null) list.add(q); }
            if (list.isEmpty()) { showLoadError("题库解析失败"); return; }
            // The bank is replaced only after a non-empty parse, so a bad payload leaves the
            // previous questions on screen.
            bank.clear(); bank.addAll(list);
            // buildCats runs first because it may reset curTag and curCat to "全部" when they no
            // longer exist, and resetPool must filter with the corrected values.
            buildCats(); resetPool();
            if (loadTxt != null) loadTxt.setVisibility(View.GONE);
        } catch (Exception e) {
            // Remote payloads that fail to parse leave the screen unchanged.
            if (!fromRemote) showLoadError("题库加载失败");
            // remote-fetch failures are ignored; the local bank is already on screen
        }
    }

    private Question parseQ(JSONObject o) {
        if (o == null) return null;
        Question q = new Question();
        q.id = o.optString("id", "");
        q.type = o.optString("type", "");
        // cat and tag fall back to each other: an object with only "tag":"X" gets cat "X" and tag
        // "X", and buildSubCats then treats it as having no subdivision.
        q.cat = o.optString("cat", o.optString("tag", ""));
        q.tag = o.optString("tag", q.cat);
        q.src = o.optString("src", "");
        q.q = o.optString("q", "");
        // Short field names ("exp", "opts", "ans") are accepted as aliases of the long ones.
        q.explain = o.optString("explain", o.optString("exp", ""));
        q.nx = o.optString("nx", "");
        JSONArray op = o.optJSONArray("options");
        if (op == null) op = o.optJSONArray("opts");
        if (op != null) for (int i = 0; i < op.length(); i++) q.options.add(op.optString(i));
        JSONArray aa = o.optJSONArray("answer");
        if (aa == null) aa = o.optJSONArray("ans");
        // A scalar answer becomes a one-element array; a missing answer becomes {-1}, which equals
        // no pick, so judge grades every attempt as wrong.
        if (aa != null) { q.answer = new int[aa.length()]; for (int i = 0; i < aa.length(); i++) q.answer[i] = aa.optInt(i); }
        else q.answer = new int[]{ o.optInt("answer", o.optInt("ans", -1)) };
        // Type is inferred when absent: answer [0,2] gives "multi", answer [1] gives "single".
        if (q.type.isEmpty()) q.type = q.answer.length > 1 ? "multi" : "single";
        // Ids are required because picked, draft and the wrongbook are all keyed by them.
        if (q.id.isEmpty()) return null;
        return q;
    }

    private void showLoadError(String msg) { if (loadTxt != null) loadTxt.setText("⚠️ " + msg + "，请检查网络后重进"); }

    private void switchBank() {
        // Label order matches BANK_KEYS, since the tapped index selects the key.
        String[] labels = { "教招刷题　853 题　｜　教基 + 语文学科 + 泰安真题",
                            "中考刷题　100 题　｜　初中各科" };
        new AlertDialog.Builder(this).setTitle("选择题库")
            .setMessage("题库已内置在 App 里，切换后直接在本地刷，无需联网。")
            .setItems(labels, (d, w) -> {
                // Choosing the bank already shown does nothing, keeping answers and filters.
                if (BANK_KEYS[w].equals(bankKey)) return;
                bankKey = BANK_KEYS[w];
                title = "jiaozhao".equals(bankKey) ? "教招刷题" : "中考刷题";
                if (titleTxt != null) titleTxt.setText(title);
                // Each bank has its own prefs file, so the other bank's wrongbook is loaded in
                // place of this one.
                wrong.clear(); wrong.putAll(loadWrong(bankKey));
                picked.clear(); bank.clear(); pool.clear();
                // curTag is left as is here; buildCats resets it to "全部" if the new bank has no
                // such section. roundSize also carries over.
                curCat = "全部"; shuffleOn = false; wrongOnly = false; pos = 0;
                // show the shuffle / wrong-only toggles as off again
                for (int k = 0; k < 2; k++) {
                    TextView tg = (TextView) modeRow.getChildAt(k);
                    tg.setTextColor(GREEN_D); tg.setBackground(toggleBg(false));
                }
                if (loadTxt != null) { loadTxt.setVisibility(View.VISIBLE); loadTxt.setText("题库加载中…"); }
                cardBox.removeAllViews();
                // The new bank shows from local data at once, then a remote refresh may replace
                // it.
                loadLocal(); loadRemote();
            }).show();
    }

    // ---- categories + pool ----

    private void buildCats() {
        if (catRow == null) return;
        catRow.removeAllViews();
        LinkedHashSet<String> groups = new LinkedHashSet<>();
        // Sections appear in the order their tags are first met in the bank.
        for (Question q : bank) if (q.tag != null && !q.tag.isEmpty()) groups.add(q.tag);
        int zt = 0;
        // zt counts questions with a source paper; the 真题 chip appears only when it is above zero.
        for (Question q : bank) if (q.src != null && !q.src.isEmpty()) zt++;
        // Keeps the selected section only if it still exists, with 真题 counting as existing when
        // any question has a src.
        if (!"全部".equals(curTag) && !groups.contains(curTag) && !("真题".equals(curTag) && zt > 0)) curTag = "全部";

        catRow.addView(catChip("全部", "全部章节", true));
        if (zt > 0) catRow.addView(catChip("真题", "真题 " + zt, true));   // questions with a source paper, as one chip
        for (String tag : groups) {
            int c = 0; for (Question q : bank) if (tag.equals(q.tag)) c++;
            catRow.addView(catChip(tag, tag + " " + c, true));
        }
        buildSubCats();
    }

    // Sub-row under the sections: the source papers for 真题, or a group's 小节 list.
    private void buildSubCats() {
        if (subRow == null) return;
        subRow.removeAllViews();
        if ("全部".equals(curTag)) { subRow.setVisibility(View.GONE); return; }

        if ("真题".equals(curTag)) {
            LinkedHashSet<String> srcs = new LinkedHashSet<>();
            for (Question q : bank) if (q.src != null && !q.src.isEmpty()) srcs.add(q.src);
            // Source papers are listed in reverse string order, so a src "B" chip comes before a
            // src "A" chip.
            List<String> order = new ArrayList<>(srcs); Collections.sort(order, Collections.reverseOrder());
            // A sub-selection no longer present in this bank falls back to "全部".
            if (!"全部".equals(curCat) && !srcs.contains(curCat)) curCat = "全部";
            subRow.setVisibility(View.VISIBLE);
            subRow.addView(catChip("全部", "全部套卷", false));
            for (String s : order) {
                int c = 0; for (Question q : bank) if (s.equals(q.src)) c++;
                subRow.addView(catChip(s, s + " " + c, false));
            }
            return;
        }
        LinkedHashSet<String> cats = new LinkedHashSet<>();
        for (Question q : bank) { if (!curTag.equals(q.tag)) continue;
            // A cat equal to its tag is skipped, since parseQ sets cat to tag when cat is absent
            // and it adds no subdivision.
            String c = q.cat; if (c != null && !c.isEmpty() && !c.equals(q.tag)) cats.add(c); }
        // Sections whose questions all lack a distinct cat get no second row.
        if (cats.isEmpty()) { subRow.setVisibility(View.GONE); return; }
        if (!"全部".equals(curCat) && !cats.contains(curCat)) curCat = "全部";
        subRow.setVisibility(View.VISIBLE);
        subRow.addView(catChip("全部", "全部小节", false));
        for (String cat : cats) {
            int c = 0; for (Question q : bank) if (curTag.equals(q.tag) && cat.equals(q.cat)) c++;
            subRow.addView(catChip(cat, cat + " " + c, false));
        }
    }

    private View catChip(String key, String label, boolean isTag) {
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setTextSize(isTag ? 12.5f : 11.8f);
        chip.setTypeface(Typeface.DEFAULT_BOLD); chip.setGravity(Gravity.CENTER); chip.setIncludeFontPadding(false);
        chip.setPadding(dp(13), dp(7), dp(13), dp(7));
        // Section chips are highlighted against curTag and sub chips against curCat.
        boolean on = key.equals(isTag ? curTag : curCat);
        chip.setTextColor(on ? 0xFFFFFFFF : GREEN_D);
        chip.setBackground(toggleBg(on));
        chip.setOnClickListener(v -> {
            // A new section clears the sub-selection and rebuilds both rows (buildCats calls
            // buildSubCats); a sub chip only rebuilds its own row to move the highlight.
            if (isTag) { curTag = key; curCat = "全部"; buildCats(); }
            else { curCat = key; buildSubCats(); }
            resetPool();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(8);
        chip.setLayoutParams(lp);
        return chip;
    }

    private void resetPool() {
        pool.clear();
        for (Question q : bank) {
            // 真题 drills by 套卷 (src), otherwise by tag + 章节 (cat); 只看错题 filters further
            boolean ok = "真题".equals(curTag) ? (q.src != null && !q.src.isEmpty() && ("全部".equals(curCat) || curCat.equals(q.src)))
                         : (("全部".equals(curTag) || curTag.equals(q.tag)) && ("全部".equals(curCat) || curCat.equals(q.cat)));
            if (!ok) continue;
            if (wrongOnly && !wrong.containsKey(q.id)) continue;
            pool.add(q);
        }
        // Shuffle takes precedence over the wrong-only ordering.
        if (shuffleOn) Collections.shuffle(pool);
        else if (wrongOnly) {
            // Most misses first; ties go to the older last miss. Misses 3 and 1 put the 3 first,
            // while two entries with 2 misses and times 100 and 50 put the one with 50 first.
            pool.sort((a, b) -> {
                int[] wa = wrong.get(a.id), wb = wrong.get(b.id);
                int x = wa == null ? 0 : wa[0], y = wb == null ? 0 : wb[0];
                if (x != y) return y - x;
                return (wa == null ? 0 : wa[2]) - (wb == null ? 0 : wb[2]);
            });
        }
        // Trimming after ordering means a shuffled round draws a random subset, while an
        // unshuffled one always takes the first questions: 40 matches with size 15 keep the first
        // 15.
        if (roundSize > 0 && pool.size() > roundSize) {
            List<Question> cut = new ArrayList<>(pool.subList(0, roundSize));
            pool.clear(); pool.addAll(cut);
        }
        // Starting over clears the finished state and the position but not picked.
        roundFinished = false;
        pos = 0;
        // An empty pool clears the card and disables both nav buttons until a later rebuild finds
        // questions.
        if (pool.isEmpty()) {
            cardBox.removeAllViews();
            loadTxt.setVisibility(View.VISIBLE);
            loadTxt.setText("这个范围里没有题目" + (wrongOnly ? "（还没有错题，先做一轮）" : ""));
            progTxt.setText("0/0");
            statTxt.setText("");
            prevBtn.setEnabled(false); nextBtn.setEnabled(false);
            return;
        }
        loadTxt.setVisibility(View.GONE);
        prevBtn.setEnabled(true); nextBtn.setEnabled(true);
        renderQuestion();
    }

    // Round summary: score plus the answer to every question of the round.
    private void showResult() {
        // Guard for a round with nothing in it.
        if (pool.isEmpty()) return;
        roundFinished = true;
        resultJustShown = true;
        // Swallows a fast double tap on the next button that would otherwise skip the summary
        // straight into a new round.
        if (nextBtn != null) nextBtn.postDelayed(() -> resultJustShown = false, 600);
        cardBox.removeAllViews();
        progTxt.setText("已完成 " + pool.size() + "/" + pool.size());
        if (nextBtn != null) nextBtn.setText("下一轮 ›");
        if (prevBtn != null) prevBtn.setEnabled(false);
        int tot = pool.size(), ok = 0, den = 0;
        List<String> det = new ArrayList<>();
        for (int i = 0; i < pool.size(); i++) {
            Question q = pool.get(i);
            int[] my = picked.get(q.id);
            // a means the question was answered and t that the answer matched.
            boolean a = (my != null), t = a && judge(q, my);
            if (a) den++;
            if (t) ok++;
            // Question text longer than 22 characters shows its first 21 plus an ellipsis.
            String line = (i + 1) + ". " + (t ? "✔" : "✘") + " "
                + (q.q.length() > 22 ? q.q.substring(0, 21) + "…" : q.q)
                + "\n   答案：" + answerText(q) + (a ? "" : "（未作答）");
            det.add(line);
        }
        // The percentage counts answered questions only: 7 right of 8 answered in a round of 15
        // gives 87.5, rounded to 88%.
        int pct = den > 0 ? Math.round(ok * 100f / den) : 0;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(cardBg()); box.setPadding(dp(18), dp(18), dp(18), dp(18));
        TextView head = txt("本轮完成", 21, GREEN_D); head.setTypeface(Typeface.DEFAULT_BOLD); head.setGravity(Gravity.CENTER);
        box.addView(head);
        // 80% or more is green, 60% or more amber, anything lower red.
        TextView bigp = txt(pct + "%", 46, pct >= 80 ? GREEN_D : pct >= 60 ? 0xFFC4831A : RED);
        bigp.setTypeface(Typeface.DEFAULT_BOLD); bigp.setGravity(Gravity.CENTER);
        bigp.setPadding(0, dp(8), 0, dp(4));
        box.addView(bigp);
        TextView sub = txt("正确 " + ok + " / 已答 " + den + " / 共 " + tot + " 题", 13, INK2);
        sub.setGravity(Gravity.CENTER); sub.setPadding(0, 0, 0, dp(14));
        box.addView(sub);
        TextView ht = txt("逐题答案", 14, GREEN_D); ht.setTypeface(Typeface.DEFAULT_BOLD); ht.setPadding(0, dp(2), 0, dp(6));
        box.addView(ht);
        for (String s : det) {
            TextView tv = txt(s, 12.5f, INK2); tv.setLineSpacing(dp(4), 1f);
            tv.setBackgroundColor(0xFFF7FAF0); tv.setPadding(dp(10), dp(8), dp(10), dp(8));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, 0, 0, dp(6));
            tv.setLayoutParams(p);
            box.addView(tv);
        }
        TextView more = txt("再来一轮 ›", 16, 0xFFFFFFFF);
        more.setTypeface(Typeface.DEFAULT_BOLD); more.setGravity(Gravity.CENTER); more.setBackground(greenBtn());
        more.setPadding(dp(12), dp(13), dp(12), dp(13));
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-1, -2); mp.topMargin = dp(12); more.setLayoutParams(mp);
        more.setOnClickListener(v -> nextRound());
        box.addView(more);
        cardBox.addView(box);
        updateStat();
    }

    private void nextRound() {
        // Answers are wiped so the new round starts unanswered; with shuffle off and the same
        // filters the same questions come back.
        picked.clear(); draft.clear();
        resetPool();   // re-slices a fresh round by roundSize
        // The toast only appears when a cap applies.
        if (roundSize > 0) toast("新一轮：" + pool.size() + " 题");
        // Restores the label that showResult changed to the new-round text.
        if (nextBtn != null) nextBtn.setText("下一题 ›");
    }

    // ---- render ----

    private void renderQuestion() {
        if (pool.isEmpty()) return;
        // pos must be within pool; every path that changes pool resets pos to 0 through resetPool.
        Question q = pool.get(pos);
        cardBox.removeAllViews();
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(cardBg());
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        cardBox.addView(card, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout meta = new LinearLayout(this);
        meta.setOrientation(LinearLayout.HORIZONTAL);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        TextView no = new TextView(this);
        no.setText((pos + 1) + " / " + pool.size());
        no.setTextSize(13);
        no.setTypeface(Typeface.DEFAULT_BOLD);
        no.setTextColor(GREEN_D);
        no.setIncludeFontPadding(false);
        meta.addView(no, new LinearLayout.LayoutParams(0, -2, 1));
        // question type + category chip, right-aligned
        String typeLab = "multi".equals(q.type) ? "多选" : ("judge".equals(q.type) ? "判断" : "单选");
        String tagText = typeLab + ((q.cat != null && !q.cat.isEmpty()) ? " · " + q.cat : "");
        TextView typeChip = new TextView(this);
        typeChip.setText(tagText);
        typeChip.setTextSize(11.5f);
        typeChip.setTextColor(INK3);
        typeChip.setGravity(Gravity.CENTER);
        typeChip.setIncludeFontPadding(false);
        typeChip.setBackground(pillBg());
        typeChip.setPadding(dp(10), dp(4), dp(10), dp(4));
        meta.addView(typeChip);
        card.addView(meta);

        TextView qt = new TextView(this);
        qt.setText(q.q);
        qt.setTextSize(15.5f);
        qt.setTextColor(INK);
        qt.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2);
        qp.topMargin = dp(12); qp.bottomMargin = dp(12);
        qt.setLayoutParams(qp);
        card.addView(qt);

        int[] my = picked.get(q.id);
        boolean answered = (my != null);
        // An answered question shows its submitted pick; an unanswered one shows the multi-select
        // draft, which is null for single choice.
        for (int i = 0; i < q.options.size(); i++) card.addView(optionRow(q, i, answered ? my : draft.get(q.id), answered));

        // Only unanswered multi-select questions get a submit button; single and judge questions
        // commit on tap.
        if ("multi".equals(q.type) && !answered) {
            TextView sub = new TextView(this);
            sub.setText("提交答案");
            sub.setTextSize(14.5f);
            sub.setTypeface(Typeface.DEFAULT_BOLD);
            sub.setTextColor(0xFFFFFFFF);
            sub.setGravity(Gravity.CENTER);
            sub.setBackground(greenBtn());
            sub.setOnClickListener(v -> submitMulti(q));
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, dp(46));
            sp.topMargin = dp(4);
            sub.setLayoutParams(sp);
            card.addView(sub);
        }
        // The explanation appears only once an answer is recorded in picked.
        if (answered) card.addView(explainBlock(q));
        updateStat();
        updateProg();
    }

    private View optionRow(Question q, int i, int[] my, boolean answered) {
        TextView opt = new TextView(this);
        opt.setText(letter(i) + ".  " + q.options.get(i));
        opt.setTextSize(14.5f);
        opt.setTextColor(INK);
        opt.setLineSpacing(dp(2), 1f);
        opt.setPadding(dp(13), dp(12), dp(13), dp(12));

        // isCorr decides the green marking after answering; isPick decides the red marking or the
        // pre-submit highlight.
        boolean isCorr = inAnswer(q, i);
        boolean isPick = pickedContains(my, i);

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(2), 0xFFD9E4C8);
        bg.setColor(0xFFFFFFFF);

        if (answered) {
            // The right options turn green whether picked or not, so the correct answer is always
            // revealed after submitting.
            if (isCorr) {       // correct option → green regardless of pick
                bg.setColor(0xFFEFF9DF); bg.setStroke(dp(2), GREEN); opt.setTextColor(GREEN_D);
            } else if (isPick) { // picked wrong
                bg.setColor(0xFFFFF0EA); bg.setStroke(dp(2), RED); opt.setTextColor(RED);
            }
        } else if ("multi".equals(q.type) && isPick) {   // multi pre-submit selection
            bg.setColor(0xFFEFF9DF); bg.setStroke(dp(2), GREEN);
        }
        opt.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(8);
        opt.setLayoutParams(lp);

        opt.setOnClickListener(v -> {
            int[] cur = picked.get(q.id);
            // Once a question is answered further taps are ignored.
            if (cur != null) return;
            // Multi-select toggles the tapped index in draft: a draft of [0,2] becomes [0] after
            // tapping C and [0,2,3] after tapping D.
            if ("multi".equals(q.type)) {
                cur = draft.get(q.id);
                List<Integer> sel = new ArrayList<>();
                if (cur != null) for (int x : cur) sel.add(x);
                if (sel.contains(i)) sel.remove(Integer.valueOf(i)); else sel.add(i);
                int[] arr = new int[sel.size()]; for (int k = 0; k < sel.size(); k++) arr[k] = sel.get(k);
                draft.put(q.id, arr);
                renderQuestion();
            } else {
                // Single and judge questions record, grade and redraw in one tap.
                picked.put(q.id, new int[]{ i });
                grade(q, new int[]{ i });
                renderQuestion();
            }
        });
        return opt;
    }

    private void submitMulti(Question q) {
        int[] my = draft.get(q.id);
        // An empty selection is refused, so picked never holds an empty multi answer.
        if (my == null || my.length == 0) { toast("先选至少一个选项"); return; }
        // The draft moves into picked before grading so the redraw shows the result.
        draft.remove(q.id); picked.put(q.id, my);
        grade(q, my);
        renderQuestion();
    }

    private View explainBlock(Question q) {
        LinearLayout b = new LinearLayout(this);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(dp(13), dp(12), dp(13), dp(4));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(0xFFFFF7E0); bg.setCornerRadius(dp(12));
        b.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(6);
        b.setLayoutParams(lp);

        int[] my = picked.get(q.id);
        // Recomputed from picked rather than passed in, so redraws after navigation show the same
        // verdict.
        boolean correct = (my != null) && judge(q, my);

        // only celebrate (DinoBoba) when the answer is right
        if (correct) {
            ImageView boba = new ImageView(this);
            boba.setImageResource(R.drawable.dino_boba);
            boba.setAdjustViewBounds(true);
            boba.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, dp(56));
            bp.gravity = Gravity.CENTER_HORIZONTAL; bp.setMargins(0, dp(4), 0, dp(2));
            boba.setLayoutParams(bp);
            b.addView(boba);
        }

        // result header: green when correct, red when wrong
        TextView h = new TextView(this);
        h.setText((correct ? "✔ 答对了" : "✘ 答错了") + "　正确答案：" + answerText(q));
        h.setTextSize(13); h.setTypeface(Typeface.DEFAULT_BOLD);
        h.setTextColor(correct ? GREEN_D : RED);
        h.setIncludeFontPadding(false);
        b.addView(h);

        TextView e = new TextView(this);
        // Explanations and the nx note are rendered as HTML.
        e.setText(fromHtml(q.explain));
        e.setTextSize(13);
        e.setTextColor(INK2);
        e.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.topMargin = dp(6);
        e.setLayoutParams(ep);
        b.addView(e);

        if (q.nx != null && !q.nx.isEmpty()) {
            TextView nx = new TextView(this);
            nx.setText(fromHtml("📐 " + q.nx));
            nx.setTextSize(12.5f);
            nx.setTextColor(INK3);
            nx.setLineSpacing(dp(3), 1f);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
            np.topMargin = dp(8);
            nx.setLayoutParams(np);
            b.addView(nx);
        }
        return b;
    }

    // ---- grading ----

    private boolean inAnswer(Question q, int i) {
        for (int a : q.answer) if (a == i) return true;
        return false;
    }

    private boolean pickedContains(int[] my, int i) {
        if (my == null) return false;
        for (int a : my) if (a == i) return true;
        return false;
    }

    private boolean judge(Question q, int[] my) {
        // Clones before sorting so the stored answer and pick keep their order; comparison ignores
        // order, so a pick [2,0] matches answer [0,2].
        int[] a = q.answer.clone(); int[] b = my.clone();
        Arrays.sort(a); Arrays.sort(b);
        return Arrays.equals(a, b);
    }

    private boolean grade(Question q, int[] my) {
        boolean ok = judge(q, my);
        int[] e = wrong.get(q.id);
        if (ok) {
            // A right answer on a wrongbook entry raises its streak, and the second right answer
            // in a row removes it: a miss gives [1,0,t], then [1,1,t], then the entry is gone.
            // Right answers to questions not in the wrongbook change and save nothing.
            if (e != null) { e[1]++; if (e[1] >= 2) wrong.remove(q.id); saveWrong(); }
        } else {
            if (e == null) { e = new int[]{ 0, 0, 0 }; wrong.put(q.id, e); }
            // A miss adds to the count, resets the streak and stamps the time in seconds, which
            // resetPool uses to order ties.
            e[0]++; e[1] = 0; e[2] = (int) (System.currentTimeMillis() / 1000); saveWrong();
        }
        return ok;
    }

    private String answerText(Question q) {
        StringBuilder sb = new StringBuilder();
        // Answer [0,2] reads "A、C".
        for (int i = 0; i < q.answer.length; i++) { if (i > 0) sb.append("、"); sb.append(letter(q.answer[i])); }
        return sb.toString();
    }

    // ---- stats / persistence ----

    private void updateStat() {
        if (statTxt == null) return;
        int done = 0, correct = 0;
        for (Question q : pool) {
            int[] my = picked.get(q.id);
            if (my != null) { done++; if (judge(q, my)) correct++; }
        }
        String acc = done > 0 ? ("　正确 " + correct + "·" + Math.round(correct * 100f / done) + "%") : "";
        statTxt.setText("已答 " + done + "/" + pool.size() + acc);
    }

    private void updateProg() {
        if (progTxt == null) return;
        progTxt.setText((pool.isEmpty() ? 0 : (pos + 1)) + "/" + pool.size());
    }

    private java.util.Map<String, int[]> loadWrong(String slug) {
        java.util.Map<String, int[]> m = new java.util.HashMap<>();
        SharedPreferences p = getSharedPreferences("quiz_wrong_" + slug, MODE_PRIVATE);
        String js = p.getString("wrongJson", null);
        if (js != null && !js.isEmpty()) {
            try {
                JSONObject o = new JSONObject(js);
                for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String id = it.next();
                    JSONArray a = o.optJSONArray(id);
                    // Missing array values default to 1 miss, streak 0 and time 0.
                    m.put(id, new int[]{ a == null ? 1 : a.optInt(0, 1), a == null ? 0 : a.optInt(1, 0), a == null ? 0 : a.optInt(2, 0) });
                }
                // Returning here skips the older format; a JSON parse failure falls through to it
                // instead.
                return m;
            } catch (Exception ignored) {}
        }
        // legacy string-set format → each id counts as one miss
        for (String id : p.getStringSet("wrong", new HashSet<>())) m.put(id, new int[]{ 1, 0, 0 });
        return m;
    }

    private String wrongJson() {
        JSONObject o = new JSONObject();
        try { for (java.util.Map.Entry<String, int[]> e : wrong.entrySet()) {
            // Writes the three counters in the same order loadWrong and pullWrong read them.
            JSONArray a = new JSONArray(); a.put(e.getValue()[0]); a.put(e.getValue()[1]); a.put(e.getValue()[2]);
            o.put(e.getKey(), a);
        } } catch (Exception ignored) {}
        return o.toString();
    }

    private void saveWrong() {
        // Saves locally, then the push below sends the same state to the server, which also runs
        // when the map is empty.
        getSharedPreferences("quiz_wrong_" + bankKey, MODE_PRIVATE).edit().putString("wrongJson", wrongJson()).apply();
        pushWrong();   // empty wrongbook pushes empty → clears remote
    }

    // ---- server sync via the shared /api/data store ----
    // namespace follows the local bank so 教招/中考 wrong books stay separate
    private String wrongNs() { return bankKey + "wrong"; }      // "jiaozhaowrong" / "zhongkaowrong"
    /**
     * Per-bank time in milliseconds of the last push or accepted pull; pullWrong compares the
     * server's "t" against it.
     */
    private long wrongSyncT() { return getSharedPreferences("quiz_wrong_synct", MODE_PRIVATE).getLong(bankKey, 0); }
    private void setWrongSyncT(long t) { getSharedPreferences("quiz_wrong_synct", MODE_PRIVATE).edit().putLong(bankKey, t).apply(); }

    private void pushWrong() {
        // Keeps sync times strictly increasing even if the clock goes back: a last sync of 1000
        // with a clock reading 900 gives 1001.
        long t = Math.max(System.currentTimeMillis(), wrongSyncT() + 1);   // strictly newer than the last sync time
        setWrongSyncT(t);
        java.util.Map<String, int[]> snap = new java.util.HashMap<>();
        // Copies each entry so later grading on the UI thread cannot change what this thread
        // sends.
        for (java.util.Map.Entry<String, int[]> e : wrong.entrySet()) snap.put(e.getKey(), e.getValue().clone());
        final String ns = wrongNs();   // 现在就定：推送途中可能换题库
        new Thread(() -> {
            try {
                // items = distinct question IDs; meta = {id:[misses,streak,t]}
                StringBuilder body = new StringBuilder("{\"t\":").append(t).append(",\"items\":[");
                boolean first = true;
                for (String id : snap.keySet()) { if (!first) body.append(','); body.append('"').append(id).append('"'); first = false; }
                body.append("],\"meta\":{"); first = true;
                for (java.util.Map.Entry<String, int[]> e : snap.entrySet()) {
                    if (!first) body.append(',');
                    int[] v = e.getValue(); body.append('"').append(e.getKey()).append("\":[").append(v[0]).append(',').append(v[1]).append(',').append(v[2]).append(']');
                    first = false;
                }
                body.append("}}");
                HttpURLConnection c = (HttpURLConnection) new URL("https://quiz.example/api/data?n=" + ns).openConnection();
                c.setRequestMethod("POST"); c.setConnectTimeout(6000); c.setReadTimeout(6000);
                c.setRequestProperty("content-type", "application/json");
                c.setRequestProperty("x-dino-key", "YOUR_DINO_KEY");
                c.setDoOutput(true);
                OutputStream os = c.getOutputStream();
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
                // The response code is read so the request completes; its value is not used.
                c.getResponseCode(); c.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }

    private void pullWrong() {
        final String key = bankKey;   // 拉取返回前可能已经换题库，记下这次是哪个题库的
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://quiz.example/api/data?n=" + wrongNs()).openConnection();
                c.setRequestProperty("x-dino-key", "YOUR_DINO_KEY");
                c.setConnectTimeout(6000); c.setReadTimeout(6000);
                if (c.getResponseCode() >= 400) { c.disconnect(); return; }   // missing key → local
                String body = readAll(c.getInputStream()); c.disconnect();
                if (body == null || body.isEmpty()) return;
                JSONObject root = new JSONObject(body);
                long t = root.optLong("t", 0);
                // Only server state newer than the last local push or pull is taken; because
                // pushWrong raises the sync time before sending, local changes still being sent
                // win over an older server copy.
                if (t <= wrongSyncT()) return;   // local is newer (push in flight) — keep it
                java.util.Map<String, int[]> merged = new java.util.HashMap<>();
                JSONObject meta = root.optJSONObject("meta");   // current format: full state
                if (meta != null) {
                    for (java.util.Iterator<String> it = meta.keys(); it.hasNext(); ) {
                        String id = it.next(); JSONArray a = meta.optJSONArray(id);
                        // Same defaults as loadWrong for missing array values.
                        merged.put(id, new int[]{ a == null ? 1 : a.optInt(0, 1), a == null ? 0 : a.optInt(1, 0), a == null ? 0 : a.optInt(2, 0) });
                    }
                } else {   // legacy array: items only, each counts as one miss
                    JSONArray items = root.optJSONArray("items");
                    if (items != null) for (int i = 0; i < items.length(); i++) merged.put(items.optString(i), new int[]{ 1, 0, 0 });
                }
                runOnUiThread(() -> {
                    if (!key.equals(bankKey)) return;   // 已换题库：这是旧题库的错题本，不能存到新题库名下
                    // The server copy replaces the local wrongbook wholesale rather than merging
                    // it entry by entry.
                    wrong.clear(); wrong.putAll(merged);
                    // Written to prefs directly instead of through saveWrong so the pulled state
                    // is not pushed straight back.
                    getSharedPreferences("quiz_wrong_" + bankKey, MODE_PRIVATE).edit().putString("wrongJson", wrongJson()).apply();
                    setWrongSyncT(t);
                    // With wrong-only on the pool is rebuilt from the new wrongbook; otherwise
                    // only the card is redrawn.
                    if (wrongOnly) resetPool(); else renderQuestion();
                });
            } catch (Exception ignored) {}
        }).start();
    }

    // ---- view helpers ----

    private TextView modeToggle(String label) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(12);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(GREEN_D);
        t.setGravity(Gravity.CENTER);
        t.setIncludeFontPadding(false);
        t.setBackground(toggleBg(false));
        return t;
    }

    private TextView navBtn(String label) {
        TextView t = new TextView(this);
        t.setText(label);
        t.setTextSize(14);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(GREEN_D);
        t.setGravity(Gravity.CENTER);
        t.setBackground(whiteBtn());
        return t;
    }

    private TextView txt(String s, float size, int color) {
        TextView v = new TextView(this);
        v.setText(s); v.setTextSize(size); v.setTextColor(color);
        return v;
    }

    private GradientDrawable cardBg(int fill, int stroke) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fill); bg.setCornerRadius(dp(14)); bg.setStroke(dp(1), stroke);
        return bg;
    }

    private GradientDrawable cardBg() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF); bg.setCornerRadius(dp(18)); bg.setStroke(dp(2), LINE);
        return bg;
    }

    private GradientDrawable greenBtn() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(GREEN); bg.setCornerRadius(dp(14));
        return bg;
    }

    private GradientDrawable whiteBtn() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFFFFFFF); bg.setCornerRadius(dp(14)); bg.setStroke(dp(2), LINE);
        return bg;
    }

    private GradientDrawable toggleBg(boolean on) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(on ? GREEN : 0xFFFFFFFF);
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), on ? GREEN : 0xFFD9E4C8);
        return bg;
    }

    private GradientDrawable pillBg() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFFF1F7E6);
        // A very large radius gives the pill its fully rounded ends at any height.
        bg.setCornerRadius(dp(999));
        return bg;
    }

    private Spanned fromHtml(String s) {
        // Null text renders as empty instead of failing.
        String h = s == null ? "" : s;
        return Html.fromHtml(h, Html.FROM_HTML_MODE_LEGACY);
    }

    private String readAll(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Converts dp to pixels for the screen density, rounded: at density 2.75, dp(14) is 38.5 and
     * becomes 39.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
