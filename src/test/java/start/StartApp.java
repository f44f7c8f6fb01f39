/*
 * Boots MainActivity in Robolectric with native graphics on a fixed portrait phone configuration,
 * gives each screen a set time to load, and writes the window's drawing to a PNG under target.
 * With no items given, the launcher intent builds the activity. Otherwise the first navigation
 * item builds it and each later item is delivered as a new intent to that same activity. settle
 * runs the main looper between steps, so each picture shows a settled screen, and the activity is
 * torn down at the end even when a step throws.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dalrato.wfmu.activity.MainActivity;
import com.dalrato.wfmu.app.WFMUApplication;

import stubs.StubServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric and leaves a PNG of the window under target/ for each screen it
 * opens. It is no test: surefire runs it only when asked, with -Dtest=StartApp (see README).
 * <ul>
 * <li>-Dwoofmoo.station.url, -Dwoofmoo.assets.url: the stub server (stubs/server/StationServer.java)</li>
 * <li>-Dwoofmoo.start.items=nav_schedules,nav_archive: navigation items opened one after the other
 * with the app's own navigation intent; without it the launcher intent opens the default item.
 * The word navigation (after an item) opens the navigation view.</li>
 * <li>-Dwoofmoo.start.wait=SECONDS: how long each screen may load before its picture (default 5)</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final String items = System.getProperty("woofmoo.start.items", "");
        // Seconds may be fractional: 0.5 gives 500 ms and the default 5 gives 5000 ms. A value
        // that is not a number throws NumberFormatException before anything starts.
        final long waitMillis = (long) (Double.parseDouble(System.getProperty("woofmoo.start.wait", "5")) * 1000);

        System.out.println("StartApp: station " + WFMUApplication.newWfmuUrlBuilder().build()
                + ", assets " + WFMUApplication.newDeveloperUrlBuilder().build());
        MediaServiceBinding.bind();
        // A device's connected network, as the tests give it: the app's loaders check it.
        StubServers.online();

        // Stays null until the first screen is built, so the finally block tears down only an
        // activity that exists.
        ActivityController<MainActivity> controller = null;
        try {
            // An empty items string still splits into one empty string, which the loop below
            // skips, so only the main screen is captured.
            if (items.isEmpty()) {
                final Intent intent = Intent.makeMainActivity(new ComponentName(context, MainActivity.class));
                controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
                settle(waitMillis);
                capture(controller.get(), "main");
            }
            for (String item : items.split(",")) {
                if (item.trim().isEmpty())
                    continue;
                // When no activity exists yet, the word navigation is not handled here and falls
                // through to the id lookup below.
                if (item.trim().equals("navigation") && controller != null) {
                    // The toolbar's navigation button: the navigation view slides in.
                    controller.get().handleClick(controller.get().toolbar);
                    settle(waitMillis);
                    capture(controller.get(), "navigation");
                    continue;
                }
                // Resolves the item's name as an id resource of the app's package. The result 0
                // means no such id exists, for example a misspelt item.
                final int itemId = context.getResources().getIdentifier(item.trim(), "id", context.getPackageName());
                if (itemId == 0)
                    throw new IllegalArgumentException("no navigation item " + item);
                final Intent intent = new Intent(MainActivity.ACTION_SHOW_NAVIGATION_ITEM, null, context, MainActivity.class)
                        .putExtra(MainActivity.EXTRA_NAVIGATION_ITEM_ID, itemId);
                // The first item builds the activity with this intent. Later items reach the same
                // activity through onNewIntent, so state from earlier screens carries over.
                if (controller == null)
                    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
                else
                    controller.newIntent(intent);
                settle(waitMillis);
                capture(controller.get(), item.trim());
            }
        } finally {
            // Runs pause, stop and destroy in lifecycle order, whichever step failed.
            if (controller != null)
                controller.pause().stop().destroy();
        }
    }

    /**
     * Runs the main looper, its clock as well (animations, delayed messages), while the background
     * loads have time to finish.
     */
    private static void settle(long millis) throws InterruptedException {
        // The loop body runs at least once, so even a wait of 0 idles the looper for one 50 ms
        // step. Each pass advances the looper's clock 50 ms and also sleeps 50 ms of real time, so
        // background loads get real time while delayed messages keep pace.
        final long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        // Runs whatever became due during the last sleep, so nothing posted then is left queued
        // before the picture.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void capture(MainActivity activity, String name) throws IOException {
        final View window = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. A window that was never measured would have a width
        // of 0, and createBitmap throws for a zero size.
        final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Named after the item, so capturing the same item twice overwrites its earlier picture.
        final File file = new File("target", "start-" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + file.getAbsolutePath());
    }
}
