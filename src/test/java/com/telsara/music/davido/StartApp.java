/*
 * Starts the app's launch screen through Host with Robolectric's native graphics. It prints every
 * shown, non-empty TextView text and draws the window's decor view into an ARGB bitmap saved as a
 * PNG. The other tests reuse visibleTexts and compare its exact ordered list, so changing its
 * traversal changes what they expect.
 */
package com.telsara.music.davido;

import android.app.Activity;
import android.content.Context;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher does: the manifest's launcher activity under Robolectric, with its
 * services run by the Host. It prints the screen's visible texts and writes the window to target/screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start, post-create, resume and visible, so the returned screen's
        // window is attached.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Runs the work the activity posted to the main looper while it was starting.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static List<String> visibleTexts(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so texts under hidden
        // containers are skipped.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Pre-order, with children taken by index: a parent's text comes before its children's, so
        // the list follows the view tree, not screen position.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }

    @Test
    public void start() throws Exception {
        Activity activity = new Host().launch();
        View root = activity.getWindow().getDecorView();
        for (String text : visibleTexts(root, new ArrayList<String>())) {
            System.out.println(text);
        }
        // Zero width or height makes createBitmap throw, which happens if the decor view was never
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality of 100 is ignored; the relative path needs target to
            // exist under the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/screen.png");
    }
}
