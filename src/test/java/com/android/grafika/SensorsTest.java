/*
 * Feeds a GPS fix, an address and a pressure reading to the activity through StandInCamera before
 * shooting, and checks the lines drawn on the upright photo and the GPS EXIF tags.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

public class SensorsTest extends PhotoTest {

    /**
     * The sensor fields are static and outlive each activity, so they are cleared here to keep one
     * test's fix from reaching the next test's photo.
     */
    @Before
    public void noFixYet() {
        // as in a new app process
        CameraCaptureActivity.s_location = null;
        CameraCaptureActivity._gpsHasAltitude = false;
        CameraCaptureActivity._gpsHasSpeed = false;
        CameraCaptureActivity._pressureHasAltitude = false;
    }

    private static Location fix(double latitude, double longitude) {
        // Only latitude and longitude are set, so hasAltitude and hasSpeed stay false unless a
        // test sets them.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    @Test
    public void fixAddressAndPressureReachThePhoto() throws Exception {
        settings("textFormat", "None", "textPosition", "2", "showGps", true, "showLocation", true, "showAltAndSpeed", true);
        CameraCaptureActivity activity = StandInCamera.start(EXIF_PICTURE, 90).get();
        Location fix = fix(48.8584, 2.2945);
        fix.setAltitude(35.4);
        fix.setSpeed(10);
        StandInCamera.sense(activity, "Champ de Mars, Paris", fix, 1000f);
        File file = StandInCamera.shoot(activity);

        // The GPS altitude of 35.4 is drawn as 35 m even though a pressure of 1000 hPa is also
        // given, and the speed of 10 m/s is drawn as 36 km/h.
        assertLines(upright(file), "48.858400, 2.294500", "Champ de Mars, Paris", "Altitude:35m", "Speed:36km/h");
        // 48.8584 gives .8584 × 60 = 51.504, so 51 minutes; then .504 × 60 = 30.24, so 30240/1000
        // seconds.
        assertEquals("48/1,51/1,30240/1000", exif(file, "GPSLatitude"));
        assertEquals("N", exif(file, "GPSLatitudeRef"));
        assertEquals("2/1,17/1,40200/1000", exif(file, "GPSLongitude"));
        assertEquals("E", exif(file, "GPSLongitudeRef"));
    }

    @Test
    public void southernWesternFixWithTheBarometersAltitude() throws Exception {
        settings("textFormat", "None", "textPosition", "2", "showGps", true, "showAltAndSpeed", true);
        CameraCaptureActivity activity = StandInCamera.start(EXIF_PICTURE, 90).get();
        // The fix has no altitude, so the only altitude line comes from the 1000 hPa reading,
        // about 111 m; with no speed, no speed line is drawn.
        StandInCamera.sense(activity, null, fix(-22.9068, -43.1729), 1000f);
        File file = StandInCamera.shoot(activity);

        assertLines(upright(file), "-22.906800, -43.172900", "Altitude:111m");
        assertEquals("S", exif(file, "GPSLatitudeRef"));
        assertEquals("W", exif(file, "GPSLongitudeRef"));
    }

    @Test
    public void altitudeAndSpeedAreDrawnWithNoOtherText() throws Exception {
        settings("textFormat", "None", "textPosition", "2", "showAltAndSpeed", true);
        CameraCaptureActivity activity = StandInCamera.start(EXIF_PICTURE, 90).get();
        Location fix = fix(48.8584, 2.2945);
        fix.setAltitude(35.4);
        fix.setSpeed(10);
        StandInCamera.sense(activity, null, fix, 1000f);

        assertLines(upright(StandInCamera.shoot(activity)), "Altitude:35m", "Speed:36km/h");
    }

    @Test
    public void noFixGivesNoGpsLineAndNoGpsTags() throws Exception {
        // With no fix, showGps adds no line, so the formatted time is the only text and no GPS
        // tags are written.
        settings("textFormat", "yyyy", "textPosition", "2", "showGps", true);
        File file = shoot(EXIF_PICTURE, 90);

        assertLines(upright(file), "2001");
        assertNull(exif(file, "GPSLatitude"));
    }
}
