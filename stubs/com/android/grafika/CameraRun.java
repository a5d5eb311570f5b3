// The README's run, not a test: starts CameraCaptureActivity under Robolectric, plays the phone's
// part through StandInCamera and takes one picture of -Dphoto, copied to -Dout once saved.
// Options: -Dsettings=FILE (key=value lines stored as preferences before start), -Drotation
// (display rotation in degrees), -Dfront=true (clicks the switch button),
// -Dlocation=lat,lon[,altitude,speedMetresPerSecond] (a GPS fix), -Daddress=TEXT (what the
// Geocoder answers), -Dpressure=hPa (a barometer reading).
package com.android.grafika;

import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class CameraRun {
    @Test
    public void run() throws Exception {
        String settings = System.getProperty("settings", "");
        if (!settings.isEmpty()) {
            Properties properties = new Properties();
            try (Reader reader = new FileReader(settings)) {
                properties.load(reader);
            }
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                PhotoTest.settings(key, (value.equals("true") || value.equals("false")) ? (Object) Boolean.valueOf(value) : value);
            }
        }

        CameraCaptureActivity activity = StandInCamera.start(new File(System.getProperty("photo")), Integer.parseInt(System.getProperty("rotation", "0"))).get();
        if (Boolean.parseBoolean(System.getProperty("front", "false"))) {
            activity.findViewById(R.id.switch_camera).performClick();
        }
        Location fix = null;
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            String[] values = location.split(",");
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(values[0]));
            fix.setLongitude(Double.parseDouble(values[1]));
            if (values.length > 3) {
                fix.setAltitude(Double.parseDouble(values[2]));
                fix.setSpeed(Float.parseFloat(values[3]));
            }
        }
        String pressure = System.getProperty("pressure", "");
        StandInCamera.sense(activity, System.getProperty("address"), fix, pressure.isEmpty() ? null : Float.valueOf(pressure));
        File saved = StandInCamera.shoot(activity);
        Files.copy(saved.toPath(), Paths.get(System.getProperty("out", "out.jpg")), StandardCopyOption.REPLACE_EXISTING);
        System.out.println("saved " + saved);
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.thumbnail)).getDrawable();
        System.out.println("thumbnail " + thumbnail.getBitmap().getWidth() + "x" + thumbnail.getBitmap().getHeight());
    }
}
