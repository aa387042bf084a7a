/*
 * Shows a browsable catalogue of classical Chinese prose and poetry, read from bundled JSON
 * assets, and opens a detail page or teaching plan for a chosen entry. onCreate builds the window
 * shell, loads the index into two in-memory lists, then draws the list, or on wide screens the
 * list and a detail pane side by side. Fields such as tab, stage, query, current, showPlan and
 * hideTrans keep the view state between redraws. Each click changes one of these fields and
 * redraws the affected area from scratch. Detail and plan JSON are parsed only when needed and
 * cached by entry id.
 */
package xyz.s614869.dinosaur;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuwenActivity extends Activity {
    private static final int PAPER=0xFFFFF9E6, LINE=0xFFE7EFD6, YELLOW=0xFFFCDB41, YELLOW_L=0xFFFFF0A8;
    private static final int GREEN=0xFF3F8022, GREEN_L=0xFFB8DC7A, INK=0xFF2C3A22, INK2=0xFF55643F, INK3=0xFF7A8A5E;
    private static final String[] BOOKS={"七上","七下","八上","八下","九上","九下","必修上","必修下","选必上","选必中","选必下"};

    /**
     * One catalogue entry from index.json; missing keys become empty strings, and detail is true
     * only when the index holds the integer 1.
     */
    private static class Item { String id,title,author,stage,book,genre,part; boolean detail; }
    private final List<Item> wenyan=new ArrayList<>();
    private final List<Item> shici=new ArrayList<>();
    /**
     * Both caches hold only objects that were found; a miss is not cached, so every later request
     * re-reads and re-parses the whole part file. They are keyed only by id, so the first object
     * loaded for an id is returned for every later item with that id.
     */
    private final Map<String,JSONObject> detailCache=new HashMap<>();
    private final Map<String,JSONObject> planCache=new HashMap<>();

    /**
     * An empty stage means no stage filter, and an empty query means no search filter; tab is
     * either "wenyan" or "shici".
     */
    private String tab="wenyan", stage="", query="";
    private boolean showPlan=false, hideTrans=false;
    /**
     * The entry whose detail was drawn last; renderDetail sets it, and only the close button in
     * dual mode clears it.
     */
    private Item current;
    /**
     * In narrow mode listPane and detailPane are null and root itself hosts whichever page is
     * shown.
     */
    private LinearLayout root, listPane, detailPane;
    private boolean dual=false;
    private EditText searchBox;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.parseColor("#FCDB41"));
        getWindow().setNavigationBarColor(Color.parseColor("#FFF9E6"));
        // The shell must exist before drawing, and loadIndex must run before renderList, because
        // the list header prints the sizes of both lists.
        buildShell(ScreenMode.isWide(this));
        loadIndex();
        if(dual) renderDual(); else renderList();
    }

    private void buildShell(boolean wide){
        // Each call throws away the old view tree and replaces the content view, so callers must
        // redraw afterwards.
        dual=wide;
        root=new LinearLayout(this); root.setBackgroundColor(PAPER);
        if(wide){
            root.setOrientation(LinearLayout.HORIZONTAL);
            listPane=new LinearLayout(this); listPane.setOrientation(LinearLayout.VERTICAL); listPane.setBackgroundColor(PAPER);
            // Weights 0.42 and 0.58 with zero width split the row between list and detail, with a
            // 1dp divider between them.
            root.addView(listPane,new LinearLayout.LayoutParams(0,-1,0.42f));
            View div=new View(this); div.setBackgroundColor(LINE);
            root.addView(div,new LinearLayout.LayoutParams(dp(1),-1));
            detailPane=new LinearLayout(this); detailPane.setOrientation(LinearLayout.VERTICAL); detailPane.setBackgroundColor(PAPER);
            root.addView(detailPane,new LinearLayout.LayoutParams(0,-1,0.58f));
        } else {
            root.setOrientation(LinearLayout.VERTICAL);
            listPane=null; detailPane=null;
        }
        setContentView(root,new FrameLayout.LayoutParams(-1,-1));
    }

    private void renderDual(){
        renderList();
        if(current!=null) renderDetail(current);
        else renderWelcome();
    }

    private void renderWelcome(){
        // In narrow mode there is no detail pane, so this does nothing.
        if(detailPane==null) return;
        detailPane.removeAllViews();
        LinearLayout c=new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER);
        c.setPadding(dp(20),dp(20),dp(20),dp(20));
        ImageView dino=new ImageView(this);
        dino.setImageResource(R.drawable.dino_think);
        dino.setAdjustViewBounds(true);
        dino.setScaleType(ImageView.ScaleType.FIT_CENTER);
        c.addView(dino,new LinearLayout.LayoutParams(dp(150),dp(135)));
        TextView hint=txt("从左边选一篇，这里看详解",16,INK2);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0,dp(14),0,0);
        c.addView(hint);
        TextView sub=txt("文言逐句对译 · 诗词翻译赏析 · 教学设计",12,INK3);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0,dp(4),0,0);
        c.addView(sub);
        detailPane.addView(c,new LinearLayout.LayoutParams(-1,-1));
    }

    @Override public void onConfigurationChanged(Configuration c){
        super.onConfigurationChanged(c);
        boolean w=ScreenMode.isWide(this);
        // Only a change between wide and narrow rebuilds the shell; other configuration changes
        // keep the current views.
        if(w==dual) return;
        // The state fields survive the rebuild, so the new layout shows the same entry and
        // filters. In narrow mode a set current opens its detail page instead of the list.
        boolean hadDetail=current!=null;
        buildShell(w);
        if(w) renderDual(); else { if(hadDetail) renderDetail(current); else renderList(); }
    }

    // ───────── 数据 ─────────
    private String asset(String p){
        try{
            // Reads a file under the guwen/ asset folder. Lines are joined without separators
            // because readLine drops line ends, which is harmless for JSON. Any failure returns an
            // empty string, which callers treat as no data.
            InputStream in=getAssets().open("guwen/"+p);
            BufferedReader r=new BufferedReader(new InputStreamReader(in,StandardCharsets.UTF_8));
            StringBuilder sb=new StringBuilder(); String line;
            while((line=r.readLine())!=null) sb.append(line);
            r.close(); in.close(); return sb.toString();
        }catch(Exception e){ return ""; }
    }

    private void loadIndex(){
        // An unreadable or malformed index leaves both lists empty, and the list then shows zero
        // entries.
        String s=asset("index.json"); if(s.isEmpty()) return;
        try{ JSONObject o=new JSONObject(s);
            readItems(o.optJSONArray("wenyan"),wenyan);
            readItems(o.optJSONArray("shici"),shici);
        }catch(Exception e){}
    }
    private void readItems(JSONArray a,List<Item> out){
        // A missing array leaves the list as it was; otherwise the list is replaced, and entries
        // that are not objects are skipped one by one.
        if(a==null) return; out.clear();
        for(int i=0;i<a.length();i++){
            try{ JSONObject o=a.getJSONObject(i);
                Item it=new Item(); it.id=o.optString("id"); it.title=o.optString("title");
                it.author=o.optString("author"); it.stage=o.optString("stage"); it.book=o.optString("book");
                it.genre=o.optString("genre"); it.part=o.optString("part"); it.detail=o.optInt("detail")==1;
                out.add(it);
            }catch(Exception e){}
        }
    }
    private JSONObject detail(Item it){
        if(detailCache.containsKey(it.id)) return detailCache.get(it.id);
        JSONObject d=null;
        // Looks up the entry under the "items" object of the file named by its part, for example
        // part "a" reads guwen/a.json. An empty or unparsable file throws and is caught here,
        // giving null.
        try{ JSONObject p=new JSONObject(asset(it.part+".json"));
             JSONObject items=p.optJSONObject("items");
             if(items!=null) d=items.optJSONObject(it.id); }catch(Exception e){}
        if(d!=null) detailCache.put(it.id,d);
        return d;
    }
    private JSONObject plan(Item it){
        if(planCache.containsKey(it.id)) return planCache.get(it.id);
        JSONObject d=null;
        // Same lookup as detail, but from the "plan-" prefixed file, for example guwen/plan-a.json
        // for part "a".
        try{ JSONObject p=new JSONObject(asset("plan-"+it.part+".json"));
             JSONObject items=p.optJSONObject("items");
             if(items!=null) d=items.optJSONObject(it.id); }catch(Exception e){}
        if(d!=null) planCache.put(it.id,d);
        return d;
    }

    // ───────── 工具 ─────────
    private TextView txt(String s,float sp,int color){
        TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        // Adds dp(4) pixels of extra space between lines on every text view; callers that need
        // more override it.
        t.setLineSpacing(dp(4),1f); return t;
    }
    private GradientDrawable cardBg(int fill,int stroke){
        GradientDrawable g=new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(14)); g.setStroke(dp(1),stroke); return g;
    }
    /**
     * Converts dp to pixels with rounding, for example 14 at density 2.75 gives 38.5, which rounds
     * to 39.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }

    // ───────── 目录 ─────────
    private LinearLayout bar(String title){
        LinearLayout b=new LinearLayout(this); b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL); b.setBackgroundColor(0xFFFFFFFF); b.setPadding(dp(12),dp(10),dp(12),dp(10));
        TextView back=txt(dual?"✕ 关闭":"‹ 目录",15,GREEN); back.setPadding(dp(4),dp(4),dp(16),dp(4));
        // In dual mode closing clears current and shows the welcome panel, leaving the list in
        // place. In narrow mode it redraws the list over the detail page and keeps current.
        back.setOnClickListener(v->{ if(dual){ current=null; renderWelcome(); } else renderList(); });
        b.addView(back);
        TextView h=txt(title,18,INK); h.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); h.setGravity(Gravity.CENTER); h.setTypeface(Typeface.DEFAULT_BOLD);
        b.addView(h);
        // A fixed-width placeholder on the right balances the back button so the weighted title
        // stays roughly centred.
        TextView ph=txt("　",15,INK); ph.setPadding(dp(16),0,0,0); b.addView(ph);
        return b;
    }

    private void renderList(){
        // Plan mode is reset only in narrow mode, where the list replaces the detail page. In dual
        // mode the detail pane keeps its mode.
        if(!dual) showPlan=false;
        // Rebuilds the whole list host: header, tabs, stage filters, search box and the scrolling
        // body, in that order.
        LinearLayout page=listHost(); page.removeAllViews();
        // 标题带恐龙
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL);
        head.setBackgroundColor(YELLOW); head.setPadding(dp(16),dp(14),dp(16),dp(12));
        LinearLayout hr=new LinearLayout(this); hr.setOrientation(LinearLayout.HORIZONTAL); hr.setGravity(Gravity.CENTER_VERTICAL);
        TextView ht=txt("古诗文",23,INK); ht.setTypeface(Typeface.DEFAULT_BOLD); hr.addView(ht);
        ImageView hd=new ImageView(this); hd.setImageResource(R.drawable.dino_think);
        hd.setAdjustViewBounds(true); hd.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams hdp=new LinearLayout.LayoutParams(dp(64),dp(58)); hdp.setMargins(dp(12),0,0,0);
        hd.setLayoutParams(hdp); hr.addView(hd);
        head.addView(hr);
        TextView ht2=txt("文言 "+wenyan.size()+" 篇 · 诗词 "+shici.size()+" 首 · 全部内置，离线可用",12,INK2);
        ht2.setPadding(0,dp(3),0,0); head.addView(ht2);
        page.addView(head);

        LinearLayout tabs=new LinearLayout(this); tabs.setOrientation(LinearLayout.HORIZONTAL); tabs.setPadding(dp(14),dp(10),dp(14),dp(4));
        tabs.addView(tabBtn("文言文","wenyan")); tabs.addView(tabBtn("古诗词","shici"));
        page.addView(tabs);

        LinearLayout filt=new LinearLayout(this); filt.setOrientation(LinearLayout.HORIZONTAL);
        filt.setGravity(Gravity.CENTER_VERTICAL); filt.setPadding(dp(14),dp(6),dp(14),dp(6));
        HorizontalScrollView hs=new HorizontalScrollView(this);
        LinearLayout sr=new LinearLayout(this); sr.setOrientation(LinearLayout.HORIZONTAL);
        String[] stages={"","初中","高中"};
        for(String s:stages) sr.addView(stageBtn(s));
        hs.addView(sr); hs.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); filt.addView(hs);
        // The saved query is put back before the listener is attached, so restoring it does not
        // trigger a redraw.
        searchBox=new EditText(this); searchBox.setHint("搜篇名/作者"); searchBox.setText(query); searchBox.setTextSize(13);
        searchBox.setSingleLine(true); searchBox.setPadding(dp(10),dp(6),dp(10),dp(6));
        searchBox.setBackground(cardBg(0xFFFFFFFF,LINE));
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(dp(140),-2); sp.setMargins(dp(8),0,0,0);
        searchBox.setLayoutParams(sp);
        searchBox.addTextChangedListener(new TextWatcher(){
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void onTextChanged(CharSequence s,int a,int b,int c){}
            // Typing redraws only the body rows and not the whole page, so the search box keeps
            // focus and the keyboard stays open.
            public void afterTextChanged(Editable s){ query=s.toString().trim(); renderListBody(); }
        });
        filt.addView(searchBox);
        page.addView(filt);

        ScrollView sv=new ScrollView(this); sv.setBackgroundColor(PAPER);
        LinearLayout body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(14),dp(4),dp(14),dp(30));
        // The ScrollView must stay the last child of the host, because renderListBody finds the
        // body by that position.
        sv.addView(body); page.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        renderListBodyInto(body);
    }
    private TextView tabBtn(String label,String key){
        boolean a=key.equals(tab); TextView t=txt(label,15,a?0xFFFFFFFF:INK2); t.setGravity(Gravity.CENTER);
        t.setPadding(dp(8),dp(9),dp(8),dp(9)); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setBackground(cardBg(a?GREEN:0xFFFFFFFF,a?GREEN:LINE));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(0,0,dp(5),0); t.setLayoutParams(lp);
        // Switching tabs keeps the stage and query filters and redraws the whole list.
        t.setOnClickListener(v->{ tab=key; renderList(); }); return t;
    }
    private TextView stageBtn(String s){
        // The empty stage key is the "all" button, so it is highlighted when no stage filter is
        // set.
        boolean a=s.equals(stage); TextView t=txt(s.isEmpty()?"全部":s,13,a?0xFFFFFFFF:INK2);
        t.setPadding(dp(12),dp(6),dp(12),dp(6)); t.setBackground(cardBg(a?GREEN:0xFFFFFFFF,a?GREEN:LINE));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2); p.setMargins(0,0,dp(6),0); t.setLayoutParams(p);
        t.setOnClickListener(v->{ stage=s; renderList(); }); return t;
    }

    // 搜索只重刷列表区，不重建页，键盘不掉
    private void renderListBody(){
        LinearLayout page=listHost();
        // ViewGroup.getChildAt returns null for an index out of range, so an empty host gives -1
        // and stops here.
        ScrollView sv=(ScrollView)page.getChildAt(page.getChildCount()-1);
        if(sv==null) return;
        LinearLayout body=(LinearLayout)sv.getChildAt(0); body.removeAllViews();
        renderListBodyInto(body);
    }
    private void renderListBodyInto(LinearLayout body){
        List<Item> all="wenyan".equals(tab)?wenyan:shici;
        List<Item> list=new ArrayList<>();
        for(Item it:all){
            // Stage must match exactly, while the query only needs to be a substring of the title
            // or the author, for example "李" matches any author name containing it.
            if(!stage.isEmpty() && !stage.equals(it.stage)) continue;
            if(!query.isEmpty() && !it.title.contains(query) && !it.author.contains(query)) continue;
            list.add(it);
        }
        TextView c=txt("共 "+list.size()+" 篇 · "+("wenyan".equals(tab)?"逐句对译，难字随句标注":"逐句翻译 + 注释 + 赏析"),12,INK3);
        c.setPadding(dp(2),dp(6),dp(2),dp(8)); body.addView(c);

        // A book heading is added whenever the book changes from the previous kept row, so the
        // index must list entries grouped by book. Books A, A, B, A give the headings A, B, A.
        String cur="";
        for(Item it:list){
            if(!it.book.equals(cur)){
                cur=it.book; TextView h=txt(it.book,13,GREEN); h.setTypeface(Typeface.DEFAULT_BOLD);
                h.setPadding(dp(4),dp(12),dp(4),dp(5)); body.addView(h);
            }
            body.addView(itemCard(it));
        }
        if(list.isEmpty()){
            ImageView e=new ImageView(this); e.setImageResource(R.drawable.dino_sofa);
            e.setAdjustViewBounds(true); e.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams ep=new LinearLayout.LayoutParams(dp(130),dp(125)); ep.gravity=Gravity.CENTER_HORIZONTAL; ep.setMargins(0,dp(30),0,0);
            e.setLayoutParams(ep); body.addView(e);
            TextView en=txt("没找到，换个词试试",14,INK3); en.setGravity(Gravity.CENTER); en.setPadding(dp(12),dp(6),dp(12),dp(12));
            body.addView(en);
        }
    }
    private TextView itemCard(Item it){
        TextView t=new TextView(this);
        // Entries without detail are marked and still listed, but tapping them only shows a toast.
        String suffix=it.detail?"":"（待补）";
        t.setText(it.title+suffix+"\n"+it.author+" · "+it.genre);
        t.setTextSize(15); t.setTextColor(INK); t.setPadding(dp(12),dp(10),dp(12),dp(10));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,0,0,dp(7)); t.setLayoutParams(p);
        t.setBackground(cardBg(0xFFFFFFFF,LINE));
        t.setOnClickListener(v->{ if(!it.detail){ Toast.makeText(this,"这篇还没有详解",Toast.LENGTH_SHORT).show(); return; }
                                  // Opening a new entry always starts in detail mode with
                                  // translations shown.
                                  showPlan=false; hideTrans=false; renderDetail(it); });
        return t;
    }

    // ───────── 详解 ─────────
    private void renderDetail(Item it){
        // In narrow mode this clears root, which replaces the list page, including the search box.
        current=it; LinearLayout page=dual?detailPane:root; page.removeAllViews();
        page.addView(bar(it.title));
        LinearLayout tb=new LinearLayout(this); tb.setOrientation(LinearLayout.HORIZONTAL); tb.setBackgroundColor(0xFFFFFFFF); tb.setPadding(dp(14),dp(2),dp(14),dp(8));
        // Each toggle flips its flag and redraws the whole detail page, so the button labels
        // always match the state.
        tb.addView(toolBtn(showPlan?"详情":"教案",v->{ showPlan=!showPlan; renderDetail(it); }));
        // Hiding translations only applies to the detail layout, so the button is left out in plan
        // mode.
        if(!showPlan) tb.addView(toolBtn(hideTrans?"显示译文":"藏译文",v->{ hideTrans=!hideTrans; renderDetail(it); }));
        page.addView(tb);

        ScrollView sv=new ScrollView(this);
        LinearLayout body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(14),dp(10),dp(14),dp(30));
        sv.addView(body); page.addView(sv,new LinearLayout.LayoutParams(-1,0,1));

        if(showPlan){
            JSONObject d=plan(it); if(d==null){ body.addView(txt("这篇内容没能读出来",14,INK3)); return; } renderPlanBody(body,d);
        } else {
            JSONObject d=detail(it); if(d==null){ body.addView(txt("这篇内容没能读出来",14,INK3)); return; }
            // 按篇目所属列表选版式，双栏下切换标签后仍正确
            if(wenyan.contains(it)) renderWenyanBody(body,d); else renderShiciBody(body,d);
        }
    }
    private TextView toolBtn(String label,View.OnClickListener cb){
        TextView t=txt(label,13,GREEN); t.setGravity(Gravity.CENTER); t.setPadding(dp(12),dp(7),dp(12),dp(7));
        t.setBackground(cardBg(0xFFFFFFFF,LINE));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2); p.setMargins(0,0,dp(7),0); t.setLayoutParams(p);
        t.setOnClickListener(cb); return t;
    }

    /** 文言文详解：题解 + 逐句原文 + （可藏的）译文 + 随句注 + 字词与句式 + 主旨 + 常考。 */
    private void renderWenyanBody(LinearLayout body,JSONObject d){
        addBlock(body,"题解",d.optString("intro"));

        JSONArray segs=d.optJSONArray("segs");
        LinearLayout box=section(body,"原文 · 逐句对译");
        if(segs!=null){
            for(int i=0;i<segs.length();i++){
                // Each segment holds the source text "s", its translation "t" and an optional word
                // list "w"; entries that are not objects are skipped.
                JSONObject s=segs.optJSONObject(i); if(s==null) continue;
                TextView src=txt(s.optString("s"),17,INK); src.setLineSpacing(dp(6),1f);
                src.setPadding(dp(11),dp(12),dp(11),dp(4)); box.addView(src);
                TextView trn=txt(s.optString("t"),13.5f,INK2); trn.setLineSpacing(dp(5),1f);
                // Visibility is set when the rows are built, so a change to hideTrans takes effect
                // only through a full redraw.
                trn.setPadding(dp(11),dp(4),dp(11),dp(6)); trn.setVisibility(hideTrans?View.GONE:View.VISIBLE);
                box.addView(trn);
                JSONArray ws=s.optJSONArray("w");
                if(ws!=null && ws.length()>0){
                    StringBuilder sb=new StringBuilder();
                    for(int j=0;j<ws.length();j++){
                        JSONArray p=ws.optJSONArray(j); if(p==null) continue;
                        if(j>0) sb.append("　");
                        String g=p.optString(1); sb.append(p.optString(0)); if(!g.isEmpty()) sb.append("：").append(g);
                    }
                    TextView gl=txt(sb.toString(),11.5f,GREEN); gl.setLineSpacing(dp(4),1f);
                    gl.setPadding(dp(11),0,dp(11),dp(10)); gl.setVisibility(hideTrans?View.GONE:View.VISIBLE); box.addView(gl);
                }
                View dv=new View(this); dv.setBackgroundColor(LINE);
                dv.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(1))); box.addView(dv);
            }
        }

        JSONArray grammar=d.optJSONArray("grammar");
        // This section is left out when there are no grammar entries. Each entry has a heading "k"
        // and bullet lines from "v".
        if(grammar!=null && grammar.length()>0){
            LinearLayout gb=section(body,"字词与句式");
            for(int i=0;i<grammar.length();i++){
                JSONObject g=grammar.optJSONObject(i); if(g==null) continue;
                TextView k=txt(g.optString("k"),13.5f,GREEN); k.setTypeface(Typeface.DEFAULT_BOLD); k.setPadding(dp(8),dp(8),dp(8),dp(2)); gb.addView(k);
                JSONArray v=g.optJSONArray("v");
                if(v!=null) for(int j=0;j<v.length();j++){
                    TextView t=txt("· "+v.optString(j),12.5f,INK2); t.setPadding(dp(14),dp(1),dp(8),dp(1)); gb.addView(t);
                }
            }
        }
        addBlock(body,"主旨与写法",d.optString("theme"));
        // The exam section is always drawn, with no rows if the array is missing.
        addListBlock(body,"常考与默写",d.optJSONArray("exam"));
    }

    /** 古诗词详解：题解 + 逐句翻译（可藏） + 注释 + 赏析 + 名句 + 常考。 */
    private void renderShiciBody(LinearLayout body,JSONObject d){
        addBlock(body,"题解",d.optString("intro"));

        JSONArray lines=d.optJSONArray("lines");
        LinearLayout box=section(body,"原文 · 逐句翻译");
        if(lines!=null){
            for(int i=0;i<lines.length();i++){
                JSONObject ln=lines.optJSONObject(i); if(ln==null) continue;
                // Poem lines are centred in a serif face and have no per-line word notes, unlike
                // the prose layout.
                TextView src=txt(ln.optString("s"),16,INK); src.setGravity(Gravity.CENTER); src.setLineSpacing(dp(6),1f);
                src.setPadding(dp(8),dp(11),dp(8),dp(3)); src.setTypeface(Typeface.create("serif",Typeface.NORMAL)); box.addView(src);
                TextView trn=txt(ln.optString("t"),12.5f,INK2); trn.setGravity(Gravity.CENTER); trn.setLineSpacing(dp(5),1f);
                trn.setPadding(dp(8),dp(3),dp(8),dp(10)); trn.setVisibility(hideTrans?View.GONE:View.VISIBLE);
                box.addView(trn);
            }
        }
        JSONArray notes=d.optJSONArray("notes");
        if(notes != null && notes.length()>0){
            LinearLayout nb=section(body,"注释");
            for(int i=0;i<notes.length();i++){
                JSONArray p=notes.optJSONArray(i); if(p==null) continue;
                // Each note is a [term, explanation] pair joined with a full-width colon.
                TextView t=txt(p.optString(0)+"："+p.optString(1),12.5f,INK2); t.setLineSpacing(dp(4),1f); t.setPadding(dp(8),dp(5),dp(8),dp(5)); nb.addView(t);
            }
        }
        JSONArray arts=d.optJSONArray("art");
        if(arts != null && arts.length()>0){
            LinearLayout ab=section(body,"赏析");
            for(int i=0;i<arts.length();i++){
                JSONObject a=arts.optJSONObject(i); if(a==null) continue;
                TextView h=txt(a.optString("h"),13.5f,GREEN); h.setTypeface(Typeface.DEFAULT_BOLD); h.setPadding(dp(8),dp(8),dp(8),dp(2)); ab.addView(h);
                TextView p=txt(a.optString("p"),13,INK2); p.setLineSpacing(dp(5),1f); p.setPadding(dp(8),dp(4),dp(8),dp(10)); ab.addView(p);
            }
        }
        // 名句（字符串或数组）
        JSONArray famous=d.optJSONArray("famous"); String fs=d.optString("famous");
        if((famous!=null && famous.length()>0) || (fs!=null && !fs.isEmpty() && !"null".equals(fs))){
            LinearLayout fb=section(body,"名句");
            // A single string counts as one row, which is why the loop runs once when there is no
            // array.
            int n=(famous!=null)?famous.length():1;
            for(int i=0;i<n;i++){
                TextView t=txt(famous!=null?famous.optString(i):fs,13,GREEN);
                t.setPadding(dp(10),dp(6),dp(10),dp(6)); t.setBackground(cardBg(0xFFFFFBEA,YELLOW_L));
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,dp(6)); t.setLayoutParams(lp); fb.addView(t);
            }
        }
        addListBlock(body,"常考与默写",d.optJSONArray("exam"));
    }

    // ───────── 教学设计 ─────────
    private void renderPlanBody(LinearLayout body,JSONObject d){
        ImageView dino=new ImageView(this); dino.setImageResource(R.drawable.dino_think);
        dino.setAdjustViewBounds(true); dino.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams dlp=new LinearLayout.LayoutParams(-2,dp(80)); dlp.gravity=Gravity.CENTER_HORIZONTAL; dlp.setMargins(0,dp(2),0,dp(6));
        dino.setLayoutParams(dlp); body.addView(dino);

        // A missing goals array joins to an empty string, which addBlock shows as a dash.
        addBlock(body,"教学目标",joinArray(d.optJSONArray("goals"),"\n"));
        // Missing plan fields appear as empty text after their bracketed labels instead of
        // dropping the line.
        addBlock(body,"重点与难点","【重点】"+d.optString("key")+"\n【难点】"+d.optString("hard")+"\n【课时】"+d.optString("hours")+"\n【准备】"+d.optString("prep"));

        LinearLayout sb=section(body,"教学过程");
        JSONArray steps=d.optJSONArray("steps");
        if(steps!=null) for(int i=0;i<steps.length();i++){
            JSONObject s=steps.optJSONObject(i); if(s==null) continue;
            TextView n=txt(s.optString("n"),14.5f,GREEN); n.setTypeface(Typeface.DEFAULT_BOLD); n.setPadding(dp(8),dp(9),dp(8),dp(3)); sb.addView(n);
            // Each step shows a heading "n" and then its fields "t", "s" and "w" under fixed
            // bracketed labels.
            TextView b=txt("【师】"+s.optString("t")+"\n【生】"+s.optString("s")+"\n【意图】"+s.optString("w"),12.5f,INK2); b.setPadding(dp(8),dp(2),dp(8),dp(8)); sb.addView(b);
        }
        addBlock(body,"板书设计",d.optString("board"));
        addBlock(body,"作业设计",d.optString("homework"));
        addBlock(body,"教学反思与提示",d.optString("reflect"));
    }

    /**
     * Appends a titled card to the parent and returns it so the caller can add rows below the
     * title.
     */
    private LinearLayout section(LinearLayout parent,String title){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(cardBg(0xFFFFFFFF,LINE));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,dp(11)); box.setLayoutParams(lp);
        TextView t=txt(title,15,GREEN); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(dp(13),dp(11),dp(13),dp(5));
        box.addView(t); parent.addView(box); return box;
    }
    private void addBlock(LinearLayout parent,String title,String text){
        LinearLayout box=section(parent,title);
        // Empty text is shown as a dash, so the section is always drawn with its title.
        TextView t=txt(text.isEmpty()?"—":text,13,INK2); t.setLineSpacing(dp(6),1f);
        t.setPadding(dp(13),dp(6),dp(13),dp(14)); box.addView(t);
    }
    private void addListBlock(LinearLayout parent,String title,JSONArray a){
        LinearLayout box=section(parent,title);
        // Rows are numbered from 1. A null array leaves just the titled card.
        if(a!=null) for(int i=0;i<a.length();i++){
            TextView t=txt((i+1)+". "+a.optString(i),12.5f,INK2); t.setPadding(dp(13),dp(3),dp(13),dp(3)); box.addView(t);
        }
    }
    private String joinArray(JSONArray a,String sep){
        if(a==null) return ""; StringBuilder sb=new StringBuilder();
        // Non-string elements are added in their string form, and the separator only goes between
        // elements.
        for(int i=0;i<a.length();i++){ if(i>0) sb.append(sep); sb.append(a.optString(i)); }
        return sb.toString();
    }

    /**
     * The list is drawn into listPane in dual mode, and otherwise into root, where it replaces any
     * detail page.
     */
    private LinearLayout listHost(){ return dual? listPane : root; }
}
