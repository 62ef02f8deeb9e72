/*
 * Drives the liveness capture activity under Robolectric with a camera, encoder and licence
 * prepared in setup, and checks how each run ends. Smile and Scan must return a video, closing
 * must give result code 13, and a denied camera permission must give a cancelled result. Failed
 * actions must end with code 4 and the exhausted-attempts message. Setup inits the SDK, then
 * writes a licence payload into the SDK's licence manager by reflection, and teardown writes null
 * back so the licence does not carry into later tests. Frames come from LivenessEntryPointsTest's
 * feed helpers, which push pictures through the screen's image capture until the activity
 * finishes.
 */
package com.zenmebex.liveness.sdk.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia;
import java.io.File;
import com.google.gson.Gson;
import com.zenmebex.liveness.sdk.R;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import com.zenmebex.liveness.sdk.core.model.OzAction;
import com.zenmebex.liveness.sdk.core.model.OzAttemptsSettings;
import com.zenmebex.liveness.sdk.security.model.LicensePayload;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import stubs.camera.YuvToRgbShadows;

/** The capture screen, begun behind the licence check: the test marks a licence as checked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {YuvToRgbShadows.ShadowAllocation.class, YuvToRgbShadows.ShadowScriptIntrinsicYuvToRGB.class})
public class CaptureScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Runs before each test here and is also called directly by LivenessEntryPointsTest. The
    // licence it marks has liveness on and watermark off.
    @Before
    public void markLicenceChecked() throws Exception {
        ru.obrabex.security.Host.keepDataDirWithout999();
        OzLivenessSDK.init(app, List.of(), null);
        // The payload is set after init, so it is what the licence manager holds when a screen
        // starts.
        setLicence(new Gson().fromJson("{\"features\":{\"watermark\":false,\"liveness\":true}}", LicensePayload.class));
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(front);
        // Registers one front-facing camera, id "1", with sensor orientation 0, in the shadow
        // CameraManager.
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadowOf((CameraManager) app.getSystemService(CameraManager.class)).addCamera("1", front);
        // Lists an AVC encoder that accepts 1280x960 with flexible YUV420 input, so a matching
        // video codec can be found.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("video/avc").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(android.media.MediaFormat.createVideoFormat("video/avc", 1280, 960))
                .setIsEncoder(true).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                .build()).build());
        // Input and output buffers are 1 MiB each (1 << 20), and each input buffer is copied
        // unchanged to the output.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    /** Shows the preview, then has the camera stand-in deliver the face picture until the screen ends. */
    private LivenessActivity capture(List<OzAction> actions) throws Exception {
        // Permission is granted before the screen is built, and frames are fed until the activity
        // is finishing.
        LivenessActivity activity = start(actions, true).get();
        LivenessEntryPointsTest.feedFace(activity, activity::isFinishing);
        return activity;
    }

    @Test
    public void aSmileIsCapturedAndItsVideoReturned() throws Exception {
        assertVideoReturned(capture(List.of(OzAction.Smile)));
    }

    @Test
    public void aScanIsCapturedAndItsVideoReturned() throws Exception {
        assertVideoReturned(capture(List.of(OzAction.Scan)));
    }

    private static void assertVideoReturned(LivenessActivity activity) {
        // A successful run must give RESULT_OK and exactly one media item, a video whose path is
        // an existing file; the cast fails if the item is not an OzVideo.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<OzAbstractMedia> media = OzLivenessSDK.INSTANCE.getResultFromIntent(shadowOf(activity).getResultIntent());
        assertEquals(1, media.size());
        assertTrue(new File(((OzAbstractMedia.OzVideo) media.get(0)).getVideoPath()).isFile());
    }

    @After
    public void clearLicence() throws Exception {
        setLicence(null);
    }

    private ActivityController<LivenessActivity> start(List<OzAction> actions, boolean permitted) {
        // Permission is set on the application before setup() runs the lifecycle, and the denied
        // case expects the screen to have asked for it by then.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Intent intent = OzLivenessSDK.INSTANCE.createStartIntent(actions);
        return Robolectric.buildActivity(LivenessActivity.class, intent).setup();
    }

    @Test
    public void closingEndsWithCode13() {
        LivenessActivity activity = start(List.of(OzAction.Smile), true).get();
        activity.findViewById(R.id.btnClose).performClick();
        // The close is handled through the main looper, so it is idled before the result code is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(13, shadowOf(activity).getResultCode());
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void withoutCameraPermissionTheScreenEndsCancelled() {
        LivenessActivity activity = start(List.of(OzAction.Smile), false).get();
        // Answers with the request code the screen itself asked with, so the denial matches its
        // pending request.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.CAMERA},
            new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(true, activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** Smile's rules fail a measured frame without the smile (action_timeout); the retry dialog shows until the attempts run out. */
    @Test
    public void attemptsRunOutAfterTheConfiguredNumberOfFailedActions() throws Exception {
        // Semi-planar optimisation is switched on before start. Two attempts are allowed: the
        // first failed Smile shows the retry dialog, which is dismissed (retries becomes 1), and
        // the second failure ends the screen with code 4, so exactly one retry is counted.
        OzLivenessSDK.INSTANCE.getConfig().setOptimizeSemiPlanar(true);
        OzLivenessSDK.INSTANCE.getConfig().setAttemptSettings(new OzAttemptsSettings(2, null));
        try {
            LivenessActivity activity = start(List.of(OzAction.Smile), true).get();
            int[] retries = {0};
            // Before each frame, any showing dialog is dismissed and counted.
            LivenessEntryPointsTest.feed(activity, "/frames/no_smile.png", activity::isFinishing, () -> {
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    retries[0]++;
                }
            });
            assertEquals(1, retries[0]);
            assertEquals(4, shadowOf(activity).getResultCode());
            assertEquals(app.getString(R.string.number_of_attempts_exhausted),
                OzLivenessSDK.INSTANCE.getErrorFromIntent(shadowOf(activity).getResultIntent()));
        } finally {
            // The attempt settings are reset in finally, so later tests do not inherit the limit
            // of two.
            OzLivenessSDK.INSTANCE.getConfig().setAttemptSettings(null);
        }
    }

    /** Marks the payload as the checked licence (AnalysisServerTest's online licence too); null clears it. */
    public static void setLicence(LicensePayload payload) throws Exception {
        // Reads the private licenseManager field of the SDK object, then that manager's private
        // license field, and overwrites it; renaming either field makes this throw
        // NoSuchFieldException.
        Field managerField = OzLivenessSDK.class.getDeclaredField("licenseManager");
        managerField.setAccessible(true);
        Object manager = managerField.get(OzLivenessSDK.INSTANCE);
        Field license = manager.getClass().getDeclaredField("license");
        license.setAccessible(true);
        license.set(manager, payload);
    }
}
