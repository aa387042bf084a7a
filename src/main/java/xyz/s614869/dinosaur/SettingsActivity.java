package xyz.s614869.dinosaur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** 设置：整屏提醒 / 响铃 / 提前提醒 / 免打扰时段 / 重新上锁。行都在代码里加进 box。 */
public class SettingsActivity extends Activity {
    private static final int GREEN=0xFF3F8022, INK=0xFF2C3A22, INK2=0xFF55643F, LINE=0xFFE7EFD6;
    private static final int[] ADVANCE={0,5,10,15,30};

    private LinearLayout box;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.parseColor("#FCDB41"));
        setContentView(R.layout.settings);
        box=findViewById(R.id.box);
        render();
    }

    private void render(){
        box.removeAllViews();
        LinearLayout h=new LinearLayout(this); h.setGravity(Gravity.CENTER_VERTICAL); h.setBackgroundColor(0xFFFFFFFF); h.setPadding(dp(14),dp(11),dp(14),dp(11));
        TextView back=txt("‹ 返回",15,GREEN); back.setPadding(0,0,dp(14),0); back.setOnClickListener(v->finish()); h.addView(back);
        TextView t=txt("设置",19,INK); t.setTypeface(Typeface.DEFAULT_BOLD); h.addView(t);
        box.addView(h);

        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setBackground(cardBg());
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(dp(14),dp(12),dp(14),dp(12)); box.addView(c,lp);
        c.addView(toggle("整屏提醒",Prefs.fullScreen(this),on->Prefs.setFullScreen(this,on)));
        c.addView(toggle("响铃",Prefs.sound(this),on->Prefs.setSound(this,on)));
        int adv=Prefs.advance(this);
        c.addView(item("提前提醒",adv==0?"准点":adv+" 分钟",v->{
            String[] labels=new String[ADVANCE.length];
            for(int i=0;i<ADVANCE.length;i++) labels[i]=ADVANCE[i]==0?"准点":ADVANCE[i]+" 分钟";
            // 提前量变了，已排的闹钟全部按新提前量重排
            new AlertDialog.Builder(this).setTitle("提前提醒").setItems(labels,(d,w)->{ Prefs.setAdvance(this,ADVANCE[w]); AlarmHelper.rescheduleAll(this); render(); }).show();
        }));
        c.addView(toggle("免打扰",Prefs.quietOn(this),on->Prefs.setQuietOn(this,on)));
        c.addView(item("　从",Prefs.hhmm(Prefs.quietFrom(this)),v->pickTime(Prefs.quietFrom(this),true)));
        c.addView(item("　到",Prefs.hhmm(Prefs.quietTo(this)),v->pickTime(Prefs.quietTo(this),false)));
        if(Prefs.unlocked(this)) c.addView(item("重新上锁","",v->{ Prefs.lockNow(this); Toast.makeText(this,"已上锁",Toast.LENGTH_SHORT).show(); render(); }));
    }

    private void pickTime(int min,boolean from){
        new TimePickerDialog(this,(tp,hh,mm)->{ int m=Prefs.toMinutes(hh,mm); if(from) Prefs.setQuietFrom(this,m); else Prefs.setQuietTo(this,m); render(); },min/60,min%60,true).show();
    }

    private interface OnToggle { void set(boolean on); }
    private View toggle(String label,boolean on,OnToggle cb){
        Switch s=new Switch(this); s.setText(label); s.setTextSize(15); s.setTextColor(INK); s.setChecked(on);
        s.setPadding(dp(14),dp(12),dp(14),dp(12)); s.setOnCheckedChangeListener((bv,checked)->cb.set(checked));
        return s;
    }
    private View item(String label,String value,View.OnClickListener cb){
        LinearLayout r=new LinearLayout(this); r.setPadding(dp(14),dp(14),dp(14),dp(14));
        TextView l=txt(label,15,INK); r.addView(l,new LinearLayout.LayoutParams(0,-2,1));
        r.addView(txt(value+" ›",14,INK2)); r.setOnClickListener(cb);
        return r;
    }

    private TextView txt(String s,float sp,int color){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color); return t; }
    private GradientDrawable cardBg(){ GradientDrawable g=new GradientDrawable(); g.setColor(0xFFFFFFFF); g.setCornerRadius(dp(14)); g.setStroke(dp(1),LINE); return g; }
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
}
