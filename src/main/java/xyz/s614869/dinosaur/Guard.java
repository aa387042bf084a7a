package xyz.s614869.dinosaur;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

/** 静音密钥锁：没解锁就先弹框要 PIN，对了解锁并重开本页，错了或取消就关掉本页。 */
public class Guard {
    public static boolean ensure(final Activity a) {
        if (Prefs.unlocked(a)) return true;
        final EditText in = new EditText(a);
        in.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        in.setHint("PIN");
        new AlertDialog.Builder(a).setTitle("请输入解锁密码").setView(in)
            .setPositiveButton("解锁", (d, w) -> {
                if (Prefs.checkPin(in.getText().toString())) { Prefs.markUnlocked(a); a.recreate(); }
                else { Toast.makeText(a, "密码不对", Toast.LENGTH_SHORT).show(); a.finish(); }
            })
            .setNegativeButton("取消", (d, w) -> a.finish())
            .setOnCancelListener(d -> a.finish())
            .show();
        return false;
    }
}
