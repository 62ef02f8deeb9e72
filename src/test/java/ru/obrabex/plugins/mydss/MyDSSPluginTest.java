/*
 * Drives the signing plugin end to end through the app's web bridge, with a local signing server
 * and a Host made fresh for each test. Each test first calls initialize, which confirms the SDK's
 * security warnings, then registers an account by typing the activation code and a PIN on the
 * SDK's own screens. Calls that open a screen go through host.send, then host.opened to fetch the
 * screen, until, type or enter to drive it, and host.await to collect the answer. Calls with no
 * screen go through data, which asserts success. stop destroys the SDK so the next test
 * initializes it afresh.
 */
package ru.obrabex.plugins.mydss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import ru.obrabex.security.Host;
import ru.zaltevio.mydss.sdk.v2.MyDss;
import ru.zaltevio.mydss.sdk.v2.R;
import ru.zaltevio.mydss.sdk.v2.__ui_activities_DSSCommonActivity;
import ru.zaltevio.mydss.sdk.v2.__ui_activities_DSSOperationActivity;
import ru.zaltevio.mydss.sdk.v2.__ui_activities_DSSRegistrationActivity;
import ru.zaltevio.mydss.sdk.v2.__ui_activities_DSSSecurityWarningsActivity;
import stubs.pdf.PdfRendererShadows;
import stubs.servers.DssServer;

