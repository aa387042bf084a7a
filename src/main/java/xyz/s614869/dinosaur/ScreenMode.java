package xyz.s614869.dinosaur;

import android.content.Context;

/** 宽屏判断：当前配置宽度 ≥ 600dp（平板、横屏大屏）就用双栏。 */
public class ScreenMode {
    public static boolean isWide(Context ctx) {
        return ctx.getResources().getConfiguration().screenWidthDp >= 600;
    }
}
