/*
 * Stand-in for the J2ME runtime's MIDP Canvas: a 640x360 screen whose paint() draws into a
 * Bitmap that the runtime's view shows; pointer events arrive in those coordinates.
 */
package com.a.a.bi;

import android.graphics.Bitmap;

public abstract class Canvas extends k {
    public static final int WIDTH = 640, HEIGHT = 360;
    /** What the screen shows: the last completed frame. */
    public final Bitmap screen = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    /** Frames painted so far. */
    public volatile int frames;
    /** Called by the runtime after each frame is painted, to refresh its view. */
    public Runnable onFrame;

    protected abstract void paint(Graphics g);

    /** Paints a frame at once (MIDP's repaint followed by serviceRepaints). */
    public final void repaint() {
        synchronized (screen) {
            paint(new Graphics(new android.graphics.Canvas(screen)));
            frames++;
        }
        Runnable callback = onFrame;
        if (callback != null) {
            callback.run();
        }
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }
}
