package tech.brisavik.sdk.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static tech.brisavik.sdk.core.PCUsersManagerTest.hex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.brisavik.sdk.SigningServerJobs;
import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/** The autosigner and the key's server calls besides signing, against the signing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeyServicesTest extends SigningServerJobs {
    private static final String USER = "/jsonrequest_v3/bank/users/u1";

    private static PCNetCallback netCallback(AtomicReference<Object> result) {
        return new PCNetCallback() {
            public void success() { result.set("ok"); }
            public void error(PCNetError netError) { result.set(netError); }
        };
    }

    private static PCAutoSignerCallback autoSignerCallback(AtomicReference<Object> result) {
        return new PCAutoSignerCallback() {
            public void success() { result.set("ok"); }
            public void error(PCError error, PCNetError netError) { result.set(error + " " + netError); }
        };
    }

    private static String[] list(boolean autoSign, PCUser user) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        PCListTransactionsCallback callback = new PCListTransactionsCallback() {
            public void success(String[] transactions) { result.set(transactions); }
            public void error(PCNetError netError) { result.set(netError); }
        };
        if (autoSign) PCTransactionsManager.getAutoSignTransactionList(user, callback);
        else PCTransactionsManager.getTransactionList(user, callback);
        return (String[]) await(result);
    }

    /** A key of the stand-in with these flags, registered and stored. */
    private PCUser registered(int flags) throws Exception {
        PCUser user = PCUsersManager.importUser(new JSONObject(server.issueKey("bank", "u1", null, null)).put("key_flags", flags).toString());
        AtomicReference<Object> registered = new AtomicReference<>();
        PCUsersManager.register(user, null, netCallback(registered));
        assertEquals("ok", await(registered));
        assertEquals(0, PCUsersManager.store(user, "main", "secret1"));
        return user;
    }

    @Test
    public void assignedUserAutoSignsItsAutoSignTransaction() throws Exception {
        PCUser user = registered(1 << 5 | 1 << 6); // autosign and scoring
        String manual = server.addTransaction("bank", "u1", "Pay 100 RUB to Shop", null);
        String auto = server.addAutoSignTransaction("bank", "u1", "Pay 5 RUB for a ride");
        assertArrayEquals(new String[]{manual, auto}, list(false, user));
        assertArrayEquals(new String[]{auto}, list(true, user));

        PCAutoSigner.getInstance().init();
        AtomicReference<Object> assigned = new AtomicReference<>();
        PCAutoSigner.getInstance().assignUser(user, autoSignerCallback(assigned));
        assertEquals("ok", await(assigned));
        new PCSDK().init(RuntimeEnvironment.getApplication()); // the app's next start restores the assigned user
        PCAutoSigner.getInstance().init();
        AtomicReference<Object> signed = new AtomicReference<>();
        PCAutoSigner.getInstance().autoSign(transaction(PCUsersManager.getById("u1"), auto), autoSignerCallback(signed));
        assertEquals("ok", await(signed));

        assertEquals("confirmed", server.state(auto));
        assertEquals("pending", server.state(manual));
        assertEquals(DeviceInfo.getInstance().sessionId, new JSONObject(server.bodies.get(USER + "/transactions/" + auto + "/autoconfirm"))
            .getJSONObject("scoring_settings").getJSONObject("gib_sb").getString("session_id"));
    }

    @Test
    public void codewordTemplateRegisteredAndCertificateFetched() throws Exception {
        PCUser user = registered(0);
        AtomicReference<Object> registered = new AtomicReference<>();
        PCUsersManager.registerExtAuthTemplate(user,
            PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, "blue whale"), netCallback(registered));
        assertEquals("ok", await(registered));
        JSONObject template = new JSONObject(server.bodies.get(USER + "/remote/templates"));
        assertEquals("codeword", template.getString("template_type"));
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest("blue whale".getBytes(StandardCharsets.UTF_8))),
            template.getString("template_value"));

        byte[] certificate = server.issueCertificate("bank", "u1");
        AtomicReference<Object> fetched = new AtomicReference<>();
        PCUsersManager.getCertificateInfo(user, new PCGetCertificateInfoCallback() {
            public void success(PCCertificateInfo certificateInfo) { fetched.set(certificateInfo); }
            public void error(PCNetError netError) { fetched.set(netError); }
        });
        PCCertificateInfo info = (PCCertificateInfo) await(fetched);
        assertEquals(PCCertificateInfo.Status.CERT_ISSUED, info.getStatus());
        assertArrayEquals(certificate, info.getRawCertificate());
        assertEquals("CN=u1", info.getCertificate().getSubjectX500Principal().getName());
    }
}
