/*
 * Shows a class workbench stored as a JSON document in the cloud: it fetches the document, lets
 * the user add or remove to-dos, and pushes the whole document back. loadCloud runs http on a
 * background thread and then, on the UI thread, keeps the cloud copy in db only when it is newer
 * than syncT, then calls render to rebuild the scrolling content. Edits change db in place, then
 * call saveCloud and render. saveCloud posts a timestamped snapshot and advances syncT only when
 * the server answers ok. syncT is also kept in the "wb_sync" preferences, so it survives restarts
 * even though db does not.
 */
package xyz.s614869.dinosaur;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工作台：读取云端 /api/data 的工作台数据。
 * 查看班级信息、待办、学生列表，加待办，把改动同步到云端。
 * 更复杂的功能（排课、餐费等）引导去网页版。
 */
public class WorkbenchActivity extends Activity {
    private static final String API = "https://workbench.example/api/data?n=workbench";
    private static final String KEY = "YOUR_API_KEY";
    private static final int GREEN=0xFF3F8022, GREEN_D=0xFF2E5C16, INK=0xFF2C3A22, INK2=0xFF55643F, PAPER=0xFFFFF9E6, LINE=0xFFE7EFD6;

    private LinearLayout root, box;
    private JSONObject db;
    private TextView status;
    /**
     * syncT is the timestamp of the last copy accepted or confirmed by the cloud. lastSentT is the
     * last timestamp this activity sent, even if that save failed.
     */
    private long syncT; private long lastSentT;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.parseColor("#FCDB41"));
        getWindow().setNavigationBarColor(Color.parseColor("#FFF9E6"));
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(PAPER); setContentView(root);
        // Only the timestamp is restored. db starts null on every launch, so the first successful
        // load adopts the cloud copy whatever its timestamp is.
        syncT=getSharedPreferences("wb_sync",MODE_PRIVATE).getLong("t",0);
        root.addView(header());
        ScrollView sv=new ScrollView(this); box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14),dp(10),dp(14),dp(30)); sv.addView(box);
        // Width MATCH_PARENT, height 0 and weight 1, so the scroll view fills all the height left
        // under the header.
        root.addView(sv,new LinearLayout.LayoutParams(-1,0,1));
        loadCloud();
    }

    private View header(){
        LinearLayout h=new LinearLayout(this); h.setOrientation(LinearLayout.HORIZONTAL); h.setGravity(Gravity.CENTER_VERTICAL); h.setBackgroundColor(0xFFFFFFFF); h.setPadding(dp(14),dp(11),dp(14),dp(11));
        TextView back=txt("‹ 首页",15,GREEN); back.setPadding(0,0,dp(14),0); back.setOnClickListener(v->finish()); h.addView(back);
        TextView t=txt("工作台",19,INK); t.setTypeface(Typeface.DEFAULT_BOLD); t.setLayoutParams(new LinearLayout.LayoutParams(0,-2,1)); h.addView(t);
        TextView sync=txt("↻ 同步",13,GREEN); sync.setPadding(dp(8),dp(4),dp(8),dp(4)); sync.setOnClickListener(v->loadCloud()); h.addView(sync);
        return h;
    }

    private void loadCloud(){
        // The loading message is a placeholder; render clears box again once the request finishes.
        box.removeAllViews(); status=txt("正在读云端数据…",13,INK2); status.setPadding(dp(12),dp(24),dp(12),dp(12)); box.addView(status);
        new Thread(()->{
            // obj stays null when the request fails (http returns null) or the body is not valid
            // JSON; then the read-failure toast shows and the current db is re-rendered.
            String r=http("GET",null); JSONObject o=null; try{ o=r==null?null:new JSONObject(r);}catch(Exception ignore){}
            JSONObject obj=o; runOnUiThread(()->{
                if(obj==null){ Toast.makeText(this,"读取失败，检查网络",Toast.LENGTH_SHORT).show(); render(); return; }
                long t=obj.optLong("t",0); JSONObject d=obj.optJSONObject("db");
                // A cloud copy is adopted only if it has a students array and is newer than syncT,
                // or if nothing is loaded yet. Example: syncT=500, cloud t=400 and db already set
                // means the local db is kept and only re-rendered.
                if(d!=null && d.optJSONArray("students")!=null){ if(t>syncT || db==null){ db=d; syncT=t; getSharedPreferences("wb_sync",MODE_PRIVATE).edit().putLong("t",t).apply(); } }
                render();
            });
        }).start();
    }

    private void saveCloud(){
        if(db==null)return;
        // Each save gets a stamp above both the last confirmed and the last sent value, even if
        // the clock is behind. Example: syncT=1000, lastSentT=1000, now=900 gives tNew=1001, and
        // the next save gives 1002.
        final long tNew=Math.max(System.currentTimeMillis(), Math.max(syncT,lastSentT)+1); lastSentT=tNew;
        final String snap=db.toString();   // 在主线程取快照：后台线程序列化时界面可能正在改 db
        new Thread(()->{ try{
            JSONObject env=new JSONObject(); env.put("t",tNew); env.put("db",new JSONObject(snap));
            String r=http("POST",env.toString());
            // If the reply is not valid JSON, a plain text search for an ok:true field still
            // counts as success. A null reply always counts as a failure.
            boolean ok=false; try{ if(r!=null) ok=new JSONObject(r).optBoolean("ok",false);}catch(Exception e){ if(r!=null && (r.contains("\"ok\":true")||r.contains("\"ok\" : true"))) ok=true; }
            final boolean sent=ok;
            runOnUiThread(()->{ if(sent){ syncT=tNew; getSharedPreferences("wb_sync",MODE_PRIVATE).edit().putLong("t",tNew).apply(); Toast.makeText(this,"已同步到云端，网页端刷新即可看到",Toast.LENGTH_SHORT).show(); } else Toast.makeText(this,"同步失败，稍后重试",Toast.LENGTH_SHORT).show(); });
        }catch(Exception e){ runOnUiThread(()->Toast.makeText(this,"同步失败",Toast.LENGTH_SHORT).show()); } }).start();
    }

    private String http(String method,String body){
        HttpURLConnection c=null; try{
            // The current millisecond count is appended as an extra query parameter, so each
            // request URL is unique and an earlier cached body is not returned.
            String u=API+"&_="+System.currentTimeMillis();
            c=(HttpURLConnection)new URL(u).openConnection(); c.setRequestMethod(method); c.setConnectTimeout(8000); c.setReadTimeout(10000);
            c.setRequestProperty("x-dino-key",KEY);
            if("POST".equals(method)){ c.setDoOutput(true); c.setRequestProperty("content-type","application/json; charset=utf-8"); OutputStream os=c.getOutputStream(); os.write(body.getBytes(StandardCharsets.UTF_8)); os.flush(); os.close(); }
            // For status 400 and above the error body is read instead, so the caller still gets
            // text. It then parses that text and finds no usable db or ok flag.
            int code=c.getResponseCode(); InputStream is=(code>=400)?c.getErrorStream():c.getInputStream();
            // readLine drops the line breaks, which is harmless for JSON. Any exception, including
            // a null stream, makes the method return null.
            BufferedReader br=new BufferedReader(new InputStreamReader(is,StandardCharsets.UTF_8)); StringBuilder sb=new StringBuilder(); String line; while((line=br.readLine())!=null)sb.append(line); br.close(); return sb.toString();
        }catch(Exception e){ return null; } finally { if(c!=null)c.disconnect(); }
    }

    private void render(){
        box.removeAllViews();
        // db is null when no load has succeeded yet, or when the cloud copy lacked a students
        // array. In that case only the hint is shown, and the add-to-do button is never built.
        if(db==null){ TextView t=txt("云端还没有工作台数据。\n先在网页版工作台建立班级信息，再来这里看。",14,INK2); t.setGravity(Gravity.CENTER); t.setPadding(dp(20),dp(50),dp(20),dp(20)); box.addView(t); return; }

        JSONArray students=db.optJSONArray("students");
        JSONArray todos=db.optJSONArray("todos");
        JSONArray dorm=db.optJSONArray("dormScores");

        // 班级概况
        LinearLayout c1=section(box,"班级概况");
        StringBuilder sb=new StringBuilder();
        // Missing arrays are counted as 0, so the summary line always shows all three counts.
        sb.append("学生 ").append(students==null?0:students.length()).append(" 人　待办 ").append(todos==null?0:todos.length()).append(" 条　量化记录 ").append(dorm==null?0:dorm.length()).append(" 条");
        // 从 settings 里取班级名（settings 可能是对象，也可能是 JSON 字符串）
        JSONObject st=db.optJSONObject("settings"); if(st==null){ try{ String ss=db.optString("settings",""); if(!ss.isEmpty()) st=new JSONObject(ss);}catch(Exception e){} }
        // The class name comes from settings.classA.name and is added on a second line only when
        // it is non-empty.
        if(st!=null){ JSONObject ca=st.optJSONObject("classA"); if(ca!=null && !ca.optString("name","").isEmpty()) sb.append("\n").append(ca.optString("name")); }
        TextView inf=txt(sb.toString(),14,INK2); inf.setLineSpacing(dp(5),1); inf.setPadding(dp(13),dp(4),dp(13),dp(14)); c1.addView(inf);

        // 待办（可增可标记完成）
        LinearLayout c2=section(box,"待办 · 点条目可标记完成");
        if(todos==null || todos.length()==0){ TextView none=txt("暂无待办",13,INK2); none.setPadding(dp(13),dp(6),dp(13),dp(12)); c2.addView(none);
        } else {
            for(int i=0;i<todos.length();i++){
                final int idx=i; JSONObject td=todos.optJSONObject(i); if(td==null)continue;
                // The label uses text, then falls back to title, then to a placeholder.
                TextView ti=txt("○ "+td.optString("text",td.optString("title","（无标题）")),13,INK2); ti.setLineSpacing(dp(4),1); ti.setPadding(dp(13),dp(8),dp(13),dp(8));
                ti.setBackground(cardBg(0xFFF7FAF0,LINE));
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,dp(6)); ti.setLayoutParams(lp);
                ti.setOnClickListener(v->{ todos.remove(idx); saveCloud(); render(); });
                c2.addView(ti);
            }
        }
        TextView add=txt("＋ 加一条待办",14,Color.WHITE); add.setGravity(Gravity.CENTER); add.setBackground(greenBg()); add.setPadding(dp(12),dp(10),dp(12),dp(10));
        add.setOnClickListener(v->askTodo()); LinearLayout.LayoutParams alp=new LinearLayout.LayoutParams(-1,-2); alp.topMargin=dp(8); add.setLayoutParams(alp); c2.addView(add);

        // 学生列表
        LinearLayout c3=section(box,"学生名单");
        if(students!=null && students.length()>0){
            StringBuilder names=new StringBuilder();
            // Entries may be objects or plain strings. For objects, an empty name falls back to
            // studentName. Entries that still have no name are skipped, so no separator is
            // doubled.
            for(int i=0;i<students.length();i++){ JSONObject so=students.optJSONObject(i); String n; if(so==null) n=students.optString(i); else n=so.optString("name",""); if(n.isEmpty() && so!=null) n=so.optString("studentName","");
                if(!n.isEmpty()){ if(names.length()>0)names.append("、"); names.append(n);} }
            TextView list=txt(names.toString(),13,INK2); list.setLineSpacing(dp(7),1); list.setPadding(dp(13),dp(4),dp(13),dp(12)); c3.addView(list);
        } else { TextView none=txt("暂无学生",13,INK2); none.setPadding(dp(13),dp(6),dp(13),dp(12)); c3.addView(none); }

        // 指引
        TextView tip=txt("提示：这里改动会同步到网页工作台。更复杂的排课、餐费等功能请到网页版使用。",12,INK2); tip.setLineSpacing(dp(4),1); tip.setPadding(dp(13),dp(8),dp(13),dp(8)); tip.setBackgroundColor(0xFFFFF6D8); box.addView(tip);
    }

    private void askTodo(){
        final EditText in=new EditText(this); in.setHint("要做什么"); in.setSingleLine(true);
        new AlertDialog.Builder(this).setTitle("新待办").setView(in)
            .setPositiveButton("保存",(d,w)->{ String s=in.getText().toString().trim(); if(s.isEmpty())return;
                // db is non-null here because the add button only exists after render found data.
                // The new to-do is stored under text, which the list reads first. Any JSON
                // exception leaves db unsaved and unrendered.
                try{ JSONArray a=db.optJSONArray("todos"); if(a==null){a=new JSONArray();db.put("todos",a);} JSONObject o=new JSONObject(); o.put("text",s); a.put(o); saveCloud(); render(); }catch(Exception e){}
            }).setNegativeButton("取消",null).show();
    }

    private TextView txt(String s,float sp,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    private LinearLayout section(LinearLayout parent,String title){
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(cardBg(0xFFFFFFFF,LINE));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,0,0,dp(11)); c.setLayoutParams(lp);
        TextView t=txt(title,15,GREEN); t.setTypeface(Typeface.DEFAULT_BOLD); t.setPadding(dp(13),dp(11),dp(13),dp(4)); c.addView(t); parent.addView(c); return c;
    }
    /**
     * Card background with the given fill color, a 14dp corner radius and a 1dp outline.
     */
    private GradientDrawable cardBg(int fill,int stroke){ GradientDrawable g=new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(14)); g.setStroke(dp(1),stroke); return g; }
    private GradientDrawable greenBg(){ GradientDrawable g=new GradientDrawable(); g.setColor(GREEN); g.setCornerRadius(dp(12)); return g; }
    /**
     * Converts dp to pixels using the screen density. Example: density 2.0 turns dp(14) into 28
     * px, and 1.5 turns dp(11) into 16.5, which rounds to 17.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
}
