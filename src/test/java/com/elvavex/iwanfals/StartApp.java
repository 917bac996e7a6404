/*
 * Renders the app's first two windows to PNG files under Robolectric, as one test run by hand. It
 * registers a created AudioService for binding and builds the home activity, then draws it. It
 * clicks the first row of the home list and builds the activity named by the recorded intent. It
 * then runs the playlist managers that screen started, so its list has data, and draws that screen
 * too. Each drawing step idles the main looper first, so posted work lands before anything is
 * read.
 */
package com.elvavex.iwanfals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app in Robolectric, starts the home activity, opens the first
 * screen and writes a PNG of each window to target/home.png and target/screen.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Idles the main looper so posted layout and data work has run, then measures and lays out the
     * decor view at exactly the display size. It draws the view into an ARGB_8888 bitmap and
     * writes it as a PNG. PNG is lossless, so the quality argument of 100 changes nothing. The
     * path is relative to the working directory, and the stream is closed even if compress throws.
     */
    private static void writePng(Activity activity, String path) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Wrote " + path);
    }

    /** Runs the playlist managers the screen started, as Android would, so its list fills. */
    private static void runStartedManagers(Application app) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each call removes one recorded service start, so the loop drains the queue; starts of
        // services not ending in _PlaylistManager are dropped unhandled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.endsWith("_PlaylistManager")) {
                IntentService manager = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class),
                        intent).create().startCommand(0, 1).get();
                // An IntentService handles its intent on its own looper, kept in the private
                // mServiceLooper field. Idling that looper runs the work, and idling the main
                // looper afterwards delivers what the work posted.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(manager)).idle();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void start() throws Exception {
        // The screens bind AudioService; Robolectric hands them the binder of a created service.
        Application app = RuntimeEnvironment.getApplication();
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(app, AudioService.class)));

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        writePng(home, "target/home.png");

        // The ListView is the first child of the content frame; getChildAt(0) on it below is the
        // first laid-out row.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric only records a started activity and does not launch it, so the screen is
        // built here from that same intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        runStartedManagers(app);
        writePng(screen, "target/screen.png");
    }
}
