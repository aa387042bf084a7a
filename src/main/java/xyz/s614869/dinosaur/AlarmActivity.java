/*
 * Full-screen alarm page that shows over the lock screen and plays the default alarm tone with a
 * looping vibration. The sound stops when the user taps OK, taps snooze or leaves the page, or
 * after five minutes. bind copies the id, text and due time from the launching intent into the
 * views. startSound runs on every onResume and after onNewIntent, while stopSound runs on onPause
 * and onDestroy, so sound plays only while the page is in the foreground. A main-thread Runnable
 * checks every 2.5 seconds, restarting the tone if it has stopped and shutting everything off once
 * MAX_RING_MS has passed since ringStart.
 */
package xyz.s614869.dinosaur;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

/** 全屏闹钟页：跟系统闹钟似的，响且常亮、点"好的"才停，点"稍后提醒"10 分钟后再响。 */
public class AlarmActivity extends Activity {

    /**
     * These are the extra keys read by bind. "id" is the same key ActionReceiver and
     * AlarmHelper.pending use.
     */
    public static final String EXTRA_ID   = "id";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_DUE  = "due";

    /** 单次闹钟最长自动响这么久(5 分钟)后自己停 */
    private static final long MAX_RING_MS = 5L * 60L * 1000L;

    /**
     * An empty id means there is no item to snooze, so the snooze button then only closes the
     * page.
     */
    private String id = "";
    private Ringtone ring;
    private Vibrator vib;
    /**
     * This is the wall-clock start of the current ring and is reset on each startSound.
     * keepRinging measures MAX_RING_MS from here.
     */
    private long ringStart = 0;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * It re-posts itself every 2500 ms while ring is non-null, and a tone that finished one play
     * is started again, so a short tone loops. For example, with a start at t=0 it checks at 2.5
     * s, 5 s and so on, and at the first check past 300000 ms (t=302.5 s) it calls stopSound,
     * which also cancels the vibration.
     */
    private final Runnable keepRinging = new Runnable() {
        @Override public void run() {
            // If the tone could not be loaded, the loop ends at its first check while the
            // vibration keeps going until stopSound.
            if (ring == null) return;
            if (System.currentTimeMillis() - ringStart > MAX_RING_MS) {
                // 响太久了,自己停
                stopSound();
                return;
            }
            try { if (!ring.isPlaying()) ring.play(); } catch (Exception ignored) {}
            ui.postDelayed(this, 2500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 锁屏上也亮、把屏幕点亮
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            @SuppressWarnings("deprecation")
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            getWindow().addFlags(flags);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This asks the system to dismiss the keyguard so the buttons can be reached. Any failure
        // is ignored, and the page still shows over the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                if (Build.VERSION.SDK_INT >= 27) setTurnScreenOn(true);
                KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                if (km != null) km.requestDismissKeyguard(this, null);
            } catch (Exception ignored) {}
        }

        setContentView(R.layout.alarm_full);

        findViewById(R.id.a_ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }   // onDestroy 里 stopSound
        });
        findViewById(R.id.a_snooze).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (id != null && !id.isEmpty()) {
                    AlarmHelper.snooze(AlarmActivity.this, id, 10);
                    Toast.makeText(AlarmActivity.this, "10 分钟后再提醒你", Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });

        // bind runs before the onResume that starts the sound, so the text and time are filled in
        // by the time it rings.
        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a later getIntent return the newest alarm rather than the one that first
        // opened the page.
        setIntent(intent);
        bind(intent);
        // A new alarm arriving while this page is open switches to the new item and restarts the
        // ring and its five-minute limit. The onResume that follows calls startSound again, which
        // stops this ring first.
        stopSound();
        startSound();
    }

    private void bind(Intent intent) {
        if (intent == null) return;
        id = intent.getStringExtra(EXTRA_ID);
        if (id == null) id = "";
        String text = intent.getStringExtra(EXTRA_TEXT);
        long due = intent.getLongExtra(EXTRA_DUE, 0);
        TextView tv = findViewById(R.id.a_text);
        if (text != null && !text.trim().isEmpty()) tv.setText(text.trim());
        TextView tt = findViewById(R.id.a_time);
        String when = TodoStore.timeText(due);
        if (when.isEmpty()) when = "到点了";
        tt.setText(when);
    }

    @Override protected void onResume() { super.onResume(); startSound(); }

    private void startSound() {
        // With the sound preference off, this returns before anything starts, so there is no tone,
        // no vibration and no keepRinging loop.
        if (!Prefs.sound(this)) return;
        // onNewIntent 响过之后 onResume 还会再来一次：先停掉正在响的，免得它没人能停
        stopSound();
        ringStart = System.currentTimeMillis();
        try {
            // It falls back to the notification tone when no default alarm URI exists. USAGE_ALARM
            // makes the tone play as an alarm sound.
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            ring = RingtoneManager.getRingtone(this, u);
            if (ring != null) {
                ring.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            }
        } catch (Exception e) { ring = null; }
        if (ring != null) {
            try { ring.play(); } catch (Exception ignored) {}
        }

        try {
            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vib != null && vib.hasVibrator()) {
                // The pattern waits 0 ms, vibrates 700 ms, pauses 500 ms and vibrates 700 ms. A
                // repeat index of 0 loops the whole pattern until cancel.
                long[] pat = new long[]{0, 700, 500, 700};
                if (Build.VERSION.SDK_INT >= 26) vib.vibrate(VibrationEffect.createWaveform(pat, 0));
                else { @SuppressWarnings("deprecation") Vibrator v = vib; v.vibrate(pat, 0); }
            }
        } catch (Exception e) { vib = null; }

        // Removing first keeps at most one keepRinging chain pending.
        ui.removeCallbacks(keepRinging);
        ui.postDelayed(keepRinging, 2500);
    }

    private void stopSound() {
        ui.removeCallbacks(keepRinging);
        try { if (ring != null && ring.isPlaying()) ring.stop(); } catch (Exception ignored) {}
        // Nulling both fields lets stopSound run again harmlessly, as happens when onPause and
        // then onDestroy both call it.
        ring = null;
        try { if (vib != null) vib.cancel(); } catch (Exception ignored) {}
        vib = null;
    }

    /**
     * Leaving the foreground silences the alarm without scheduling a snooze.
     */
    @Override protected void onPause() { super.onPause(); stopSound(); }
    @Override protected void onDestroy() { stopSound(); super.onDestroy(); }

    @Override
    public void onBackPressed() {
        // Back behaves like OK: the page closes and no snooze is set.
        finish();
    }
}
