/*
 * Checks SaveOriginalImage's static GPS and timestamp helpers on their own, without starting an
 * activity.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GpsTest {

    @Test
    public void convertGivesDegreesMinutesAndRoundedThousandthsOfSeconds() {
        // 37.7749: the fraction .7749 × 60 = 46.494 minutes, so 46; then .494 × 60 = 29.64
        // seconds, so 29640/1000. The sign is dropped, as shown by 122.4194 giving 25 minutes and
        // 9.84 seconds.
        assertEquals("37/1,46/1,29640/1000,", SaveOriginalImage.GPS.convert(37.7749));
        assertEquals("122/1,25/1,9840/1000,", SaveOriginalImage.GPS.convert(-122.4194));
    }

    @Test
    public void refsTellTheHemisphereWithZeroNorthAndEast() {
        assertEquals("S", SaveOriginalImage.GPS.latitudeRef(-0.1));
        assertEquals("N", SaveOriginalImage.GPS.latitudeRef(0));
        assertEquals("W", SaveOriginalImage.GPS.longitudeRef(-0.1));
        assertEquals("E", SaveOriginalImage.GPS.longitudeRef(0));
    }

    @Test
    public void dateTimeStringIsAMillisecondTimestamp() {
        // Eight date digits, six time digits and three millisecond digits, joined by underscores.
        assertTrue(SaveOriginalImage.date_time_string().matches("\\d{8}_\\d{6}_\\d{3}"));
    }
}
