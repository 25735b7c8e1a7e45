/* Stand-in for the J2ME runtime's MIDP Image, held as an android.graphics.Bitmap. */
package com.a.a.bi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class Image {
    final Bitmap bitmap;

    Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Loads a PNG from the application's resources (a path from the archive's root). */
    public static Image createImage(String name) throws IOException {
        InputStream in = Image.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException(name + " is not an image");
            }
            return new Image(bitmap);
        } finally {
            in.close();
        }
    }

    public static Image createRGBImage(int[] argb, int width, int height, boolean alpha) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = argb;
        if (!alpha) {
            pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb[i] | 0xFF000000;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return new Image(bitmap);
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
