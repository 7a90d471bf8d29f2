/*
 * Runs the app under Robolectric with native graphics on a fixed 360x640 dp xhdpi screen and
 * renders its window to a PNG. System properties choose the activity and its string extras, and an
 * optional query is typed and searched. The run helper gives the main looper time in 100 ms slices
 * next to real sleeps between these steps, so background work can deliver its results.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app: starts the launcher activity (or -Dactivity=class with -Dextras=k=v,k2=v2), types
 * -Dquery and presses search when given, lets it work and writes target/screens/Activity.png.
 * mvn -Dtest=RunApp test   (with the stub server running)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        String name = System.getProperty("activity", "");
        // An empty activity property means the package's launch intent; otherwise an explicit
        // intent for the named class is built.
        Intent intent = name.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        // Each comma-separated pair splits at its first '=', so a=b=c gives key a and value b=c.
        // Pairs without '=', including the empty default, are skipped, and every value is a
        // String.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // asSubclass throws ClassCastException if the named class does not extend Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        run(4);
        String query = System.getProperty("query");
        if (query != null) {
            ((EditText) activity.findViewById(R.id.archive_search_query)).setText(query);
            // The search views are looked up by the archive search ids, so a query can be typed
            // only into an activity that has those views.
            activity.findViewById(R.id.archive_search_button).performClick();
            run(6);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; createBitmap rejects a zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is named after the activity class, for example
        // target/screens/ArchiveSearchActivity.png, relative to the working directory.
        File png = new File("target/screens", cls.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
        controller.pause().stop();   // the app leaves the front
    }

    /** Lets the main looper (AsyncTask results, HTTP callbacks, layout) run for some seconds. */
    private static void run(int seconds) throws InterruptedException {
        // seconds * 10 steps of 100 ms of looper time plus 100 ms of real sleep, so run(4) is 40
        // steps.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
