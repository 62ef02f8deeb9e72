/*
 * Robolectric tests that drive the SDK against a local analysis server, which each test starts on
 * a free port with a single account. Setup points every NTP server entry at loopback, initialises
 * the SDK and starts the server. Teardown logs out, clears the events connection, waits until the
 * SDK reports it is logged out, and then stops the server, so each test begins logged out. The
 * tests cover login by credentials and by service token, upload of journal rows, server-based and
 * on-device analysis requests, validation failures, and an online licence check that is reached
 * through reflection. The image, media and run helpers build the media files and run a
 * two-analysis request whose outcome the tests inspect.
 */
package com.zenmebex.liveness.sdk.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.await;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import app.logging.JournalDatabase;
import app.logging.Logger;
import app.logging.NtpClient;
import com.zenmebex.liveness.sdk.analysis.entity.Analysis;
import com.zenmebex.liveness.sdk.analysis.entity.AnalysisResult;
import com.zenmebex.liveness.sdk.analysis.entity.RequestResult;
import com.zenmebex.liveness.sdk.analysis.entity.Resolution;
import com.zenmebex.liveness.sdk.analysis.entity.ResultMedia;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import com.zenmebex.liveness.sdk.core.StatusListener;
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia;
import com.zenmebex.liveness.sdk.core.model.OzMediaTag;
import com.zenmebex.liveness.sdk.exceptions.NoAnalysisException;
import com.zenmebex.liveness.sdk.exceptions.NoMediaInAnalysisException;
import com.zenmebex.liveness.sdk.exceptions.OzException;
import com.zenmebex.liveness.sdk.exceptions.TokenException;
import com.zenmebex.liveness.sdk.network.OzConnection;
import com.zenmebex.liveness.sdk.screens.CaptureScreenTest;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import com.zenmebex.liveness.sdk.security.model.LicensePayload;
import stubs.servers.AnalysisServer;
import stubs.servers.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class AnalysisServerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AnalysisServer server;

    @Before
    public void setUp() throws Exception {
        NtpClient.servers.replaceAll(s -> "127.0.0.1");
        OzLivenessSDK.init(context, List.of(), null);
        // Port 0 lets the server choose a free port, so tests read server.baseUrl rather than a
        // fixed address; the map holds the only account, whose password "secret" the login tests
        // use.
        server = AnalysisServer.start(0, Map.of("user@bank", "secret"));
    }

    @After
    public void tearDown() throws Exception {
        // The SDK is logged out and the events connection is cleared before the wait, so the next
        // test cannot start while still logged in.
        OzLivenessSDK.logout();
        OzLivenessSDK.setEventsConnection(null, null);
        await(() -> !OzLivenessSDK.isLoggedIn());
        server.stop();
    }

    /** Collects what a listener is told. */
    static final class Outcome<T> implements StatusListener<T> {
        /**
         * Listener callbacks append here; done() turns true after the first success or error,
         * which is what the tests wait on.
         */
        final List<T> results = new ArrayList<>();
        final List<OzException> errors = new ArrayList<>();
        @Override public void onSuccess(T result) { results.add(result); }
        @Override public void onError(OzException error) { errors.add(error); }
        boolean done() { return !results.isEmpty() || !errors.isEmpty(); }
    }

    @Test
    public void connectionsLogInAndOutAndAWrongPasswordIsRefused() throws Exception {
        // The A/B flag is set on the server before any login, so the config that is read after the
        // correct login can return 1200.
        server.abFlags.addProperty("short_action_duration", 1200);
        Outcome<String> wrong = new Outcome<>();
        // The password "guess" does not match the account, so the test expects one error whose
        // message starts with "Wrong email or password" and no login.
        OzLivenessSDK.setApiConnection(OzConnection.fromCredentials(server.baseUrl, "user@bank", "guess"), wrong);
        await(wrong::done);
        assertTrue(wrong.errors.get(0).getMessage(), wrong.errors.get(0).getMessage().startsWith("Wrong email or password"));
        assertFalse(OzLivenessSDK.isLoggedIn());

        Outcome<String> right = new Outcome<>();
        OzLivenessSDK.setApiConnection(OzConnection.fromCredentials(server.baseUrl, "user@bank", "secret"), right);
        await(right::done);
        // A successful credentials login must hand the listener a non-empty string.
        assertFalse(right.results.get(0).isEmpty());
        assertTrue(OzLivenessSDK.isLoggedIn());
        // The A/B value is compared as the string "1200", although the server was given the number
        // 1200.
        await(() -> "1200".equals(OzLivenessSDK.getABConfigForKey("short_action_duration")));

        OzLivenessSDK.logout();
        await(() -> !OzLivenessSDK.isLoggedIn());
        Outcome<String> token = new Outcome<>();
        // After logging out, the same account logs in again with a service token that the server
        // issues, instead of a password.
        OzLivenessSDK.setApiConnection(OzConnection.fromServiceToken(server.baseUrl, server.serviceToken("user@bank")), token);
        await(token::done);
        assertTrue(OzLivenessSDK.isLoggedIn());
    }

    @Test
    public void queuedJournalRowsGoToTheEventsConnectionAndLeaveTheQueue() throws Exception {
        // The first wait proves the row is queued in the journal database before any events
        // connection exists; the second wait, after connecting, expects the queue to drain.
        Logger.INSTANCE.logMessage("Journal", "sent to the server");
        await(() -> !JournalDatabase.INSTANCE.readBatch().getEntries().isEmpty());
        OzLivenessSDK.setEventsConnection(OzConnection.fromServiceToken(server.baseUrl, server.serviceToken("user@bank")), null);
        await(() -> JournalDatabase.INSTANCE.readBatch().getEntries().isEmpty());
        // The check looks for any event received by the server whose text contains the
        // session-initialisation name.
        assertTrue(server.events.stream().anyMatch(e -> e.toString().contains("liveness_session_initialization")));
    }

    /**
     * Draws a 120x160 PNG with a dark grey background (20,20,20) and an oval spanning x 35–85 and
     * y 40–110 in the given grey; with brightness 20 the oval matches the background, giving a
     * flat image.
     */
    static File image(File dir, String name, int brightness) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(20, 20, 20));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(brightness, brightness, brightness));
        canvas.drawOval(35, 40, 85, 110, paint);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A video (its best shot beside it), a photo and a shot set, in a fresh folder. */
    private List<OzAbstractMedia> media() throws Exception {
        // Each call uses a new temporary folder, so files from different tests never collide; the
        // video file holds only eight header bytes.
        File dir = Files.createTempDirectory("media").toFile();
        File video = new File(dir, "smile.mp4");
        Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        File shot = image(dir, "shot.png", 230);
        File zip = new File(dir, "shots.zip");
        // The shot-set zip holds a single entry, 0.png, with the same bytes as the video's best
        // shot.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("0.png"));
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // Order matters: run hands media.subList(0, 2), the video and the photo, to the biometry
        // analysis, so only the quality analysis sees the shot set.
        return List.of(
            new OzAbstractMedia.OzVideo(OzMediaTag.VideoSelfieSmile, video.getPath(), shot.getPath(), null),
            new OzAbstractMedia.OzDocumentPhoto(OzMediaTag.PhotoSelfie, image(dir, "photo.png", 220).getPath(), Map.of()),
            new OzAbstractMedia.OzShotSet(OzMediaTag.PhotoSelfie, zip.getPath()));
    }

    /**
     * Builds one request with QUALITY on all the media and BIOMETRY on the first two, both in the
     * given mode. It waits for a result or an error, asserts that no error arrived, and returns
     * the first result; the third callback appends each status to the caller's list.
     */
    private RequestResult run(Analysis.Mode mode, List<OzAbstractMedia> media, List<AnalysisRequest.AnalysisStatus> statuses)
            throws Exception {
        List<RequestResult> results = new ArrayList<>();
        List<Exception> errors = new ArrayList<>();
        new AnalysisRequest.Builder()
            .addAnalysis(new Analysis(Analysis.Type.QUALITY, mode, media))
            .addAnalysis(new Analysis(Analysis.Type.BIOMETRY, mode, media.subList(0, 2)))
            .build()
            .run(r -> { results.add(r); return null; }, e -> { errors.add(e); return null; },
                s -> { statuses.add(s); return null; });
        await(() -> !results.isEmpty() || !errors.isEmpty());
        assertEquals(List.of(), errors);
        return results.get(0);
    }

    @Test
    public void aRequestUploadsItsMediaIntoAFolderAndPollsTheAnalyses() throws Exception {
        // Server-based analysis needs a connection, so the test logs in and waits for that before
        // running the request.
        OzLivenessSDK.setApiConnection(OzConnection.fromCredentials(server.baseUrl, "user@bank", "secret"), null);
        await(OzLivenessSDK::isLoggedIn);
        List<AnalysisRequest.AnalysisStatus> statuses = new ArrayList<>();
        RequestResult result = run(Analysis.Mode.SERVER_BASED, media(), statuses);

        assertNotNull(result.getFolderId());
        assertEquals(Resolution.SUCCESS, result.getResolution());
        assertEquals(2, result.getAnalysisResults().size());
        for (AnalysisResult r : result.getAnalysisResults()) {
            assertEquals(Analysis.Mode.SERVER_BASED, r.getMode());
            // An exact match is expected (delta 0): a confidence score of 1 for biometry and 0 for
            // quality.
            assertEquals(r.getType() == Analysis.Type.BIOMETRY ? 1f : 0f, r.getConfidenceScore(), 0f);
        }
        assertTrue(statuses.stream().anyMatch(s -> s instanceof AnalysisRequest.AnalysisStatus.UploadingMedia));
        assertTrue(statuses.contains(AnalysisRequest.AnalysisStatus.RunningAnalysis.INSTANCE));
    }

    @Test
    public void aRequestRunsOnTheDeviceWithoutAConnection() throws Exception {
        // No connection is set here, and the result is expected to carry no folder id.
        File dir = Files.createTempDirectory("media").toFile();
        // a face, then a flat card (its oval as dark as the background)
        List<OzAbstractMedia> media = List.of(
            new OzAbstractMedia.OzDocumentPhoto(OzMediaTag.PhotoSelfie, image(dir, "face.png", 220).getPath(), Map.of()),
            new OzAbstractMedia.OzDocumentPhoto(OzMediaTag.PhotoSelfie, image(dir, "card.png", 20).getPath(), Map.of()));
        List<AnalysisRequest.AnalysisStatus> statuses = new ArrayList<>();
        RequestResult result = run(Analysis.Mode.ON_DEVICE, media, statuses);

        assertEquals(null, result.getFolderId());
        assertEquals(2, result.getAnalysisResults().size());
        for (AnalysisResult r : result.getAnalysisResults()) {
            assertEquals(Analysis.Mode.ON_DEVICE, r.getMode());
            if (r.getType() == Analysis.Type.QUALITY) {
                // Quality resolutions are compared in media order: the bright-oval face gives
                // SUCCESS and the flat card gives DECLINED.
                assertEquals("the face passes, the card doesn't", List.of(Resolution.SUCCESS, Resolution.DECLINED),
                    r.getResultMedia().stream().map(ResultMedia::getResolution).collect(Collectors.toList()));
            } else {
                assertNotEquals("a face doesn't match a card", Resolution.SUCCESS, r.getResolution());
            }
        }
        assertTrue(statuses.contains(AnalysisRequest.AnalysisStatus.RunningAnalysis.INSTANCE));
    }

    @Test
    public void emptyMediaAndAMissingConnectionFail() throws Exception {
        // An analysis with an empty media list is rejected when addAnalysis is called, before
        // build.
        try {
            new AnalysisRequest.Builder().addAnalysis(new Analysis(Analysis.Type.QUALITY, Analysis.Mode.SERVER_BASED, List.of()));
            throw new AssertionError("an analysis without media was taken");
        } catch (NoMediaInAnalysisException expected) {
        }
        try {
            // Building with no analyses at all throws NoAnalysisException.
            new AnalysisRequest.Builder().build();
            throw new AssertionError("an empty request was built");
        } catch (NoAnalysisException expected) {
        }
        List<Exception> errors = new ArrayList<>();
        // Neither setup nor this test sets an API connection, so a server-based run is expected to
        // fail with a TokenException, either directly or as the cause; the status callback is
        // null.
        new AnalysisRequest.Builder()
            .addAnalysis(new Analysis(Analysis.Type.QUALITY, Analysis.Mode.SERVER_BASED, media()))
            .build().run(r -> null, e -> { errors.add(e); return null; }, null);
        await(() -> !errors.isEmpty());
        assertTrue(String.valueOf(errors.get(0)), errors.get(0) instanceof TokenException
            || errors.get(0).getCause() instanceof TokenException);
    }
    /**
     * The test marks an online licence as checked (no licence passes here) and points it at the licence server
     * stand-in: the activation is refused, with the refusal's result code.
     */
    @Test
    public void theOnlineLicenceCheckIsRefusedWithItsResultCode() throws Exception {
        // The licence server also takes a free port; the finally block clears the licence and
        // stops that server even when an assertion fails.
        LicenseServer licenses = LicenseServer.start(0);
        try {
            // The licence manager is a private field, so reflection reads it from the SDK
            // instance.
            Object manager = field(OzLivenessSDK.INSTANCE, "licenseManager");
            CaptureScreenTest.setLicence(new com.google.gson.Gson().fromJson("{\"configs\":{\"online_license\":"
                + "{\"web_api_url\":\"" + licenses.baseUrl + "\",\"license_key\":\"K\",\"product_id\":\"P\"}}}",
                LicensePayload.class));
            // The manager's online API is replaced with one built for the licence server's
            // address, so the activation call goes there.
            setField(manager, "onlineApi", api.ApiFactory.INSTANCE.createConfigApi(licenses.baseUrl));
            // The first declared method whose name starts with checkOnlineLicense is taken; get()
            // throws if none exists, and it is invoked with no arguments.
            java.lang.reflect.Method check = java.util.Arrays.stream(manager.getClass().getDeclaredMethods())
                .filter(m -> m.getName().startsWith("checkOnlineLicense")).findFirst().get();
            kotlinx.coroutines.Deferred<?> deferred = (kotlinx.coroutines.Deferred<?>) check.invoke(manager);
            await(deferred::isCompleted);
            Object result = deferred.getCompleted();
            // "unbox-impl" returns the value inside the completed result, whose "exception" field
            // holds the refusal.
            Object failure = result.getClass().getMethod("unbox-impl").invoke(result);
            OzException refusal = (OzException) field(failure, "exception");
            // The refusal must carry API error code 19, after exactly one request, POST
            // /v3/activations.
            assertEquals(Integer.valueOf(19), refusal.getApiErrorCode());
            assertEquals(List.of("POST /v3/activations"), licenses.requests);
        } finally {
            CaptureScreenTest.setLicence(null);
            licenses.stop();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's own class, not its superclasses, and throws
        // NoSuchFieldException when the name is absent; setAccessible allows reading a private
        // field.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void setField(Object owner, String name, Object value) throws Exception {
        // Looks up the field the same way as field(); the new value must be assignable to the
        // field's type, or set throws.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
