/* Stand-in for the J2ME runtime's MIDP Graphics, drawing for real on an android.graphics.Canvas. */
package com.a.a.bi;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class Graphics {
    public static final int HCENTER = 1, LEFT = 4, RIGHT = 8, TOP = 16;
    /** Each transform as x' = a x + b y + c w + d h, y' = e x + f y + g w + k h (region-local). */
    private static final int[][] TRANSFORMS = {
        {1, 0, 0, 0, 0, 1, 0, 0}, {1, 0, 0, 0, 0, -1, 0, 1}, {-1, 0, 1, 0, 0, 1, 0, 0},
        {-1, 0, 1, 0, 0, -1, 0, 1}, {0, 1, 0, 0, 1, 0, 0, 0}, {0, -1, 0, 1, 1, 0, 0, 0},
        {0, 1, 0, 0, -1, 0, 1, 0}, {0, -1, 0, 1, -1, 0, 1, 0}};
    private final Canvas canvas;
    private final int base;
    private final Paint paint = new Paint();
    private l font = l.p(0, 0, 0);

    public Graphics(Canvas canvas) {
        this.canvas = canvas;
        this.base = canvas.save();
        paint.setColor(0xFF000000);
    }

    public void setColor(int rgb) {
        paint.setColor(0xFF000000 | rgb);
    }

    public void setFont(l font) {
        this.font = font;
    }

    public void setClip(int x, int y, int width, int height) {
        canvas.restoreToCount(base);
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
    }

    public void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void drawRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
    }

    public void drawString(String text, int x, int y, int anchor) {
        font.paint.setColor(paint.getColor());
        int width = font.ch(text);
        // Vertical anchor bits are ignored here and in drawRegion: y is always the top, whereas
        // MIDP also honours BOTTOM and the other vertical anchors.
        x -= (anchor & HCENTER) != 0 ? width / 2 : (anchor & RIGHT) != 0 ? width : 0;
        canvas.drawText(text, x, y + font.ascent(), font.paint);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
    }

    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
            int xDest, int yDest, int anchor) {
        int[] t = TRANSFORMS[transform & 7];
        int outW = transform >= 4 ? height : width;
        int outH = transform >= 4 ? width : height;
        xDest -= (anchor & HCENTER) != 0 ? outW / 2 : (anchor & RIGHT) != 0 ? outW : 0;
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {t[0], t[1], t[2] * width + t[3] * height + xDest,
                t[4], t[5], t[6] * width + t[7] * height + yDest, 0, 0, 1});
        matrix.preTranslate(-xSrc, -ySrc);
        canvas.save();
        canvas.clipRect(xDest, yDest, xDest + outW, yDest + outH);
        canvas.drawBitmap(src.bitmap, matrix, null);
        canvas.restore();
    }
}
