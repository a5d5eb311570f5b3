/*
 * Drives CameraCaptureActivity under Robolectric through StandInCamera and checks the opened
 * camera, the camera switch, the saved photo's pixels and EXIF Orientation and DateTime, and the
 * thumbnail that afterPhotoSaved puts in the ImageView.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

public class CameraCaptureActivityTest extends PhotoTest {

    private static Bitmap thumbnail(CameraCaptureActivity activity) {
        // The cast fails if afterPhotoSaved has not yet set a bitmap on the ImageView.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.thumbnail)).getDrawable()).getBitmap();
    }

    @Test
    public void startOpensTheBackCameraPreviewAndTheSwitchTurnsToTheFront() {
        CameraCaptureActivity activity = StandInCamera.start(PLAIN_PICTURE, 0).get();
        assertNotNull(activity.findViewById(R.id.shutter));
        assertNotNull(activity.findViewById(R.id.settings));
        assertNotNull(activity.findViewById(R.id.thumbnail));
        // Reflection reads the private Camera that onResume opened.
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        assertTrue(((ShadowCamera) shadowOf(camera)).isPreviewing());
        assertFalse(activity.isFrontCamera());

        // camera still refers to the back camera, so isReleased shows that closeCamera ran before
        // the camera at id 1 was opened.
        activity.findViewById(R.id.switch_camera).performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(activity.isFrontCamera());
        assertTrue(((ShadowCamera) shadowOf(camera)).isReleased());
    }

    @Test
    public void plainPhotoKeepsThePictureSetsOrientationAndShowsItsSampledThumbnail() throws Exception {
        // With textFormat None and no other setting, the saved JPEG must decode to exactly the
        // source picture's pixels.
        settings("textFormat", "None");
        CameraCaptureActivity activity = StandInCamera.start(PLAIN_PICTURE, 0).get();
        File photo = StandInCamera.shoot(activity);

        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getPath()));
        assertTrue(BitmapFactory.decodeFile(photo.getPath()).sameAs(BitmapFactory.decodeFile(PLAIN_PICTURE.getPath())));
        // Orientation 6 is the EXIF code for a 90° clockwise turn, the turn get_degrees gives at
        // display rotation 0 in this setup.
        assertEquals("6", exif(photo, "Orientation"));
        assertEquals("2002:03:04 05:06:07", exif(photo, "DateTime"));
        // The thumbnail is a quarter of the 640 pixel wide picture in each direction.
        assertEquals(160, thumbnail(activity).getWidth());
        assertEquals(120, thumbnail(activity).getHeight());
    }

    @Test
    public void orientationFollowsTheDisplayRotationAndTheCameraSide() throws Exception {
        settings("textFormat", "None");
        int[] rotations = {0, 90, 180, 270};
        // Each quarter turn of the display takes 90° off the needed turn, so the expected tags go
        // 90°, 0°, 270° and 180°.
        String[] orientations = {"6", "1", "8", "3"};
        for (int i = 0; i < rotations.length; ++i) {
            assertEquals(orientations[i], exif(shoot(PLAIN_PICTURE, rotations[i]), "Orientation"));
            CameraCaptureActivity front = StandInCamera.start(PLAIN_PICTURE, rotations[i]).get();
            front.findViewById(R.id.switch_camera).performClick();
            // The front camera must give the same tag as the back at every rotation, even though
            // get_degrees adds the display rotation for one and subtracts it for the other.
            assertEquals(orientations[i], exif(StandInCamera.shoot(front), "Orientation"));
        }
    }

    @Test
    public void stampedPhotoShowsTheExifThumbnailTurnedToItsOrientation() throws Exception {
        int[] rotations = {0, 90, 180, 270};
        // where the 64x48 thumbnail's red left half lies for Orientation 6, 1, 8 and 3
        Rect[] reds = {new Rect(0, 0, 48, 32), new Rect(0, 0, 32, 48), new Rect(0, 32, 48, 64), new Rect(32, 0, 64, 48)};
        for (int i = 0; i < rotations.length; ++i) {
            CameraCaptureActivity activity = StandInCamera.start(EXIF_PICTURE, rotations[i]).get();
            StandInCamera.shoot(activity);
            // box with logo true bounds the red pixels; the 2 pixel tolerance allows for JPEG and
            // scaling blur at the edges.
            Rect red = box(thumbnail(activity), true);
            assertTrue(red + " for rotation " + rotations[i], Math.abs(red.left - reds[i].left) <= 2 && Math.abs(red.top - reds[i].top) <= 2
                    && Math.abs(red.right - reds[i].right) <= 2 && Math.abs(red.bottom - reds[i].bottom) <= 2);
        }
    }

    @Test
    public void stampedPhotoWithoutExifThumbnailShowsTheSampledDecode() throws Exception {
        CameraCaptureActivity activity = StandInCamera.start(PLAIN_PICTURE, 0).get();
        StandInCamera.shoot(activity);
        // The same 160x120 size as the plain, unstamped shot.
        assertEquals(160, thumbnail(activity).getWidth());
        assertEquals(120, thumbnail(activity).getHeight());
    }
}
