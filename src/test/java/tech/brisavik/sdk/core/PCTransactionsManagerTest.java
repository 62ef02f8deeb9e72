package tech.brisavik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tech.brisavik.sdk.core.PCUsersManagerTest.AUTH_KEY;
import static tech.brisavik.sdk.core.PCUsersManagerTest.HMAC_KEY;
import static tech.brisavik.sdk.core.PCUsersManagerTest.concat;
import static tech.brisavik.sdk.core.PCUsersManagerTest.hex;
import static tech.brisavik.sdk.core.PCUsersManagerTest.hmac;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.brisavik.sdk.SigningServerJobs;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCSignCallback;

@RunWith(RobolectricTestRunner.class)
public class PCTransactionsManagerTest extends SigningServerJobs {
    private static final String TEXT = "Pay 100 RUB to Shop";
    private static final byte[] BINARY = "%PDF-1.4 invoice".getBytes(StandardCharsets.UTF_8);

    private static byte[] tlv(int tag, int length, byte[] value) {
        return concat(ByteBuffer.allocate(5).put((byte) tag).putInt(length).array(), value);
    }

    /**
     * The signed data: text TLV (its length counts the binary data and the reason too), the binary data, the reason,
     * user id TLV, time window TLV.
     */
    private static byte[] signedData(byte[] binary, String reason, long window) {
        byte[] text = TEXT.getBytes(StandardCharsets.UTF_8);
        byte[] why = reason.getBytes(StandardCharsets.UTF_8);
        byte[] time = new BigInteger(ByteBuffer.allocate(8).putLong(window).array()).toByteArray();
        return concat(concat(concat(concat(tlv(0x11, text.length + binary.length + why.length, text), binary), why),
            tlv(0x12, 2, "u1".getBytes())), tlv(0x14, time.length, time));
    }

    /** The time window (30 s) of the last minute whose data the code is the HMAC of, or -1. */
    private static long window(String code, byte[] binary, String reason) throws Exception {
        long now = System.currentTimeMillis() / 1000 / 30;
        for (long window = now; window > now - 3; window--) {
            if (code.equals(hex(hmac(HMAC_KEY, signedData(binary, reason, window))))) return window;
        }
        return -1;
    }

    @Test
    public void confirmAndDeclineWithStoredKey() throws Exception {
        PCUser imported = PCUsersManager.importUser(server.issueKey("bank", "u1", null, concat(HMAC_KEY, AUTH_KEY)));
        String t1 = server.addTransaction("bank", "u1", TEXT, null);
        String t2 = server.addTransaction("bank", "u1", TEXT, BINARY);
        AtomicReference<Object> registered = new AtomicReference<>();
        PCUsersManager.register(imported, null, new PCNetCallback() {
            public void success() { registered.set("ok"); }
            public void error(PCNetError netError) { registered.set(netError); }
        });
        assertEquals("ok", await(registered));
        assertEquals(0, PCUsersManager.store(imported, "main", "secret1"));

        PCUser user = PCUsersManager.getById("u1");
        user.reset();
        assertEquals(0, PCUsersManager.submitPassword(user, "secret1"));
        AtomicReference<Object> confirmed = new AtomicReference<>();
        PCTransactionsManager.sign(user, transaction(user, t1), new PCSignCallback() {
            public void success() { confirmed.set("ok"); }
            public void error(PCError error, PCNetError netError, PCConfirmation confirmation) { confirmed.set(error + " " + netError); }
        });
        assertEquals("ok", await(confirmed));
        AtomicReference<Object> downloaded = new AtomicReference<>();
        PCTransactionsManager.getTransactionBinaryData(user, transaction(user, t2), new PCGetTransactionBinaryDataCallback() {
            public void success(PCTransaction transaction) { downloaded.set(transaction); }
            public void error(PCError error, PCNetError netError) { downloaded.set(error + " " + netError); }
        });
        AtomicReference<Object> declined = new AtomicReference<>();
        PCTransactionsManager.decline(user, (PCTransaction) await(downloaded), new PCDeclineCallback() {
            public void success() { declined.set("ok"); }
            public void error(PCError error, PCNetError netError, PCDeclination declination) { declined.set(error + " " + netError); }
        });
        assertEquals("ok", await(declined));

        assertEquals("confirmed", server.state(t1));
        assertEquals("declined", server.state(t2));
        String users = "/jsonrequest_v3/bank/users/u1";
        String confirmBody = server.bodies.get(users + "/transactions/" + t1 + "/confirm");
        JSONObject confirm = new JSONObject(confirmBody);
        long window = window(confirm.getString("confirm_code"), new byte[0], "");
        assertTrue(window > 0);
        Signature ecdsa = Signature.getInstance("SHA256withECDSA");
        ecdsa.initVerify(KeyFactory.getInstance("EC").generatePublic(
            new X509EncodedKeySpec(HexFormat.of().parseHex(new JSONObject(server.bodies.get(users)).getString("public_key")))));
        ecdsa.update(signedData(new byte[0], "", window));
        assertTrue(ecdsa.verify(HexFormat.of().parseHex(confirm.getString("signature"))));
        assertEquals(hex(hmac(AUTH_KEY, MessageDigest.getInstance("SHA-256").digest(confirmBody.getBytes(StandardCharsets.UTF_8)))),
            server.authorizations.get(users + "/transactions/" + t1 + "/confirm"));
        JSONObject decline = new JSONObject(server.bodies.get(users + "/transactions/" + t2 + "/decline"));
        assertEquals("not authorized", decline.getString("decline_reason"));
        assertTrue(window(decline.getString("decline_code"), BINARY, "not authorized") > 0);
    }

    @Test
    public void importedQrAndJsonTransactionsSignedAndDeclinedOffline() throws Exception {
        PCUser user = PCUsersManager.importUser(server.issueKey("bank", "u1", null, concat(HMAC_KEY, AUTH_KEY)));
        PCTransaction qr = PCTransactionsManager.importTransaction("203\nbank\nu1\nq-1\n1\n8\n" + TEXT);
        PCTransaction json = PCTransactionsManager.importTransaction("{\"transaction_id\":\"j-1\",\"user_id\":\"u1\",\"text\":\""
            + TEXT + "\",\"confirm_code_length\":\"7\",\"confirm_type\":\"PUSH\",\"pc_transaction_version\":\"2\"}");
        assertEquals(PCTransaction.PCTypeConfirmation.Offline, qr.getTypeConfirmation());
        assertEquals(PCTransaction.PCTypeConfirmation.Online, json.getTypeConfirmation());
        assertEquals("2", json.getTransactionVersion());
        PCTransaction answer = PCTransactionsManager.importTransaction("{\"answer\":{\"transaction_data\":{\"transaction_data\":{"
            + "\"transaction_text\":\"" + TEXT + "\",\"binary_data\":\"" + java.util.Base64.getEncoder().encodeToString(BINARY) + "\"}}}}");
        assertEquals(PCTransaction.TransactionDataType.Combined, answer.getDataType());

        PCConfirmation confirmation = PCTransactionsManager.signOffline(user, qr);
        assertTrue(window(confirmation.getConfirmCode(), new byte[0], "") > 0);
        assertEquals(8, confirmation.getShortConfirmCode().length());
        PCConfirmation jsonConfirmation = PCTransactionsManager.signOffline(user, json);
        assertEquals(7, jsonConfirmation.getShortConfirmCode().length());
        PCDeclination declination = PCTransactionsManager.declineOffline(user, json);
        assertTrue(window(declination.getDeclineCode(), new byte[0], "not authorized") > 0);
    }
}
