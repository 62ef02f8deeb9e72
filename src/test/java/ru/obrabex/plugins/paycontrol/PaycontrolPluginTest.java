/*
 * Drives the plugin through the test host the way a page script would: each host.call sends a
 * plugin name, a method and JSON options, and gets back a JSON result holding success and then
 * data or error. Local signing and KYC connector servers, started on free ports, answer the SDK,
 * and the tests check what they recorded: uploads, request bodies, events and transaction states.
 * Screens that need a user, such as the camera, are driven by the takePhotoTurned hook, which is
 * placed in host.screens before the call that opens them. The tests cover four flows: startup and
 * device queries, a KYC session up to key issue, refused captures with a failed session, and key
 * registration, signing, declining and deletion.
 */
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
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import ru.obrabex.security.Host;
import stubs.servers.KycConnectorServer;
import stubs.servers.SigningServer;
import tech.brisavik.kyc.KYC;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.v5.utils.PCError;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PaycontrolPluginTest {
    /** Takes a photo on the camera screen, marks it as taken turned by 90 degrees, and approves it. */
    static void takePhotoTurned(Activity screen) {
        // The capture click posts its work to the main looper, so the looper is idled to get the
        // photo file written before the directory is read.
        screen.findViewById(R.id.camera_capture_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // Only the first file in the app's image directory is taken, so the capture must leave
            // one there; an empty directory throws ArrayIndexOutOfBoundsException.
            File photo = screen.getDir("image", 0).listFiles()[0];
            ExifInterface exif = new ExifInterface(photo);
            // Marking the saved photo as ROTATE_90 in EXIF is what makes the plugin return it
            // turned, as startAndDeviceJobs checks.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Approving the preview hands the photo, with its rewritten EXIF, back to the getPhoto
        // call that opened the screen.
        screen.findViewById(R.id.approvePhotoPreview).performClick();
    }

    @Test
    public void startAndDeviceJobs() throws Exception {
        // Logs are cleared first, so the licence check below only sees what this start logged.
        ShadowLog.clear();
        Host host = Host.start();
        assertNotNull(KYC.getInstance().getPCSDK().getContext());
        // Host.start must log at least one ERROR whose text contains licen, which matches both
        // licence and license.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == android.util.Log.ERROR && l.msg.toLowerCase().contains("licen")));

        assertTrue(host.call("Paycontrol", "showTransparentView", null).getBoolean("success"));

        // The useMainCamera option must reach the liveness SDK's shared config, which the next
        // line reads back.
        assertTrue(host.call("Paycontrol", "useMainCameraOzLiveness", new JSONObject().put("useMainCamera", true)).getBoolean("success"));
        assertTrue(OzLivenessSDK.INSTANCE.getConfig().getUseMainCamera());

        JSONObject fingerprint = host.call("Paycontrol", "getDeviceFingerprint", null);
        // The fingerprint reported to the page must equal the one the users manager computes, and
        // it must not be empty.
        assertEquals(PCUsersManager.getFingerPrint(), fingerprint.getJSONObject("data").getString("fingerprint"));
        assertFalse(PCUsersManager.getFingerPrint().isEmpty());

        // Without the camera permission, getPhoto fails at once with this message; the permission
        // is granted only afterwards, so both branches run in this one test.
        assertEquals("Camera permission denied", host.call("Paycontrol", "getPhoto", null).getJSONObject("error").getString("message"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.screens = PaycontrolPluginTest::takePhotoTurned;
        JSONObject photo = host.call("Paycontrol", "getPhoto", null);
        String dataUrl = photo.getJSONObject("data").getString("dataUrl");
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        // The data URL prefix is cut off by its length, and the rest is decoded with Android's
        // Base64.
        byte[] jpeg = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap upright = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The width is 480 and the height 640, which shows the plugin applied the EXIF rotation
        // before it encoded the JPEG.
        assertEquals(480, upright.getWidth());   // the camera's 640 x 480 picture, turned
        assertEquals(640, upright.getHeight());
    }

    /**
     * Fails with the whole result as the message unless success is true, and returns an empty
     * object when there is no data, so callers can chain getters either way.
     */
    private static JSONObject data(JSONObject result) throws Exception {
        assertTrue(result.toString(), result.getBoolean("success"));
        return result.optJSONObject("data") == null ? new JSONObject() : result.getJSONObject("data");
    }

    @Test
    public void kycSessionToIssuedKey() throws Exception {
        // Port 0 gives each server a free port, and the connector is handed the signing server, so
        // key registration at the end of the session reaches it.
        SigningServer signing = SigningServer.start(0);
        KycConnectorServer kyc = KycConnectorServer.start(0, signing);
        try {
            Host host = Host.start();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            host.screens = PaycontrolPluginTest::takePhotoTurned;
            // The same start options are sent twice: the second initPCeKYC must resume the first
            // session, with the same id and status CREATED, instead of creating another.
            JSONObject start = new JSONObject().put("dataUrl", kyc.baseUrl).put("dataSystemId", "bank").put("dataUser", "u1");
            JSONObject session = data(host.call("Paycontrol", "initPCeKYC", start));
            String sessionId = session.getString("sessionId");
            JSONObject resumed = data(host.call("Paycontrol", "initPCeKYC", start));
            assertEquals(sessionId, resumed.getString("sessionId"));
            assertEquals("CREATED", resumed.getString("sessionStatus"));
            // These are the connector's default required sources, in the order it lists them.
            assertEquals("[\"PHOTO_SELFIE\",\"PHOTO_PASSPORT_PAGES_2_3\"]",
                data(host.call("Paycontrol", "getRequiredSources", null)).getJSONArray("mediaSource").toString());

            // Capturing the passport pages before the selfie, the reverse of the listed order,
            // still satisfies both sources.
            for (String type : new String[] {"PHOTO_PASSPORT_PAGES_2_3", "PHOTO_SELFIE"}) {
                data(host.call("Paycontrol", "createMediaSource", new JSONObject().put("mediaType", type)));
            }
            // send registers the listener without waiting and returns its callback id; progress
            // events for that id are later looked up in host.messages.
            String listener = host.send("Paycontrol", "addListener", new JSONObject().put("eventName", "uploadMediaProgressChange"));
            // uploadMedia returns only when the upload is done, with inProgress false; at least
            // one progress event with inProgress true must have reached the listener before that.
            assertFalse(data(host.call("Paycontrol", "uploadMedia", null)).getBoolean("inProgress"));
            assertTrue(host.messages.stream().anyMatch(m -> m.optString("callbackId").equals(listener)
                && m.optJSONObject("data") != null && m.optJSONObject("data").optBoolean("inProgress")));
            // Both captured media must be stored at the connector under this session id.
            assertEquals(2, kyc.uploads(sessionId).size());
            assertEquals("OCR_SUCCESS", data(host.call("Paycontrol", "getSessionStatus", null)).getString("sessionStatus"));

            JSONObject ocr = data(host.call("Paycontrol", "getOCRResults", null));
            assertEquals("Ivanov", ocr.getJSONObject("field_texts").getString("surname"));
            // The OCR results are approved before verifiers are listed and a verification is
            // started.
            data(host.call("Paycontrol", "approveOCRResults", new JSONObject().put("isApprove", true)));
            assertEquals("[\"ESIA\",\"SBER_ID\",\"FNS\"]",
                data(host.call("Paycontrol", "getVerifiers", null)).getJSONArray("verifiers").toString());
            JSONObject sber = data(host.call("Paycontrol", "startVerification", new JSONObject().put("verification", "SBER_ID")));
            // The redirect URL for SBER_ID is the connector's base URL, a fixed path and the
            // session id as a query parameter.
            assertEquals(kyc.baseUrl + "verifiers/sberid/signin?session_id=" + sessionId, sber.getJSONObject("data").getString("redirectUrl"));

            // The PC user id is the dataUser given at start.
            assertEquals("u1", data(host.call("Paycontrol", "getPCUser", null)).getJSONObject("pcUser").getString("pcUserId"));
            // Registering with a key name and a store password issues a key for u1; the signing
            // server must then hold a body with public_key posted to the user's path.
            data(host.call("Paycontrol", "pcUserRegistration", new JSONObject().put("keyName", "main").put("storePassword", "Secret12")));
            assertEquals("u1", data(host.call("Paycontrol", "listPCSUsers", null)).getJSONArray("userList").getJSONObject(0).getString("pcUserId"));
            assertTrue(data(host.call("Paycontrol", "checkInstalledKeys", new JSONObject().put("pcUserId", "u1"))).has("PCUser"));
            assertTrue(signing.bodies.entrySet().stream().anyMatch(e -> e.getKey().endsWith("/bank/users/u1") && e.getValue().contains("public_key")));

            data(host.call("Paycontrol", "closeSession", null));
            // Closing the session leaves the KYC manager with no sessions at all.
            assertEquals(0, tech.brisavik.kyc.KYCManager.listSessions().size());
        } finally {
            // The servers are stopped in finally, so a failed assertion does not leave their ports
            // open for the next test.
            kyc.stop();
            signing.stop();
        }
    }

    @Test
    public void captureRulesAndFailedSession() throws Exception {
        SigningServer signing = SigningServer.start(0);
        KycConnectorServer kyc = KycConnectorServer.start(0, signing);
        try {
            // The connector's lists are replaced before the host starts: one photo and two video
            // sources are required, and no OCR fields are defined, which makes the second
            // session's OCR fail.
            kyc.requiredSources.clear();
            kyc.requiredSources.addAll(List.of("PHOTO_PASSPORT_PAGES_2_3", "VIDEO_LIVENESS_SMILE", "VIDEO_LIVENESS_SCAN"));
            kyc.ocrFields.clear();
            Host host = Host.start();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            host.screens = PaycontrolPluginTest::takePhotoTurned;
            JSONObject start = new JSONObject().put("dataUrl", kyc.baseUrl).put("dataSystemId", "bank").put("dataUser", "u2");
            String sessionId = data(host.call("Paycontrol", "initPCeKYC", start)).getString("sessionId");
            // Every type here must be refused: the two video types with a message about the
            // License, and an unknown type and a selfie that is not required without it.
            for (String type : new String[] {"VIDEO_LIVENESS_SMILE", "VIDEO_LIVENESS_SCAN", "NOT_A_TYPE", "PHOTO_SELFIE"}) {
                JSONObject refused = host.call("Paycontrol", "createMediaSource", new JSONObject().put("mediaType", type));
                assertFalse(refused.getBoolean("success"));
                String message = refused.getJSONObject("error").getString("message");
                assertTrue(message, type.startsWith("VIDEO") ? message.contains("License") : !message.contains("License"));
            }
            data(host.call("Paycontrol", "createMediaSource", new JSONObject().put("mediaType", "PHOTO_PASSPORT_PAGES_2_3")));
            data(host.call("Paycontrol", "uploadMedia", null));   // the videos never captured are not sent
            // Only the passport photo is stored at the connector for this session.
            assertEquals(List.of("PHOTO_PASSPORT_PAGES_2_3"), List.copyOf(kyc.uploads(sessionId).keySet()));
            JSONObject early = host.call("Paycontrol", "approveOCRResults", new JSONObject().put("isApprove", true));
            // Approving OCR before it has succeeded is refused with a message that starts with
            // Service error 604.
            assertTrue(early.toString(), early.getJSONObject("error").getString("message").startsWith("Service error 604: "));

            // With the videos no longer required, the old session is closed and a new one started
            // from the same options, so the passport photo alone completes it.
            kyc.requiredSources.remove("VIDEO_LIVENESS_SMILE");
            kyc.requiredSources.remove("VIDEO_LIVENESS_SCAN");
            data(host.call("Paycontrol", "closeSession", null));
            data(host.call("Paycontrol", "initPCeKYC", start));
            data(host.call("Paycontrol", "createMediaSource", new JSONObject().put("mediaType", "PHOTO_PASSPORT_PAGES_2_3")));
            data(host.call("Paycontrol", "uploadMedia", null));
            JSONObject failed = data(host.call("Paycontrol", "getSessionStatus", null));
            assertEquals("OCR_FAILED", failed.getString("sessionStatus"));
            // The failed status carries reason code 812 and a description containing the expected
            // text.
            assertEquals(812, failed.getInt("reasonCode"));
            assertTrue(failed.getString("reasonDescription").contains("Не распознано поле"));
            JSONObject noOcr = host.call("Paycontrol", "getOCRResults", null);
            // Asking for OCR results of a failed session is refused with the same 604 prefix.
            assertTrue(noOcr.toString(), noOcr.getJSONObject("error").getString("message").startsWith("Service error 604: "));
        } finally {
            kyc.stop();
            signing.stop();
        }
    }

    /**
     * Builds the signTransactions options: transaction ids go in one array, and whole transaction
     * objects, each with an optional Base64 file, in the other; callers pass an empty array for
     * the one they don't use.
     */
    private static JSONObject sign(String user, String action, String password, JSONArray ids, JSONArray list) throws Exception {
        return new JSONObject().put("pcUserId", user).put("action", action).put("storagePassword", password)
            .put("transactionIdListForAction", ids).put("transactionListForAction", list);
    }

    /**
     * JSONObject.put removes a name when its value is null, so a null activation code leaves
     * keyPassword out of the model.
     */
    private static JSONObject registration(String key, String activationCode) throws Exception {
        return new JSONObject().put("userRegistrationModel", new JSONObject().put("userKeysJson", key)
            .put("keyPassword", activationCode).put("toStoreFriendlyKeyName", "main").put("storeKeyPassword", "Secret12"));
    }

    @Test
    public void registeredKeySignsAndIsDeleted() throws Exception {
        SigningServer signing = SigningServer.start(0);
        try {
            Host host = Host.start();
            // The key is issued under activation code Code1234, and key_flags is overwritten on
            // its JSON before the JSON is handed to the plugin.
            String key = new JSONObject(signing.issueKey("bank", "u3", "Code1234", null)).put("key_flags", 2).toString();
            // A wrong activation code is refused; the error message is itself JSON, and its
            // error.errorText must equal the SDK's text for an incorrect activation code.
            String refused = host.call("Paycontrol", "userRegistration", registration(key, "Wrong123")).getJSONObject("error").getString("message");
            assertEquals(new PCError(PCError.PC_ERROR_ACTIVATION_CODE_INCORRECT).getMessage(), new JSONObject(refused).getJSONObject("error").getString("errorText"));
            // A refused registration must post nothing to the user's path at the signing server.
            assertTrue(signing.bodies.keySet().stream().noneMatch(path -> path.endsWith("/bank/users/u3")));
            data(host.call("Paycontrol", "userRegistration", registration(key, "Code1234")));
            assertEquals("u3", data(host.call("Paycontrol", "listPCSUsers", null)).getJSONArray("userList").getJSONObject(0).getString("pcUserId"));
            assertTrue(data(host.call("Paycontrol", "checkInstalledKeys", new JSONObject().put("pcUserId", "u3"))).has("PCUser"));
            // Asking for the installed keys of an unregistered user fails.
            assertFalse(host.call("Paycontrol", "checkInstalledKeys", new JSONObject().put("pcUserId", "u9")).getBoolean("success"));

            byte[] pdf = "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8);
            String[] t = new String[6];
            // Six pending transactions are created, and only indexes 1 and 4 (where i % 3 == 1)
            // carry the PDF.
            for (int i = 0; i < t.length; i++) t[i] = signing.addTransaction("bank", "u3", "Pay " + i, i % 3 == 1 ? pdf : null);
            JSONArray none = new JSONArray();
            // Signing for an unknown user fails before any password check.
            assertFalse(host.call("Paycontrol", "signTransactions", sign("u9", "confirm", "Secret12", new JSONArray().put(t[0]), none)).getBoolean("success"));
            // the storage password that registration left in the SDK's cache lapses: the app was in the background
            KYC.getInstance().getPCSDK().setHandlesBackgroundTimeout(0);
            // ON_STOP then ON_START are fed to the process lifecycle registry, so the zero
            // background timeout set just above takes effect and the cached password is dropped.
            LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
            app.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            app.handleLifecycleEvent(Lifecycle.Event.ON_START);
            // With no cached password, Wrong123 is checked and refused with the SDK's
            // wrong-password text, and t[0] must still be pending at the server.
            JSONObject wrong = host.call("Paycontrol", "signTransactions", sign("u3", "confirm", "Wrong123", new JSONArray().put(t[0]), none));
            assertEquals(new PCError(PCError.PC_ERROR_PASS_INCORRECT).getMessage(), wrong.getJSONObject("error").getString("message"));
            assertEquals("pending", signing.state(t[0]));

            // The right password confirms t[0] by id alone, and the result reports isEnd true.
            assertTrue(data(host.call("Paycontrol", "signTransactions", sign("u3", "confirm", "Secret12", new JSONArray().put(t[0]), none))).getBoolean("isEnd"));
            // The PDF goes with t[4] as Base64 with no line breaks, while t[1] is sent with only
            // its id.
            String file = Base64.encodeToString(pdf, Base64.NO_WRAP);
            data(host.call("Paycontrol", "signTransactions", sign("u3", "confirm", "Secret12", none, new JSONArray()
                .put(new JSONObject().put("transactionId", t[1])).put(new JSONObject().put("transactionId", t[4]).put("file", file)))));
            // Declines work for one id and for two ids in one call.
            data(host.call("Paycontrol", "signTransactions", sign("u3", "decline", "Secret12", new JSONArray().put(t[2]), none)));
            data(host.call("Paycontrol", "signTransactions", sign("u3", "decline", "Secret12", new JSONArray().put(t[3]).put(t[5]), none)));
            // Expected states: t[0], t[1] and t[4] are confirmed, and t[2], t[3] and t[5] are
            // declined.
            for (int i = 0; i < t.length; i++) assertEquals(i < 2 || i == 4 ? "confirmed" : "declined", signing.state(t[i]));

            data(host.call("Paycontrol", "deleteUser", new JSONObject().put("deleteUserModel", new JSONObject().put("pcUserId", "u3"))));
            assertEquals(0, data(host.call("Paycontrol", "listPCSUsers", null)).getJSONArray("userList").length());
            // The signing server learns of the deletion asynchronously, so host.pump is called for
            // up to 10 seconds until a key_deleted event is recorded; the assertion after the loop
            // prints every event if none came.
            for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                    && signing.events.stream().noneMatch(e -> e.toString().contains("key_deleted")); ) host.pump();
            assertTrue(signing.events.toString(), signing.events.stream().anyMatch(e -> e.toString().contains("key_deleted")));

            // A key issued with no activation code registers with a null code, which leaves
            // keyPassword out, and becomes the only listed user.
            data(host.call("Paycontrol", "userRegistration", registration(signing.issueKey("bank", "u4", null, null), null)));
            assertEquals("u4", data(host.call("Paycontrol", "listPCSUsers", null)).getJSONArray("userList").getJSONObject(0).getString("pcUserId"));
        } finally {
            signing.stop();
        }
    }
}
