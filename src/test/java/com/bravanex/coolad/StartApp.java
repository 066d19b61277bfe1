/*
 * Runs the app under Robolectric against a live stub ad server and saves what it shows. Each
 * activity is built between asyncTasksDone() and awaitAsyncTask(done), and then its window is
 * drawn to a PNG. The guide is built only from an intent that MainActivity queued. The finally
 * block releases CoolAD and stops the server even when a step throws, which frees port 8089.
 */
package com.bravanex.coolad;

import static com.bravanex.coolad.Host.asyncTasksDone;
import static com.bravanex.coolad.Host.awaitAsyncTask;
import static com.bravanex.coolad.Host.waitFor;
import static org.robolectric.Shadows.shadowOf;

import adserver.StubAdServer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bravanex.coolad.activity.CoolADGuideActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as the Android host (not part of the test run):
 * mvn -B test -Dtest=StartApp
 * Starts the stub ad server on stubs/sample and MainActivity, opens the guide it starts, writes a PNG of each
 * screen under target/screens and prints the events the server received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubAdServer server = new StubAdServer(8089, new File("stubs/sample"));
        try {
            long done = asyncTasksDone();
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            awaitAsyncTask(done);
            screen(main, "main");
            // Robolectric records started activities instead of launching them; this takes the
            // first queued intent, or null when none was started.
            Intent guideIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (guideIntent != null) {
                done = asyncTasksDone();
                Activity guide = Robolectric.buildActivity(CoolADGuideActivity.class, guideIntent).setup().get();
                awaitAsyncTask(done);
                screen(guide, "guide");
            }
            waitFor(() -> server.events().size() >= (guideIntent == null ? 1 : 2));
            System.out.println("Events the ad server received:");
            for (String event : server.events()) {
                System.out.println("  " + event);
            }
        } finally {
            CoolAD.release(RuntimeEnvironment.getApplication());
            server.stop();
        }
    }

    private static void screen(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so setup() must already have laid out
        // the view; the NATIVE graphics mode on the class is what makes draw() paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + file);
    }
}
