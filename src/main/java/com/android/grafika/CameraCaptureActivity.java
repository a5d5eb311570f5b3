/*
 * Runs the camera screen. onResume loads the stamp settings into the public statics, opens the
 * chosen camera and starts GPS and barometer listening, and onPause releases all three. The
 * preview starts only once the camera is open and the surface exists, in whichever order those
 * happen. A shutter press delivers the JPEG to onPictureTaken, which starts a SaveOriginalImage
 * with the file path, this activity, the custom text, the upright turn and the capture time.
 * Location fixes and pressure readings keep the statics current between shots.
 */
package com.android.grafika;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The camera screen: preview, shutter, camera switch and the last photo's thumbnail. Each
 * picture is saved by SaveOriginalImage, which reads the settings through the get_ methods and
 * the statics below.
 */
public class CameraCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback, LocationListener, SensorEventListener {
    // Loaded from the preferences in onResume.
    public static String s_customText = "";
    /**
     * The alpha fields hold a 0–255 setting shifted into the top byte of an ARGB int, so a stored
     * "255" becomes 0xFF000000.
     */
    public static int s_textAlpha = 0xFF000000;
    public static int s_textShadowAlpha = 0xFF000000;
    /**
     * 0 or 1 from the timeLocationAbove switch, kept as an int.
     */
    public static int s_timelocationabove = 0;
    public static boolean s_showAltandSpeed = false;
    public static int s_backgroundColor = Color.BLACK;
    public static int s_backgroundAlpha = 0;
    public static float s_instagramRatio = 1.25f;
    /**
     * Null when no logoFile is set or the file can't be decoded.
     */
    public static Bitmap g_selectedLogoImage;
    public static float s_watermarkSize = 1;

    // The labels of the altitude and speed lines, from strings.xml.
    public static String s_string_altitude;
    public static String s_string_altitude_unit;
    public static String s_string_speed;
    public static String s_string_speed_unit;

    // The last GPS fix and barometer reading; altitudes in whole metres, speed in whole km/h.
    public static Location s_location;
    /**
     * These are static, so a fix or reading outlives the activity and reaches every later shot
     * until it is replaced; SensorsTest clears them before each test.
     */
    public static boolean _gpsHasAltitude;
    /**
     * The GPS altitude rounded to metres, e.g. 35.4 gives 35.
     */
    public static int _altitude;
    public static boolean _gpsHasSpeed;
    /**
     * The speed in m/s times 3.6, e.g. 10 m/s gives 36.
     */
    public static int _speed;
    public static boolean _pressureHasAltitude;
    public static int _altitudePressure;
    // The last fix's address line from the Geocoder.
    private static volatile String s_address;

