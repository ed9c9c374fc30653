/*
 * Runs the launcher on a phone-sized screen and lets it settle. It then writes what the whole
 * window draws to a PNG and prints the non-empty texts of the visible views, depth first.
 */
package com.lantalix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the launcher, WelcomeActivity, with Robolectric as its host and the local server up, saves a
 * screenshot to target/start.png and prints the texts on screen. Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Local server at " + AppHost.setUp().url());
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The condition never holds, so this always runs the full 10 s of looper rounds and
        // started services and then returns false, giving loading and animations time to finish.
        AppHost.waitFor(() -> false);
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out by now, since its width and height size the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the JVM's working directory.
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", screenshot " + file.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, so texts under a hidden
        // parent are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
