/*
 * Takes one shot of EXIF_PICTURE with non-ASCII custom text. It checks that the photo carries the
 * listed camera tags plus its own size, orientation and Software tags, and that the custom text is
 * stored as UTF-8 in ImageDescription.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;

public class ExifTest extends PhotoTest {

    @Test
    public void stampedPhotoCarriesTheCopiedTagsAndItsOwn() throws Exception {
        // Seven characters but twelve UTF-8 bytes, so the text goes through UTF8ExifInterface's
        // placeholder path.
        settings("customText", "Café 日本");
        File photo = shoot(EXIF_PICTURE, 0);

        String[][] tags = {
                {"Make", "StandInMaker"}, {"Model", "StandInPhone"}, {"DateTime", "2001:05:06 07:08:09"},
                {"DateTimeOriginal", "2001:05:06 07:08:09"}, {"ExposureTime", "0.01"}, {"FNumber", "2.8"},
                {"ISOSpeedRatings", "100"}, {"WhiteBalance", "1"}, {"LightSource", "4"}, {"Flash", "1"},
                {"FocalLength", "9/2"}, {"MeteringMode", "2"}, {"ExposureProgram", "2"},
                {"Software", "In Timestamp Camera"}, {"ImageWidth", "640"}, {"ImageLength", "480"},
                {"Orientation", "6"}};
        for (String[] tag : tags) {
            assertEquals(tag[0], tag[1], exif(photo, tag[0]));
        }
        // Read back as raw bytes, because the stored value is UTF-8 rather than ASCII.
        assertEquals("Café 日本", exifUtf8(photo, "ImageDescription"));
    }
}
