/*
 * Gathers what the photo tests share: writing settings before an activity starts, shooting through
 * StandInCamera, turning a photo upright by its Orientation tag, and reading EXIF values. The
 * pixel helpers find stamped text by brightness: box bounds it, lines splits it into rows, and
 * assertLines checks each row against the same text rendered fresh by drawn, by width and by
 * mismatch. position reports where a box lies in a picture.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the tests share: settings, a shot through the stand-in camera, and reading its photo. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhotoTest {
    static final File EXIF_PICTURE = new File("src/test/resources/exif.jpg");
    static final File PLAIN_PICTURE = new File("src/test/resources/plain.jpg");
    // textSize 40 on the 640 pixel wide test pictures
    static final float TEXT_SIZE = 20;
    // the most pixels that differ where the photo's text starts with the given text
    static final double SAME = 0.2;

    /** Stores key, value pairs as the settings screen does: Booleans as switches, the rest as text. */
    static void settings(Object... pairs) {
        // Booleans go in with putBoolean because the activity reads switches with getBoolean;
        // numbers go in as strings because it parses them from getString.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // pairs must alternate key and value; an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof Boolean) {
                editor.putBoolean((String) pairs[i], (Boolean) pairs[i + 1]);
            }
            else {
                editor.putString((String) pairs[i], String.valueOf(pairs[i + 1]));
            }
        }
        // commit writes synchronously, so an activity started right afterwards sees the values.
        editor.commit();
    }

    /** Starts the camera screen, takes picture with the display turned by rotation, returns the photo. */
    static File shoot(File picture, int rotation) throws InterruptedException {
        return StandInCamera.shoot(StandInCamera.start(picture, rotation).get());
    }

    /** The photo as a viewer shows it: turned by its Orientation. */
    static Bitmap upright(File photo) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        int orientation = new ExifInterface(photo.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        Matrix matrix = new Matrix();
        // Codes 6, 3 and 8 map to 90°, 180° and 270°; any other code, mirrored ones included, is
        // treated as no turn.
        matrix.postRotate(orientation == 6 ? 90 : orientation == 3 ? 180 : orientation == 8 ? 270 : 0);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    static String exif(File photo, String tag) throws IOException {
        // Null when the photo has no such tag, which SensorsTest relies on.
        return new ExifInterface(photo.getPath()).getAttribute(tag);
    }

    /** An EXIF string tag's bytes read as UTF-8. */
    static String exifUtf8(File photo, String tag) throws IOException {
        // range[0] is the value's file offset and range[1] its length; a missing tag gives null
        // and fails on range[1].
        long[] range = new ExifInterface(photo.getPath()).getAttributeRange(tag);
        byte[] bytes = new byte[(int) range[1]];
        try (RandomAccessFile file = new RandomAccessFile(photo, "r")) {
            file.seek(range[0]);
            file.readFully(bytes);
        }
        // EXIF ASCII values end in a NUL byte, which is removed here.
        return new String(bytes, StandardCharsets.UTF_8).replace("\0", "");
    }

    static boolean bright(int pixel) {
        // The channel sum must exceed 480, meaning the average channel is above 160.
        return Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) > 3 * 160;
    }

    static boolean red(int pixel) {
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    /** The box around the pixels that are bright (drawn text) or, with logo, red (a red logo); empty when none. */
    static Rect box(Bitmap bitmap, boolean logo) {
        int width = bitmap.getWidth();
        int[] pixels = new int[width * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
        // The box starts inverted (left = width, right = 0), so it stays empty when no pixel
        // matches, and the first match collapses it onto that pixel.
        Rect box = new Rect(width, bitmap.getHeight(), 0, 0);
        for (int i = 0; i < pixels.length; ++i) {
            if (logo ? red(pixels[i]) : bright(pixels[i])) {
                box.left = Math.min(box.left, i % width);
                box.top = Math.min(box.top, i / width);
                // right and bottom are exclusive. With width 10, index 23 is x = 3, y = 2, giving
                // Rect(3, 2, 4, 3).
                box.right = Math.max(box.right, i % width + 1);
                box.bottom = Math.max(box.bottom, i / width + 1);
            }
        }
        return box;
    }

    /** Where box lies in a picture: 0 bottom right, 1 bottom centre, 2 bottom left, 3 top right, 4 top centre, 5 top left, 6 centre. */
    static int position(Rect box, Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // With width 640, a right edge past 560 is column 0, a centre within 40 of 320 is column
        // 1, and a left edge under 80 is column 2; anything else is -1.
        int column = box.right > width * 7 / 8 ? 0 : Math.abs(box.centerX() - width / 2) < width / 16 ? 1 : box.left < width / 8 ? 2 : -1;
        int row = box.bottom > height * 7 / 8 ? 0 : box.top < height / 8 ? 3 : Math.abs(box.centerY() - height / 2) < height / 16 ? 6 : -1;
        // Row and column add into a code: for example, top row 3 plus left column 2 gives 5. The
        // middle row counts only together with the centre column.
        return (row == 6) ? (column == 1 ? 6 : -1) : (column < 0 || row < 0) ? -1 : row + column;
    }

    /** The photo's lines of text, top to bottom, each cut out where rows without text part them. */
    static List<Bitmap> lines(Bitmap photo) {
        Rect box = box(photo, false);
        List<Bitmap> lines = new ArrayList<Bitmap>();
        int top = -1;
        // The scan runs through box.bottom inclusive, and that last row is forced empty so the
        // final line gets closed; Math.min stops the row from going past the bitmap when
        // box.bottom equals its height.
        for (int y = box.top; y <= box.bottom; ++y) {
            Bitmap row = Bitmap.createBitmap(photo, box.left, Math.min(y, photo.getHeight() - 1), box.width(), 1);
            boolean empty = (y == box.bottom) || box(row, false).isEmpty();
            if (!empty && (top < 0)) {
                top = y;
            }
            else if (empty && (top >= 0)) {
                // Each line spans the full text box width, so its own text width is measured again
                // by box in assertLines.
                lines.add(Bitmap.createBitmap(photo, box.left, top, box.width(), y - top));
                top = -1;
            }
        }
        return lines;
    }

    /** Asserts that the photo shows the texts as its lines, top to bottom. */
    static void assertLines(Bitmap photo, String... texts) {
        List<Bitmap> lines = lines(photo);
        assertEquals(texts.length, lines.size());
        for (int i = 0; i < texts.length; ++i) {
            // The widths must agree within 2 pixels.
            assertEquals(texts[i], box(drawn(texts[i], TEXT_SIZE), false).width(), box(lines.get(i), false).width(), 2);
            assertTrue(texts[i], mismatch(lines.get(i), texts[i], TEXT_SIZE) < SAME);
        }
    }

    /** text drawn alone at textSize, white on black. */
    static Bitmap drawn(String text, float textSize) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(Color.WHITE);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // A 2 pixel black margin on each side; drawing at 2 - bounds.left, 2 - bounds.top puts the
        // glyphs' top-left 2 pixels in, since bounds.top lies above the baseline and is negative.
        Bitmap drawn = Bitmap.createBitmap(bounds.width() + 4, bounds.height() + 4, Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.BLACK);
        new Canvas(drawn).drawText(text, 2 - bounds.left, 2 - bounds.top, paint);
        return drawn;
    }

    /**
     * The share of pixels that differ between the photo's text, from its top-left, and text drawn
     * alone at textSize, at the best of a few pixels' shifts: near 0 when the photo starts with text.
     */
    static double mismatch(Bitmap photo, String text, float textSize) {
        Bitmap drawn = drawn(text, textSize);
        Rect drawnBox = box(drawn, false);
        Rect photoBox = box(photo, false);
        double best = 1;
        // 25 alignments, shifting up to 2 pixels each way in both directions, and the best one is
        // kept.
        for (int dy = -2; dy <= 2; ++dy) {
            for (int dx = -2; dx <= 2; ++dx) {
                int differ = 0;
                for (int y = 0; y < drawnBox.height(); ++y) {
                    for (int x = 0; x < drawnBox.width(); ++x) {
                        int px = photoBox.left + dx + x;
                        int py = photoBox.top + dy + y;
                        // Points outside the photo count as dark. Only the drawn text's area is
                        // compared, so text continuing further right in the photo doesn't count
                        // against it.
                        boolean inPhoto = px >= 0 && py >= 0 && px < photo.getWidth() && py < photo.getHeight() && bright(photo.getPixel(px, py));
                        if (inPhoto != bright(drawn.getPixel(drawnBox.left + x, drawnBox.top + y))) {
                            ++differ;
                        }
                    }
                }
                best = Math.min(best, differ / (double) (drawnBox.width() * drawnBox.height()));
            }
        }
        return best;
    }
}
