/*
 * The start command: boots MainActivity in Robolectric (a launcher start, or a VIEW intent for the
 * file given by -Dfile), lets the splash pass and the load finish, then writes a PNG of the screen
 * to -Dout. Run: mvn -q test -Dtest=StartApp -Dfile=part.stl -Dout=screen.png
 */
package com.caldarel.solidedge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test public void start() throws Exception {
        String file = System.getProperty("file", ""), out = System.getProperty("out", "screen.png");
        Intent i = file.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file).getAbsoluteFile()));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        settle();
        write(a.getWindow().getDecorView(), new File(out));
        System.out.println("wrote " + new File(out).getAbsolutePath());
    }

    /** Lets the splash pass and a load on its own thread finish and post its result. */
    static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        for (int t = 0; t < 600 && loading(); t++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static boolean loading() {
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("load".equals(t.getName()) && t.isAlive()) return true;
        return false;
    }

    /** Draws the view at 1080 x 1920 into a PNG file. */
    static void write(View root, File to) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bmp = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream os = new FileOutputStream(to)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, os); }
    }
}
