/*
 * Decodes an image file in two passes: the first reads only its size, and the second decodes it at
 * a power-of-two sample size chosen from that size.
 */
package com.example.android.displayingbitmaps.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes pictures scaled down to about the size they are shown at.
 */
public class ImageResizer {

    /**
     * Decodes fileName with the largest power-of-two inSampleSize that keeps the result at least
     * reqWidth x reqHeight. cache is not used: the one caller passes null.
     */
    public static Bitmap decodeSampledBitmapFromFile(String fileName, int reqWidth, int reqHeight, Object cache, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);

        int inSampleSize = 1;
        // Doubling stops before either side would drop below the request. For 640x480 with 160x120
        // requested, the size goes 1, 2, 4 and stops because 640/8 = 80 < 160, so the result is
        // 160x120.
        while ((options.outWidth / (inSampleSize * 2) >= reqWidth) && (options.outHeight / (inSampleSize * 2) >= reqHeight)) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fileName, options);
    }
}
