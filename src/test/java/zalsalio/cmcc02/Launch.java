package zalsalio.cmcc02;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The README's start command: launches the manifest's launcher activity (or launch.activity) the
 * way its host does, runs it for launch.millis, applies the touches of launch.touches
 * ("x,y,atMillis[,holdMillis]" in screen pixels, separated by ';') and saves what the screen shows
 * as a PNG. Not a test: surefire runs it only when named with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
public class Launch {
    /**
     * The run advances in 50 ms steps, and touch times round down to them.
     */
    private static final int STEP = 50;

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("launch.activity", "");
        if (name.isEmpty()) {
            // Without launch.activity the manifest's launcher activity is used.
            Context context = RuntimeEnvironment.getApplication();
            name = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                    .getComponent().getClassName();
        }
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        long millis = Long.parseLong(System.getProperty("launch.millis", "3000"));
        List<int[]> touches = new ArrayList<int[]>();
        for (String touch : System.getProperty("launch.touches", "").split(";")) {
            if (!touch.trim().isEmpty()) {
                String[] part = touch.trim().split(",");
                touches.add(new int[] {Integer.parseInt(part[0]), Integer.parseInt(part[1]),
                        Integer.parseInt(part[2]), part.length > 3 ? Integer.parseInt(part[3]) : 100});
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        View root = controller.get().getWindow().getDecorView();
        for (long t = 0; t < millis; t += STEP) {
            for (int[] touch : touches) {
                // Example: a touch at 120 ms goes down at t 100 and up at (120 + 100) / 50 * 50 =
                // 200, with moves only strictly between.
                if (t == touch[2] / STEP * STEP) {
                    send(root, MotionEvent.ACTION_DOWN, touch);
                } else if (t == (touch[2] + touch[3]) / STEP * STEP) {
                    send(root, MotionEvent.ACTION_UP, touch);
                } else if (t > touch[2] && t < touch[2] + touch[3]) {
                    send(root, MotionEvent.ACTION_MOVE, touch);
                }
            }
            // The real sleep lets the game thread run in wall time; the idle then runs whatever it
            // posted to the main thread.
            Thread.sleep(STEP);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", "launch.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
        // Tearing down the activity stops its game thread before the JVM moves on.
        controller.pause().stop().destroy();
    }

    private static void send(View root, int action, int[] touch) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, touch[0], touch[1], 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }
}
