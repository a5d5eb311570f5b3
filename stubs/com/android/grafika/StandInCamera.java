// Stand-in for the phone under Robolectric, not part of the app: a shadow of
// android.hardware.Camera with two cameras (id 0 back with orientation 90, id 1 front with
// orientation 270) whose takePicture hands the JPEG callback the bytes of a chosen picture file,
// and the phone's part around it: permissions granted, the display turned, the preview surface
// created, GPS fixes, addresses and barometer readings fed through Robolectric's LocationManager,
// Geocoder and SensorManager stand-ins, and the wait for a shot to be saved.
package com.android.grafika;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    private static File s_photo;

    @RealObject
    private Camera realCamera;

    /** Hands the chosen picture's bytes to the JPEG callback, as the camera does after a shot. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        try {
            // Unlike android.hardware.Camera, which calls the shutter and raw callbacks before the
            // JPEG one, skips any that are null and delivers them later through a looper, this
            // ignores shutter and raw. It calls jpeg with the file's bytes before takePicture
            // returns, so a null jpeg throws here.
            jpeg.onPictureTaken(Files.readAllBytes(s_photo.toPath()), realCamera);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the camera screen on a phone whose display is turned by rotation degrees and whose
     * cameras take the picture in photo: permissions are granted and the preview surface is created.
     */
    public static ActivityController<CameraCaptureActivity> start(File photo, int rotation) {
        s_photo = photo;
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation / 90);
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<CameraCaptureActivity> controller = Robolectric.buildActivity(CameraCaptureActivity.class).setup();
        SurfaceView preview = controller.get().findViewById(R.id.preview);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return controller;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        addCameraInfo(id, info);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Feeds the phone's sensors, each when not null: the address line that the Geocoder answers,
     * a GPS fix, and a barometer reading in hPa.
     */
    public static void sense(CameraCaptureActivity activity, String address, Location fix, Float pressure) {
        if (address != null) {
            Address answer = new Address(Locale.getDefault());
            answer.setAddressLine(0, address);
            shadowOf(activity.mGeocoder).setFromLocation(Collections.singletonList(answer));
        }
        if (fix != null) {
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        if (pressure != null) {
            Sensor barometer = sensorManager().getDefaultSensor(Sensor.TYPE_PRESSURE);
            shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(barometer, new float[]{pressure}).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the shutter and waits until the photo is saved and handed back; returns its file. */
    public static File shoot(CameraCaptureActivity activity) throws InterruptedException {
        Set<String> scanned = new HashSet<String>(ShadowMediaScannerConnection.getSavedPaths());
        activity.findViewById(R.id.shutter).performClick();
        for (int i = 0; i < 3000; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
                if (!scanned.contains(path)) {
                    return new File(path);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the photo was not saved within a minute");
    }
}
