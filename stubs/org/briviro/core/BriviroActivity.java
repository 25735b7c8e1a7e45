/*
 * Stand-in for the J2ME runtime's host activity (the real runtime is not available here). It
 * loads the plug-ins named in raw/device, creates the MIDlet named by the string g_class_name,
 * shows the current Canvas in a view scaled from 640x360, passes touches to it as pointer events
 * and turns the activity's resume, pause and finish into the MIDlet's start, pause and destroy.
 */
package org.briviro.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.a.a.bi.j;
import com.a.a.bi.k;
import com.app.core.PluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.microedition.midlet.MIDlet;

public class BriviroActivity extends Activity {
    /** The activity that runs the MIDlet now. */
    public static volatile BriviroActivity instance;
    public MIDlet midlet;
    private boolean started;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        PluginManager.loadPlugins(readRaw("device"));
        try {
            String name = getString(getResources().getIdentifier("g_class_name", "string", getPackageName()));
            midlet = (MIDlet) Class.forName(name.trim()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no MIDlet", e);
        }
        midlet.onDestroyed = new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    finish();
                }
            }
        };
        setContentView(new ScreenView(this));
    }

    private String readRaw(String name) {
        InputStream in = getResources().openRawResource(getResources().getIdentifier(name, "raw", getPackageName()));
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeMidlet();
        if (!started) {
            started = true;
            MessageDispatcher.sendSignal(47618);
        }
    }

    @Override
    protected void onPause() {
        pauseMidlet();
        PluginManager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (!midlet.destroyed) {
            midlet.a(true);
        }
        PluginManager.onDestroy();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!MessageDispatcher.dispatch(MessageDispatcher.obtainMessage(47881, null))) {
            super.onBackPressed();
        }
    }

    /** Starts or resumes the MIDlet (MIDP calls its start again on every resume). */
    public void resumeMidlet() {
        if (midlet.paused || !started) {
            midlet.paused = false;
            midlet.a();
        }
    }

    public void pauseMidlet() {
        if (!midlet.paused && !midlet.destroyed) {
            midlet.b();
            midlet.paused = true;
        }
    }

    /** Ends the MIDlet and the activity. */
    public void quit() {
        if (!midlet.destroyed) {
            midlet.a(true);
        }
        finish();
    }

    /** The Canvas the MIDlet shows now, or null. */
    public com.a.a.bi.Canvas currentCanvas() {
        k current = j.a(midlet).getCurrent();
        return current instanceof com.a.a.bi.Canvas ? (com.a.a.bi.Canvas) current : null;
    }

    private final class ScreenView extends View {
        private final Rect target = new Rect();

        ScreenView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            com.a.a.bi.Canvas screen = currentCanvas();
            if (screen != null) {
                screen.onFrame = this::postInvalidate;
                target.set(0, 0, getWidth(), getHeight());
                synchronized (screen.screen) {
                    canvas.drawBitmap(screen.screen, null, target, null);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            com.a.a.bi.Canvas screen = currentCanvas();
            if (screen == null || getWidth() == 0 || getHeight() == 0) {
                return false;
            }
            int x = (int) (event.getX() * com.a.a.bi.Canvas.WIDTH / getWidth());
            int y = (int) (event.getY() * com.a.a.bi.Canvas.HEIGHT / getHeight());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    screen.pointerPressed(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    screen.pointerDragged(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    screen.pointerReleased(x, y);
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
