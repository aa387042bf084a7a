/*
 * Launches MainActivity with a launcher intent, prints every visible non-empty text in its view
 * tree, and renders the decor view into target/home.png.
 */
package xyz.s614869.dinosaur;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** README 的启动命令：像桌面图标那样启动 MainActivity，打印首页上的字，存成 target/home.png。不是测试。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("xyz.s614869.dinosaur", MainActivity.class.getName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = a.getWindow().getDecorView();
        print(root);
        // The bitmap takes the size of the laid-out decor view; NATIVE graphics mode makes draw
        // put real pixels into it.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/home.png");
        // PNG is lossless, so the quality of 100 has no effect; try-with-resources closes the
        // file.
        try (FileOutputStream fo = new FileOutputStream(out)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fo); }
        System.out.println("screen → " + out.getAbsolutePath());
    }

    /**
     * Walks depth-first in child order. A view that is not visible is skipped along with its whole
     * subtree, and any TextView subclass, such as a button or edit field, prints its text.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
