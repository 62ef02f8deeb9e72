/*
 * Runs the capture flow through its other entry points: a fragment in a plain FragmentActivity, an
 * activity-result contract, and a plugin called through Host's web view bridge. It reuses
 * CaptureScreenTest's setup by calling markLicenceChecked on an instance, and it clears the
 * licence after each test. It also holds the frame-feeding helpers that CaptureScreenTest uses.
 * Feeding first makes the preview surface available, then takes the presenter's ImageCapture2 by
 * reflection. It hands that capture picture frames with rising timestamps while idling the main
 * looper.
 */
package com.zenmebex.liveness.sdk.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;
import camera.yuv.ImageCapture2;
import com.zenmebex.liveness.sdk.R;
import com.zenmebex.liveness.sdk.core.LivenessResult;
import com.zenmebex.liveness.sdk.core.LivenessResultContract;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia;
import com.zenmebex.liveness.sdk.core.model.OzAction;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.json.JSONObject;
import ru.obrabex.security.Host;
import stubs.camera.ImageFileFrames;
import stubs.camera.YuvToRgbShadows;
import stubs.servers.KycConnectorServer;
import stubs.servers.SigningServer;

/** The capture screen's other entry points: the fragment, the result contract and the Paycontrol plugin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, YuvToRgbShadows.ShadowAllocation.class, YuvToRgbShadows.ShadowScriptIntrinsicYuvToRGB.class})
public class LivenessEntryPointsTest {
    // Kept only to reuse its setup and teardown methods; its JUnit annotations do not apply here,
    // so each test that needs a licence calls markLicenceChecked itself.
    private final CaptureScreenTest capture = new CaptureScreenTest();

    /** Shows the screen's preview, then has the camera stand-in deliver the face picture until the screen is done. */
    public static void feedFace(LivenessView screen, BooleanSupplier done) throws Exception {
        feed(screen, "/frames/face.png", done, () -> {});
    }

    /** Shows the screen's preview, then has the camera stand-in deliver the picture, each frame after beforeEach, until done. */
    public static void feed(LivenessView screen, String picture, BooleanSupplier done, Runnable beforeEach) throws Exception {
        // Every feed switches semi-planar optimisation on, so callers need not.
        OzLivenessSDK.INSTANCE.getConfig().setOptimizeSemiPlanar(true);
        // Calls the preview's texture listener with a new 640x480 surface, as the view would once
        // laid out.
        screen.getBinding().preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 480);
        // The presenter holds its ImageCapture2 in a Kotlin Lazy kept in this field; getValue
        // creates it if needed, so frames reach the same instance the screen uses.
        Field delegate = screen.getPresenter().getClass().getDeclaredField("imageCapture$delegate");
        delegate.setAccessible(true);
        ImageCapture2 camera = (ImageCapture2) ((kotlin.Lazy<?>) delegate.get(screen.getPresenter())).getValue();
        File face = new File(LivenessEntryPointsTest.class.getResource(picture).toURI());
        // At most 300 frames are fed, and done is checked before each one. Frame i is stamped i ×
        // 100,000,000 ns, so frame 10 sits at 1 s and 300 frames span 30 s of capture time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            beforeEach.run();
            camera.processImage(ImageFileFrames.frame(face, i * 100_000_000L));
            // The sleep lets work on other threads proceed between frames; idling the main looper
            // by 150 ms runs posted and delayed main-thread tasks due in that span.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        }
    }

    @After
    public void clearLicence() throws Exception {
        capture.clearLicence();
    }

    @Test
    public void theFragmentCapturesInItsActivityAndHandsTheVideoBack() throws Exception {
        capture.markLicenceChecked();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle[] result = new Bundle[1];
        // The fragment reports through a fragment result under this key; the captured bundle is
        // also the feed's stop condition.
        host.getSupportFragmentManager().setFragmentResultListener("com.zenmebex.liveness.sdk.REQUEST_CODE", host, (key, bundle) -> result[0] = bundle);
        LivenessFragment fragment = LivenessFragment.create(List.of(OzAction.Smile));
        // commitNow attaches the fragment synchronously, so its view and presenter exist before
        // feeding.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        feedFace(fragment, () -> result[0] != null);
        assertEquals(Activity.RESULT_OK, result[0].getInt("com.zenmebex.liveness.sdk.EXTRA_RESULT_CODE"));
        Object[] media = (Object[]) result[0].get("com.zenmebex.liveness.sdk.MEDIA_RESULT");
        assertTrue(new File(((OzAbstractMedia.OzVideo) media[0]).getVideoPath()).isFile());
        // Idling lets the fragment's removal after its result complete before isAdded is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(fragment.isAdded());
    }

    @Test
    public void theResultContractReadsTheScreensCodes() throws Exception {
        capture.markLicenceChecked();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<LivenessResult> results = new ArrayList<>();
        ActivityResultLauncher<List<? extends OzAction>> launcher =
            host.getActivityResultRegistry().register("liveness", new LivenessResultContract(), results::add);

        // Robolectric records the launch instead of running it, so the test builds
        // LivenessActivity from the recorded intent itself and returns the screen's code and
        // intent with receiveResult.
        launcher.launch(List.of(OzAction.Smile));
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        LivenessActivity screen = Robolectric.buildActivity(LivenessActivity.class, started).setup().get();
        feedFace(screen, screen::isFinishing);
        shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        List<OzAbstractMedia> media = ((LivenessResult.Success) results.get(0)).getMedia();
        assertTrue(new File(((OzAbstractMedia.OzVideo) media.get(0)).getVideoPath()).isFile());

        // Second run: closing without capturing must give the UserClosed singleton.
        launcher.launch(List.of(OzAction.Scan));
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        screen = Robolectric.buildActivity(LivenessActivity.class, started).setup().get();
        screen.findViewById(R.id.btnClose).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertSame(LivenessResult.UserClosed.INSTANCE, results.get(1));

        launcher.launch(List.of(OzAction.Smile));
        // Third run builds no screen: a raw result code 12 with an empty intent is delivered
        // straight away and must map to Timeout.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, 12, new Intent());
        assertSame(LivenessResult.Timeout.INSTANCE, results.get(2));
    }

    @Test
    public void thePluginCapturesTheSmileSourceItUploads() throws Exception {
        // Both servers start on port 0, any free port, and the KYC server is given the signing
        // server; both are stopped in finally.
        SigningServer signing = SigningServer.start(0);
        KycConnectorServer kyc = KycConnectorServer.start(0, signing);
        try {
            // Only the smile video source is required for this session.
            kyc.requiredSources.clear();
            kyc.requiredSources.add("VIDEO_LIVENESS_SMILE");
            Host host = Host.start();
            capture.markLicenceChecked();
            // a device's encoder compresses (this one keeps a 64th of each frame): the video stays under the plugin's 9 MB
            ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> {
                byte[] frame = new byte[in.remaining() / 64];
                // get reads frame.length bytes, then the position jumps to the limit, so the whole
                // input buffer counts as consumed.
                in.get(frame).position(in.limit());
                out.put(frame);
            }));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // Host passes each screen the plugin opens to this callback; checked exceptions are
            // wrapped because the callback cannot throw them.
            host.screens = screen -> {
                try {
                    feedFace((LivenessActivity) screen, screen::isFinishing);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
            JSONObject start = new JSONObject().put("dataUrl", kyc.baseUrl).put("dataSystemId", "bank").put("dataUser", "u3");
            // The session id is later used to look up what the KYC server received.
            String sessionId = host.call("Paycontrol", "initPCeKYC", start).getJSONObject("data").getString("sessionId");
            // Runs the screens callback on the capture screen; the whole answer is printed if
            // success is false.
            JSONObject captured = host.call("Paycontrol", "createMediaSource", new JSONObject().put("mediaType", "VIDEO_LIVENESS_SMILE"));
            assertTrue(captured.toString(), captured.getBoolean("success"));
            assertTrue(host.call("Paycontrol", "uploadMedia", null).getBoolean("success"));
            // The upload must have reached the KYC server under the smile source with a non-empty
            // body.
            assertTrue(kyc.uploads(sessionId).get("VIDEO_LIVENESS_SMILE").length > 0);
        } finally {
            kyc.stop();
            signing.stop();
        }
    }
}
