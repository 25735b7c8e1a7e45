/* Stand-in for the J2ME runtime's MIDP Font (obfuscated name kept), measured and drawn with an
 * android.graphics.Paint. p(face, style, size) gives a font; ch(String) is a string's advance. */
package com.a.a.bi;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class l {
    private static final int SIZE_SMALL = 8;
    private static final int SIZE_LARGE = 16;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private l(int style, int size) {
        paint.setTextSize(size == SIZE_SMALL ? 12 : size == SIZE_LARGE ? 20 : 16);
        paint.setTypeface(Typeface.defaultFromStyle(style & 3));
    }

    /**
     * Ignores face, which in MIDP picks monospace or proportional type.
     */
    public static l p(int face, int style, int size) {
        return new l(style, size);
    }

    public int getHeight() {
        return Math.round(paint.getTextSize());
    }

    public int ch(String text) {
        return Math.round(paint.measureText(text));
    }

    /** The distance from the top of a line to its baseline. */
    int ascent() {
        return Math.round(-paint.ascent() * getHeight() / (paint.descent() - paint.ascent()));
    }
}
