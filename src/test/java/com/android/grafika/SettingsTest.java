/*
 * Drives the settings screen as a user would and checks that what is changed there shows up in the
 * next photo taken on the camera screen. Each test opens the screen through the camera's settings
 * button, changes preferences through tap and type, and resumes the camera only after that, since
 * open has paused it. The photo is then measured with the PhotoTest helpers.
 */
package com.android.grafika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class SettingsTest extends PhotoTest {

    /** Clicks the preference with key on the settings screen, as a user taps its row. */
    private static void tap(SettingsActivity settings, String key) {
        // Walks every row of the preference list and casts each item to a Preference to compare
        // keys, so the first preference with a matching key wins.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            Object item = list.getAdapter().getItem(i);
            if (key.equals(((android.preference.Preference) item).getKey())) {
                // A fresh row view from the adapter is passed with its position and id, which is
                // the information the list's click listener needs to handle the preference as a
                // user tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // A key that is not on the screen fails the test at once, with the key in the message,
        // instead of silently changing nothing.
        throw new AssertionError("no preference " + key);
    }

    /** Taps the text preference with key, types value into its dialog and presses OK. */
    private static void type(SettingsActivity settings, String key, String value) {
        tap(settings, key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(value);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work still queued on the main looper, so the dialog's close and the stored
        // value are done before the next preference is changed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the settings screen from the camera screen's button and returns it. */
    private static SettingsActivity open(ActivityController<CameraCaptureActivity> camera) {
        camera.get().findViewById(R.id.settings).performClick();
        // Robolectric records the intent rather than starting the activity, so the settings
        // activity is built from that intent by hand.
        Intent intent = shadowOf(camera.get()).getNextStartedActivity();
        // The camera is paused as the system would pause it when the settings screen covers it.
        camera.pause();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void changedSettingsReachTheNextPhoto() throws Exception {
        ActivityController<CameraCaptureActivity> camera = StandInCamera.start(EXIF_PICTURE, 90);
        SettingsActivity settings = open(camera);
        type(settings, "textPosition", "5");
        type(settings, "textFormat", "yyyy.MM.dd");
        type(settings, "customText", "Trip");
        // Finishing settings and then resuming the camera gives the order of a user's return, so
        // the new values are in place before the shot.
        settings.finish();
        camera.resume();

        File file = StandInCamera.shoot(camera.get());
        Bitmap photo = upright(file);
        assertEquals(5, position(box(photo, false), photo));
        // The date is formatted from the picture's EXIF date, 2001-05-06, with the typed pattern.
        assertTrue(mismatch(photo, "2001.05.06", TEXT_SIZE) < SAME);
        assertEquals("Trip", exif(file, "ImageDescription"));
    }

    @Test
    public void switchOnTheSettingsScreenChangesTheLineOrder() throws Exception {
        settings("textFormat", "yyyy", "textPosition", "2", "customText", "Hello");
        ActivityController<CameraCaptureActivity> camera = StandInCamera.start(EXIF_PICTURE, 90);
        // A single tap is enough here because the preference is toggled rather than typed into.
        tap(open(camera), "timeLocationAbove");
        camera.resume();

        // Without the tap, StampTest expects the date above the custom text, so this order shows
        // that the switch reversed it.
        assertLines(upright(StandInCamera.shoot(camera.get())), "Hello", "2001");
    }
}
