/*
 * Runs CameraActivity with the frame option and presses its buttons as a user would. Capturing
 * shows a preview; declining it discards the shot and returns to capture, and approving finishes
 * with a JPEG in the app's private "image" folder. Cancelling finishes with RESULT_CANCELED.
 */
package ru.obrabex.plugins.paycontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    private static CameraActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("withFrame", true);
        // setup runs the activity through create, start and resume, so its buttons exist before
        // press is called.
        return Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
    }

    private static void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling the main looper after each click runs the work the activity posted, so the
        // assertions see its new state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void declinedPhotoIsRetakenAndApprovedPhotoIsReturned() throws Exception {
        CameraActivity screen = start();
        // getDir creates the folder if needed; the approved photo must land directly in it.
        File dir = screen.getDir("image", Context.MODE_PRIVATE);

        press(screen, R.id.camera_capture_button);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.approvePhotoPreview).getVisibility());
        press(screen, R.id.declinePhotoPreview);
        // Declining leaves no file in the folder.
        assertEquals(0, dir.listFiles().length);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_capture_button).getVisibility());
        assertFalse(screen.isFinishing());

        press(screen, R.id.camera_capture_button);
        press(screen, R.id.approvePhotoPreview);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        assertEquals("success", data.getStringExtra("result"));
        File photo = new File(data.getStringExtra("filePath"));
        assertEquals(dir, photo.getParentFile());
        byte[] start = new byte[2];
        // Reading two bytes checks that the file holds at least that many before its first bytes
        // are compared.
        try (FileInputStream in = new FileInputStream(photo)) { assertEquals(2, in.read(start)); }
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, start);   // a JPEG's start of image
    }

    @Test
    public void cancelReturnsCanceled() {
        CameraActivity screen = start();
        press(screen, R.id.cancel_button);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