/** The MyDSS plugin's jobs through the bridge, against the signing-service stand-in, screens driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, PdfRendererShadows.ShadowPdfRenderer.class, PdfRendererShadows.ShadowPage.class})
public class MyDSSPluginTest {

    // The same PIN creates the keys in registered and opens them in unlock, so both must use this
    // one value.
    private static final String PIN = "739184";
    private DssServer server;
    private Host host;

    @Before
    public void start() throws Exception {
        // The account's value equals the activation code that registered types on the credentials
        // step.
        server = DssServer.start(0, Map.of("user@example.com", "12345678"));   // the start's account
        host = Host.start();
    }

    @After
    public void stop() {
        // Ends the SDK's state; registersAndManagesTheAccount also calls this mid-test to stand
        // for an app restart.
        MyDss.destroy();
        server.stop();
    }

    /** pluginInitialize with the development root: the SDK warns of it, and the user goes on. */
    private void initialize() throws Exception {
        // The call is sent and not awaited, because initialization waits on the warnings screen;
        // its id is awaited only after every warning is confirmed.
        String id = host.send("MyDSS", "pluginInitialize",
                new JSONObject().put("logLevel", 7).put("rootCertificateType", "Development"));
        __ui_activities_DSSSecurityWarningsActivity warnings = host.opened(__ui_activities_DSSSecurityWarningsActivity.class);
        while (!warnings.isFinishing()) {   // the development root, then no antivirus on this device
            ((DialogFragment) warnings.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag"))
                    .getDialog().findViewById(R.id.dsssdk_button_yes).performClick();
            // The pump lets the screen handle the click and show its next warning or finish;
            // without it the loop would keep clicking the same dialog.
            host.pump();
        }
        // await returns null after 60 s without an answer, so a timeout shows up here as a
        // NullPointerException rather than an assertion message.
        JSONObject r = host.await(id, 60_000);
        assertTrue(r.toString(), r.getBoolean("success"));
    }

    /** Types digits on the SDK's keypad of the screen. */
    private void type(Activity screen, String digits) throws Exception {
        // Index i holds the key for digit i, so keys[c - '0'] turns a character into its key: '7'
        // - '0' = 7 selects digit_7; a non-digit character would fall outside the array.
        int[] keys = {R.id.dsssdk_label_keyboard_digit_0, R.id.dsssdk_label_keyboard_digit_1, R.id.dsssdk_label_keyboard_digit_2,
            R.id.dsssdk_label_keyboard_digit_3, R.id.dsssdk_label_keyboard_digit_4, R.id.dsssdk_label_keyboard_digit_5,
            R.id.dsssdk_label_keyboard_digit_6, R.id.dsssdk_label_keyboard_digit_7, R.id.dsssdk_label_keyboard_digit_8,
            R.id.dsssdk_label_keyboard_digit_9};
        for (char c : digits.toCharArray()) {
            screen.getWindow().getDecorView().findViewById(keys[c - '0']).performClick();
            // Pumping after each press lets the keypad take it before the next one, and lets the
            // screen move on after the last digit.
            host.pump();
        }
    }

    /** Types a password in the screen's text field and taps continue, then lets the step's animation run. */
    private void enter(Activity screen, String password) throws Exception {
        View root = screen.getWindow().getDecorView();
        ((EditText) root.findViewById(R.id.dsssdk_password_enter_text)).setText(password);
        root.findViewById(R.id.dsssdk_button_continue).performClick();
        // idleFor moves the main looper's clock 2 s ahead so delayed work after continue runs; a
        // plain idle would run only the tasks already due.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        host.pump();
    }

    /** Runs the app until the screen shows that fragment. */
    private void until(FragmentActivity screen, String fragment) throws Exception {
        // Polls every 5 ms for up to 30 s of wall time, pumping each turn because the SDK's work
        // also runs on loopers other than the main one.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            host.pump();
            Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Matched by simple name with the prefix added, so "DSSCredentialsFragment" matches
            // __ui_fragments_DSSCredentialsFragment.
            if (shown != null && shown.getClass().getSimpleName().equals("__ui_fragments_" + fragment)) return;
        }
        throw new AssertionError("no " + fragment + " on " + screen);
    }

    /** createDSSUser: the activation code (as long as the policy's activationCodeLength, 8), then a new PIN twice, on the registration screen. */
    private JSONObject register() throws Exception {
        // create runs first, since the registration screen is only started after the call is
        // posted.
        return registered(create(), host.opened(__ui_activities_DSSRegistrationActivity.class));
    }

    /** Sends createDSSUser for the start's account; the call's id. */
    private String create() throws Exception {
        // externalId matches the server's only account, and url points the SDK at this test's
        // server.
        return host.send("MyDSS", "createDSSUser", new JSONObject().put("name", "Main")
                .put("url", server.baseUrl).put("deviceName", "Phone").put("isPasswordRequired", false)
                .put("externalId", "user@example.com").put("alias", "Work").put("deviceToken", "push-token").put("osType", 1));
    }

    /** The registration call's account, once the activation code and a new PIN twice are typed on its screen. */
    private JSONObject registered(String id, __ui_activities_DSSRegistrationActivity screen) throws Exception {
        // The activation code comes first; the PIN is then typed twice, once to set it and once to
        // confirm it.
        until(screen, "DSSCredentialsFragment");
        type(screen, "12345678");
        until(screen, "DSSCreatePasswordFragment");
        type(screen, PIN);
        type(screen, PIN);
        JSONObject r = host.await(id, 60_000);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    /** The account's {kid, userId}, as the jobs on an account take it. */
    private static JSONObject account(JSONObject user) throws Exception {
        // Maps the registration result's snake_case key_id and user_id to the kid and userId
        // option names the account calls take.
        return new JSONObject().put("kid", user.getString("key_id")).put("userId", user.getString("user_id"));
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        JSONObject r = host.call("MyDSS", method, options);
        assertTrue(method + ": " + r, r.getBoolean("success"));
        // optJSONObject gives null when the answer has no data object, so callers that read fields
        // expect a data payload.
        return r.optJSONObject("data");
    }

    /** submitPassword: the account's PIN on the SDK's credentials screen opens its keys. */
    private void unlock(JSONObject account) throws Exception {
        // The account object is the call's whole options, so only kid and userId are sent.
        String id = host.send("MyDSS", "submitPassword", account);
        __ui_activities_DSSCommonActivity screen = host.opened(__ui_activities_DSSCommonActivity.class);
        until(screen, "DSSCredentialsFragment");
        type(screen, PIN);
        JSONObject r = host.await(id, 60_000);
        assertTrue(r.toString(), r.getBoolean("success"));
    }

    @Test
    public void registersAndManagesTheAccount() throws Exception {
        initialize();
        JSONObject user = register();
        assertEquals("Active", user.getString("state"));
        assertEquals("user@example.com", user.getString("external_id"));
        JSONObject account = account(user);
        // null options become {} in send; the first listed user is the one just registered.
        assertEquals(user.getString("key_id"),
                data("listDSSUsers", null).getJSONArray("userList").getJSONObject(0).getString("key_id"));
        // The result is the string "true", not a boolean, so it is compared as text.
        assertEquals("true", data("isReadyToSign", account).getString("result"));
        MyDss.destroy();   // the app starts again: the account is stored, its keys closed
        initialize();
        // After the restart the stored account is still usable by kid and userId, but
        // isReadyToSign is false until submitPassword.
        assertEquals("false", data("isReadyToSign", account).getString("result"));
        unlock(account);
        assertEquals("true", data("isReadyToSign", account).getString("result"));
        assertEquals("Active", data("updateStatus", account).getString("state"));
        assertTrue(data("getDSSParams", account).getJSONObject("result").getBoolean("self_registration_enabled"));
        // The server's policy is changed in place after registration, and the next call asserts
        // that the SDK returns the new ekuTemplates.
        server.signServerPolicy.getAsJsonArray("caPolicies").get(0).getAsJsonObject()
                .add("ekuTemplates", com.google.gson.JsonParser.parseString("{\"Client\":[\"1.3.6.1.5.5.7.3.2\"]}"));
        // The server's camelCase keys (caPolicies, ekuTemplates) come back as snake_case
        // (ca_policies, eku_templates).
        JSONObject ca = data("getDSSSignServerParams", account).getJSONObject("result").getJSONArray("ca_policies").getJSONObject(0);
        assertEquals("Stand-in CA", ca.getString("name"));
        assertEquals("DSSOutOfBandEnroll", ca.getString("ca_type"));
        assertEquals("1.3.6.1.5.5.7.3.2", ca.getJSONObject("eku_templates").getJSONArray("Client").getString(0));

        server.changeProfile("user@example.com", "{\"keys\":{\"sn\":\"Фамилия\"},\"values\":{\"sn\":\"Иванов\"}}");
        // A profile change on the server turns the account NotVerified until the user accepts it
        // on the profile screen.
        assertEquals("NotVerified", data("updateStatus", account).getString("state"));
        String id = host.send("MyDSS", "acceptAccountChanges", account);
        __ui_activities_DSSCommonActivity changes = host.opened(__ui_activities_DSSCommonActivity.class);
        until(changes, "DSSProfileFragment");
        changes.getWindow().getDecorView().findViewById(R.id.dsssdk_button_confirm_changes).performClick();
        JSONObject accepted = host.await(id, 60_000);
        assertEquals(accepted.toString(), "Active", accepted.getJSONObject("data").getString("state"));

        data("deleteDSSUser", account);
        assertEquals(0, data("listDSSUsers", null).getJSONArray("userList").length());
        // host.call is used instead of data because a rejection is expected here, and data would
        // fail its success assertion.
        JSONObject gone = host.call("MyDSS", "updateStatus", account);
        assertEquals("User not found", gone.getJSONObject("error").getString("message"));
    }

    /** createDSSUser and submitPassword under the Strong policy: a password with Cyrillic letters, typed twice in the text field, opens the keys when typed again. */
    @Test
    public void registersAndUnlocksWithAStrongPassword() throws Exception {
        String password = "Пароль-Ab12";
        // The policy is changed before registration, so the registration and credentials screens
        // take a password in a text field instead of the keypad.
        server.policy.getAsJsonObject("keyProtectionFlags").addProperty("passwordPolicy", 3);
        initialize();
        String id = create();
        __ui_activities_DSSRegistrationActivity registration = host.opened(__ui_activities_DSSRegistrationActivity.class);
        until(registration, "DSSCredentialsFragment");
        type(registration, "12345678");
        until(registration, "DSSCreatePasswordFragment");
        // The password is entered twice, once to set it and once to confirm it.
        enter(registration, password);
        enter(registration, password);
        JSONObject r = host.await(id, 60_000);
        assertTrue(r.toString(), r.getBoolean("success"));

        MyDss.destroy();   // the app starts again, the keys closed
        initialize();
        // After the restart only the password, entered in the text field, opens the keys.
        String unlock = host.send("MyDSS", "submitPassword", account(r.getJSONObject("data")));
        __ui_activities_DSSCommonActivity screen = host.opened(__ui_activities_DSSCommonActivity.class);
        until(screen, "DSSCredentialsFragment");
        enter(screen, password);
        JSONObject opened = host.await(unlock, 60_000);
        assertTrue(opened.toString(), opened.getBoolean("success"));
    }

    /** createDSSUserWithInitQR: the registration screen scans the init QR (here an image picked from the gallery), then the code and a PIN. */
    @Test
    public void registersFromAScannedInitQr() throws Exception {
        initialize();
        // The camera permission is granted before the call so the scanner fragment can be shown.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // No url or externalId is sent; the account's server and identity come from the scanned
        // QR.
        String id = host.send("MyDSS", "createDSSUserWithInitQR", new JSONObject().put("name", "Main")
                .put("deviceName", "Phone").put("isPasswordRequired", false));
        __ui_activities_DSSRegistrationActivity screen = host.opened(__ui_activities_DSSRegistrationActivity.class);
        until(screen, "DSSScannerFragment");
        screen.getWindow().getDecorView().findViewById(R.id.dsssdk_button_pick_qr).performClick();
        // Picking starts a gallery activity for a result; the test answers that intent with a file
        // URI of the generated QR image.
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        java.io.File image = ru.zaltevio.mydss.sdk.v2.SdkRunning.qrImage(server.initQr("user@example.com", true));
        org.robolectric.Shadows.shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(image)));
        // registered continues on the same screen and call id, because the credentials step
        // follows the scan.
        assertEquals("Active", registered(id, screen).getString("state"));
        java.nio.file.Files.delete(image.toPath());
    }

    @Test
    public void listsChecksSignsAndInstallsCertificates() throws Exception {
        initialize();
        JSONObject account = account(register());
        String cid = server.addCertificate("user@example.com", "Signer");
        String rid = server.addCertificateRequest("user@example.com", "Device key");
        // One certificate and one request were added, so the list holds two entries.
        assertEquals(2, data("listCertificates", account).getJSONArray("certificateList").length());
        assertEquals("the service keeps its key", true,
                data("isCertificateAccessibleOnThisDevice", new JSONObject(account.toString()).put("cid", cid)).getBoolean("result"));
        assertEquals(false, data("isCertificateInstalled", new JSONObject(account.toString()).put("cid", cid)).getBoolean("result"));
        // Signing the request issues a certificate; the loop below finds it by the request's rid
        // and type "Crt", with the last match winning and null left when none match.
        data("signCertificateRequest", new JSONObject(account.toString()).put("rid", rid));

        org.json.JSONArray list = data("listCertificates", account).getJSONArray("certificateList");
        String issued = null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            if (c.getString("rid").equals(rid) && c.getString("type").equals("Crt")) issued = c.getString("cid");
        }
        // The account is copied through toString so adding cid leaves the shared account object
        // unchanged.
        JSONObject ofIssued = new JSONObject(account.toString()).put("cid", issued);
        assertEquals("its key is on this device", true, data("isCertificateAccessibleOnThisDevice", ofIssued).getBoolean("result"));
        assertEquals(false, data("isCertificateInstalled", ofIssued).getBoolean("result"));
        data("installCertificate", ofIssued);
        assertEquals(true, data("isCertificateInstalled", ofIssued).getBoolean("result"));
    }

    @Test
    public void listsConfirmsUploadsAndSigns() throws Exception {
        initialize();
        JSONObject account = account(register());
        String cid = server.addCertificate("user@example.com", "Signer");
        String op = server.addOperation("user@example.com", "SignDocument", cid, Map.of("Contract", "text".getBytes()));
        // Filtered by operationType; the first entry must be the operation just added.
        JSONObject listed = data("getOperationsList", new JSONObject(account.toString()).put("operationType", "SignDocument"))
                .getJSONArray("operationList").getJSONObject(0);
        assertEquals(op, listed.getString("transaction_id"));

        String id = host.send("MyDSS", "confirmOperation", new JSONObject(account.toString()).put("transactionId", op));
        __ui_activities_DSSOperationActivity screen = host.opened(__ui_activities_DSSOperationActivity.class);
        until(screen, "DSSOperationFragment");
        // Confirming on the operation screen completes the confirmOperation call.
        screen.getWindow().getDecorView().findViewById(R.id.dsssdk_button_confirm_operation).performClick();
        JSONObject r = host.await(id, 60_000);
        assertTrue(r.toString(), r.getBoolean("success"));

        java.io.File file = java.io.File.createTempFile("upload", ".txt");
        java.nio.file.Files.writeString(file.toPath(), "uploaded");
        // filePath is sent as a file URI string; the result is the document's id, which
        // server.document reads back.
        String doc = data("uploadDocument", new JSONObject(account.toString()).put("title", "Note")
                .put("filePath", android.net.Uri.fromFile(file).toString())).getString("result");
        assertEquals("uploaded", new String(server.document(doc)));
        java.nio.file.Files.delete(file.toPath());

        id = host.send("MyDSS", "signDocuments", new JSONObject(account.toString())
                .put("documentsID", new org.json.JSONArray().put(doc)).put("signTemplateId", "1").put("certId", cid));
        screen = host.opened(__ui_activities_DSSOperationActivity.class);
        until(screen, "DSSOperationFragment");
        screen.getWindow().getDecorView().findViewById(R.id.dsssdk_button_confirm_operation).performClick();
        r = host.await(id, 60_000);
        assertTrue(r.toString(), r.getBoolean("success"));
    }
}
