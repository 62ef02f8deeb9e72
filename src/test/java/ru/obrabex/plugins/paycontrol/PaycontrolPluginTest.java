package ru.obrabex.plugins.paycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import androidx.exifinterface.media.ExifInterface;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import ru.obrabex.security.Host;
import tech.brisavik.kyc.KYC;
import tech.brisavik.sdk.core.PCUsersManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PaycontrolPluginTest {
    /** Takes a photo on the camera screen, marks it as taken turned by 90 degrees, and approves it. */
    static void takePhotoTurned(Activity screen) {
        screen.findViewById(R.id.camera_capture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            File photo = screen.getDir("image", 0).listFiles()[0];
            ExifInterface exif = new ExifInterface(photo);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        screen.findViewById(R.id.approvePhotoPreview).performClick();
    }

    @Test
    public void startAndDeviceJobs() throws Exception {
        ShadowLog.clear();
        Host host = Host.start();
        assertNotNull(KYC.getInstance().getPCSDK().getContext());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.toLowerCase().contains("licen")));

        assertTrue(host.call("Paycontrol", "showTransparentView", null).getBoolean("success"));

        assertTrue(host.call("Paycontrol", "useMainCameraOzLiveness", new JSONObject().put("useMainCamera", true)).getBoolean("success"));
        assertTrue(OzLivenessSDK.INSTANCE.getConfig().getUseMainCamera());

        JSONObject fingerprint = host.call("Paycontrol", "getDeviceFingerprint", null);
        assertEquals(PCUsersManager.getFingerPrint(), fingerprint.getJSONObject("data").getString("fingerprint"));
        assertFalse(PCUsersManager.getFingerPrint().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.screens = PaycontrolPluginTest::takePhotoTurned;
        JSONObject photo = host.call("Paycontrol", "getPhoto", null);
        String dataUrl = photo.getJSONObject("data").getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap upright = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, upright.getWidth());   // the camera's 640 x 480 picture, turned
        assertEquals(640, upright.getHeight());
    }
}
