/*
 * Checks the stamp drawn on photos from the camera screen. It covers the EXIF date text in each
 * kind of format, where the text sits at each of positions 0 to 6 at two display rotations, and
 * the order of the date and the custom text. It also covers a logo picture's position, size and
 * placement when no logo position is chosen. Each case stores preferences with settings, shoots
 * EXIF_PICTURE, turns the result upright and measures it with box, position and mismatch.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StampTest extends PhotoTest {
    /**
     * The deprecated constructor counts years from 1900 and months from 0, so this is 2001-05-06
     * 07:08:09 local time, the same moment the DateTime assertion below expects.
     */
    private static final Date EXIF_DATE = new Date(101, 4, 6, 7, 8, 9);

    /**
     * Holds the logo file for one test and is emptied after it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void stampedPhotoShowsTheExifDateInTheChosenFormatAtTheChosenPosition() throws Exception {
        settings("textFormat", "yyyy/MM/dd", "textPosition", "2");
        // display at 90: the back camera's picture needs no turn
        Bitmap photo = upright(shoot(EXIF_PICTURE, 90));
        assertEquals(2, position(box(photo, false), photo));
        // The pattern yyyy/MM/dd applied to the EXIF date gives 2001/05/06.
        assertTrue(mismatch(photo, "2001/05/06", TEXT_SIZE) < SAME);
    }

    @Test
    public void dateFormatKinds() throws Exception {
        // Each expected string is built with the matching java.text.DateFormat call. For example,
        // systema;3;3 is a date-time with SHORT (3) date and time styles, systemd;1 is a LONG (1)
        // date, and systemt;3;yyyy is a SHORT date followed by a space and the yyyy pattern,
        // giving "... 2001".
        String[] formats = {"systema;3;3", "systemd;1", "systemt;3;yyyy"};
        String[] dates = {
                DateFormat.getDateTimeInstance(3, 3).format(EXIF_DATE),
                DateFormat.getDateInstance(1).format(EXIF_DATE),
                DateFormat.getDateInstance(3).format(EXIF_DATE) + " 2001"};
        for (int i = 0; i < formats.length; ++i) {
            settings("textFormat", formats[i], "textPosition", "2");
            Bitmap photo = upright(shoot(EXIF_PICTURE, 90));
            // The format string is the assertion message, so a failure names the kind that broke.
            assertTrue(formats[i], mismatch(photo, dates[i], TEXT_SIZE) < SAME);
        }
    }

    @Test
    public void formatEndingInSDrawsTheShotTimeAndStillCopiesDateTime() throws Exception {
        settings("textFormat", "yyyy-MM-dd S", "textPosition", "2");
        File file = shoot(EXIF_PICTURE, 90);
        Bitmap photo = upright(file);
        // A trailing S makes the stamp show the time of the shot, so the expected text is today's
        // date rather than the EXIF date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(mismatch(photo, today, TEXT_SIZE) < SAME);
        // Comparing the two mismatches makes sure the match is with today's date and not with the
        // EXIF date.
        assertTrue(mismatch(photo, today, TEXT_SIZE) < mismatch(photo, "2001-05-06", TEXT_SIZE));
        // The source picture's DateTime and Make tags are still copied into the saved file, even
        // though the drawn date is the shot time.
        assertEquals("2001:05:06 07:08:09", exif(file, "DateTime"));
        assertEquals("StandInMaker", exif(file, "Make"));
    }

    @Test
    public void positionsForDegrees0And90() throws Exception {
        // display at 90 gives degrees 0, at 0 degrees 90
        for (int rotation : new int[]{90, 0}) {
            for (int position = 0; position <= 6; ++position) {
                settings("textPosition", String.valueOf(position));
                Bitmap photo = upright(shoot(EXIF_PICTURE, rotation));
                Rect box = box(photo, false);
                // The box and rotation go into the message, so a failure shows where the text
                // landed.
                assertEquals(box + " at rotation " + rotation, position, position(box, photo));
            }
        }
    }

    @Test
    public void dateComesBeforeTheCustomText() throws Exception {
        settings("textFormat", "yyyy", "textPosition", "2", "customText", "Hello");
        // With no switch changed, the date line comes first and the custom text follows it.
        assertLines(upright(shoot(EXIF_PICTURE, 90)), "2001", "Hello");
    }

    /**
     * Writes a 40 by 20 opaque red PNG into the temporary folder and stores its path as the
     * logoFile preference. The tests find the logo in the photo through its red pixels with
     * box(photo, true).
     */
    private void logo() throws Exception {
        File logo = folder.newFile("logo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            // PNG is lossless, so the quality argument has no effect and the red stays exact.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        settings("logoFile", logo.getPath());
    }

    @Test
    public void logoIsDrawnAtItsPositionAndSize() throws Exception {
        logo();
        settings("logoPosition", "4");
        Bitmap photo = upright(shoot(EXIF_PICTURE, 90));
        Rect red = box(photo, true);
        assertEquals(4, position(red, photo));
        // a box of 15% of the picture, fitted to the logo's shape
        assertEquals(72, red.width(), 2);
        assertEquals(36, red.height(), 2);
    }

    @Test
    public void logoIsDrawnWithNoText() throws Exception {
        logo();
        // Text switched off by "None" must not stop the logo from being drawn.
        settings("textFormat", "None", "logoPosition", "4");
        Bitmap photo = upright(shoot(EXIF_PICTURE, 90));
        assertEquals(4, position(box(photo, true), photo));
    }

    @Test
    public void logoGoesOppositeTheTextWhenNoPositionIsChosen() throws Exception {
        logo();
        // No logoPosition is stored here, so text at 0 must put the logo at 3, and text at 3 must
        // put it at 0.
        int[] textPositions = {0, 3};
        int[] logoPositions = {3, 0};
        for (int i = 0; i < textPositions.length; ++i) {
            settings("textPosition", String.valueOf(textPositions[i]));
            Bitmap photo = upright(shoot(EXIF_PICTURE, 90));
            assertEquals(logoPositions[i], position(box(photo, true), photo));
        }
    }
}
