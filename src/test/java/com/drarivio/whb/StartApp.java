/*
 * Runs under Robolectric with native graphics and a 360x640dp xhdpi screen, so drawing produces
 * real pixels. start keeps a stack of built activities. Each step builds the activity for the next
 * intent, idles the main looper, drops activities that are finishing, and takes the next intent
 * the app started. It stops after 50 steps or when nothing new starts, then draws the top
 * activity's decor view and walks it for text.
 */
package com.drarivio.whb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The README's start command, not a test: launches the manifest's launcher activity, follows the
 * activities the app starts until it rests, then saves the top screen as a PNG and prints its text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Deque<Activity> stack = new ArrayDeque<>();
        // The 50-step cap ends the walk if the app keeps starting activities.
        for (int step = 0; next != null && step < 50; step++) {
            // An intent without an explicit component is not built, but it still uses up a step.
            if (next.getComponent() != null) {
                stack.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Dropping finishing activities leaves the stack's top as the screen still showing,
            // for example the home screen after a splash finishes.
            stack.removeIf(Activity::isFinishing);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity top = stack.peek();
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The start.png system property overrides the output path, and a relative path resolves
        // against the working directory.
        File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // The quality argument has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("Screen: " + top.getClass().getName() + " (" + top.getTitle() + ")\n" + text
                + "PNG: " + png);
    }

    private static void collectText(View view, StringBuilder text) {
        // Hidden views and everything under them are skipped. Text is collected depth-first in
        // child order, one line per non-empty TextView.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