    private Camera mCamera;
    /**
     * Used by Camera.open and getCameraInfo; it stays at 0 when no back camera is found, because
     * findCamera then returns the current value.
     */
    private int mCameraId;
    /**
     * Set and cleared by the surface callbacks; startPreview needs it as well as an open camera.
     */
    private boolean mSurfaceReady;
    private SurfaceHolder mHolder;
    private ImageView mThumbnail;
    private LocationManager mLocationManager;
    private SensorManager mSensorManager;
    Geocoder mGeocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);
        s_string_altitude = getString(R.string.altitude);
        s_string_altitude_unit = getString(R.string.altitude_unit);
        s_string_speed = getString(R.string.speed);
        s_string_speed_unit = getString(R.string.speed_unit);

        mThumbnail = findViewById(R.id.thumbnail);
        mHolder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        mHolder.addCallback(this);
        mCameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mGeocoder = new Geocoder(this);
        // takePicture stops the preview, and onPictureTaken restarts it. A press while no camera
        // is open does nothing.
        findViewById(R.id.shutter).setOnClickListener(v -> {
            if (mCamera != null) {
                mCamera.takePicture(null, null, this);
            }
        });
        findViewById(R.id.switch_camera).setOnClickListener(v -> {
            // If no camera faces the other way, findCamera returns the current id, so the same
            // camera is closed and reopened.
            mCameraId = findCamera(isFrontCamera() ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
            // The old camera is released before the new one opens, so only one Camera is held at a
            // time.
            closeCamera();
            openCamera();
        });
        findViewById(R.id.settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

        if ((checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                || (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = get_settings();
        s_customText = prefs.getString("customText", "");
        // "255" << 24 is 0xFF000000, which is negative as an int; parseInt throws on a stored
        // value that isn't a number.
        s_textAlpha = Integer.parseInt(prefs.getString("textAlpha", "255")) << 24;
        s_textShadowAlpha = Integer.parseInt(prefs.getString("textShadowAlpha", "255")) << 24;
        s_timelocationabove = prefs.getBoolean("timeLocationAbove", false) ? 1 : 0;
        s_showAltandSpeed = prefs.getBoolean("showAltAndSpeed", false);
        s_backgroundColor = Color.parseColor(prefs.getString("backgroundColor", "#000000"));
        s_backgroundAlpha = Integer.parseInt(prefs.getString("backgroundAlpha", "0")) << 24;
        s_instagramRatio = Float.parseFloat(prefs.getString("instagramRatio", "1.25"));
        String logoFile = prefs.getString("logoFile", "");
        // decodeFile returns null for an unreadable file, so a bad path also leaves no logo.
        g_selectedLogoImage = logoFile.isEmpty() ? null : BitmapFactory.decodeFile(logoFile);
        s_watermarkSize = Float.parseFloat(prefs.getString("watermarkSize", "1"));

        // The settings are loaded before the camera opens, so a shot taken right after resuming
        // already uses them.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for GPS fixes about every 1000 ms, with no minimum distance between fixes.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
        // On a device without a barometer, _pressureHasAltitude is never set.
        Sensor barometer = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (barometer != null) {
            mSensorManager.registerListener(this, barometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    protected void onPause() {
        // Releases the camera outright, whereas surfaceDestroyed only stops the preview.
        closeCamera();
        mLocationManager.removeUpdates(this);
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    private SharedPreferences get_settings() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Unlike the statics, which are loaded once in onResume, the get_ values are read from the
     * preferences on every call.
     */
    public String get_textFormat() {
        return get_settings().getString("textFormat", "yyyy-MM-dd HH:mm:ss");
    }

    public float get_textSize() {
        return Float.parseFloat(get_settings().getString("textSize", "40"));
    }

    public String get_textFont() {
        return get_settings().getString("textFont", "Default font");
    }

    public int get_textColor() {
        return Color.parseColor(get_settings().getString("textColor", "#FFFFFF"));
    }

    public int get_textPosition() {
        return Integer.parseInt(get_settings().getString("textPosition", "0"));
    }

    public int get_logoPosition() {
        // -1 when no logoPosition is stored.
        return Integer.parseInt(get_settings().getString("logoPosition", "-1"));
    }

    /** The last fix as "lat, lon" when showGps is on, else empty. */
    public String get_textGps() {
        Location location = s_location;
        // The static is copied once into location, so the null check and the format use the same
        // fix even if a new one arrives in between.
        if (!get_settings().getBoolean("showGps", false) || (location == null)) {
            return "";
        }
        // Locale.US keeps '.' as the decimal sign, so 48.8584, 2.2945 gives "48.858400, 2.294500".
        return String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
    }

    /** The last fix's address line when showLocation is on, else empty. */
    public String get_textLocation() {
        String address = s_address;
        if (!get_settings().getBoolean("showLocation", false) || (address == null)) {
            return "";
        }
        return address;
    }

    /** The font file at path, or null when it can't be loaded. */
    public Typeface MyTypefaceCreateFromFile(String path) {
        // Typeface.createFromFile throws a RuntimeException for a missing or unreadable font file;
        // that case becomes null here.
        try {
            return Typeface.createFromFile(path);
        }
        catch (RuntimeException e) {
            return null;
        }
    }

    public boolean isFrontCamera() {
        // Reads the info for mCameraId, so the answer is right even while no camera is open.
        return get_cameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private Camera.CameraInfo get_cameraInfo() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info;
    }

    private int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first id with the wanted facing, reusing one CameraInfo for every query.
        for (int id = 0; id < Camera.getNumberOfCameras(); ++id) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return mCameraId;
    }

    private void openCamera() {
        // If the surface doesn't exist yet, startPreview does nothing here, and surfaceCreated
        // starts the preview later.
        mCamera = Camera.open(mCameraId);
        startPreview();
    }

    private void startPreview() {
        // This check is why openCamera and surfaceCreated can come in either order: whichever runs
        // second starts the preview.
        if ((mCamera != null) && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            }
            catch (IOException e) {
                // A failed setPreviewDisplay leaves the camera open with no preview.
                e.printStackTrace();
            }
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // With mCamera null, later calls here and shutter presses do nothing.
            mCamera = null;
        }
    }

    /** The clockwise turn that makes the picture upright, from the display and camera rotation. */
    private int get_degrees() {
        // getRotation gives 0–3 quarter turns; multiplying by 90 turns that into degrees.
        int rotation = getWindowManager().getDefaultDisplay().getRotation() * 90;
        Camera.CameraInfo info = get_cameraInfo();
        // The front camera's image is mirrored, so the display turn is added to its mounting angle
        // instead of being subtracted.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation + rotation) % 360;
        }
        // For example, a back camera mounted at 90 with the display at rotation 0 gives 90; at
        // rotation 1 it gives (90 - 90 + 360) % 360 = 0. Adding 360 keeps the result from going
        // negative.
        return (info.orientation - rotation + 360) % 360;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The millisecond timestamp in the name keeps shots apart. Files go to the app's own
        // Pictures directory.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + SaveOriginalImage.date_time_string() + ".jpg");
        // The turn and the Date are taken at capture time, not when saving finishes.
        new SaveOriginalImage(data, file.getAbsolutePath(), this, s_customText, get_degrees(), new Date()).execute();
        // takePicture left the preview stopped, so it is restarted here.
        camera.startPreview();
    }

    /** Called by SaveOriginalImage when the photo is saved: shows its thumbnail. */
    public void afterPhotoSaved(String fileName, Bitmap thumbnail, Date time, String location) {
        mThumbnail.setImageBitmap(thumbnail);
    }

    /**
     * Keeps each GPS fix and asks the Geocoder for its address on AsyncTask's serial executor, so
     * a photo taken after the fix is saved after the address is known.
     */
    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before the geocoder runs, so a shot taken right away already has its
        // coordinates and altitude.
        s_location = location;
        _gpsHasAltitude = location.hasAltitude();
        _altitude = (int) Math.round(location.getAltitude());
        _gpsHasSpeed = location.hasSpeed();
        _speed = (int) Math.round(location.getSpeed() * 3.6);
        AsyncTask.execute(() -> {
            try {
                List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                // On an empty result or an IOException, s_address keeps the previous fix's
                // address.
                if ((addresses != null) && !addresses.isEmpty()) {
                    s_address = addresses.get(0).getAddressLine(0);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Set on the first reading and never cleared here.
        _pressureHasAltitude = true;
        // values[0] is the pressure in hPa. Measured against the standard 1013.25 hPa, a reading
        // of 1000 hPa gives about 111 m.
        _altitudePressure = Math.round(SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0]));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared so that a later openCamera won't attach to the gone surface; the
        // camera itself stays open until onPause.
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }
}
