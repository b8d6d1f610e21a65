/*
 * Static bitmap helpers that keep no state. decodeBytes shrinks the image while decoding to save
 * memory. getRoundedCornerBitmap draws a new copy clipped to rounded corners.
 */
package com.solvavan.rremote.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public class ImageUtils {

    /**
     * Decodes the image, sampled down by powers of two while both sides stay at least
     * requiredSize pixels.
     *
     * @return the bitmap, or null when the bytes are no image
     */
    public static Bitmap decodeBytes(byte[] bytes, int requiredSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass only fills outWidth and outHeight, without allocating pixels; for bytes
        // that are no image they stay -1, so the loop never runs.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        int sampleSize = 1;
        // Example: for a 1000 by 600 image and requiredSize 100, the loop reaches 2 (500, 300) and
        // then 4 (250, 150). It stops there because 600/8 is 75, so the image decodes at sample
        // size 4.
        while (bounds.outWidth / (sampleSize * 2) >= requiredSize
                && bounds.outHeight / (sampleSize * 2) >= requiredSize) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * @param radius the corner radius in dp
     * @return a copy of the bitmap with rounded corners, or null for a null bitmap
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap bitmap, int radius) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Converts dp to pixels with the display density; radius 8 at density 2 gives 16 pixels.
        float radiusPixels = radius * context.getResources().getDisplayMetrics().density;
        canvas.drawRoundRect(new RectF(rect), radiusPixels, radiusPixels, paint);
        // SRC_IN keeps the source bitmap only where the rounded rectangle was already drawn, which
        // cuts away the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
