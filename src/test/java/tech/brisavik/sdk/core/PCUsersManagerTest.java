package tech.brisavik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.util.Base64;

import androidkeystore.AndroidKeyStoreProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PCUsersManagerTest {
    static final byte[] HMAC_KEY = bytes(1);
    static final byte[] AUTH_KEY = bytes(101);

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        new PCSDK().init(RuntimeEnvironment.getApplication());
    }

    static byte[] bytes(int first) {
        byte[] b = new byte[32];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (first + i);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /** A key as the server encrypts it under an activation code: AES-256-ECB(k) || HMAC-SHA256(k), k = PBKDF2(code, user id). */
    static byte[] encrypted(String code, String userId, byte[] key) throws Exception {
        byte[] kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(
            new PBEKeySpec(code.toCharArray(), userId.getBytes(StandardCharsets.UTF_8), 2000, 256)).getEncoded();
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"));
        return concat(aes.doFinal(key), hmac(kek, key));
    }

    static byte[] activationBlob(String code, String userId) throws Exception {
        return concat(encrypted(code, userId, HMAC_KEY), encrypted(code, userId, AUTH_KEY));
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test
    public void importActivateStoreFindAndDeleteKeys() throws Exception {
        String json = "{\"system_id\":\"bank\",\"user_id\":\"u-json\",\"user_name\":\"Ivan\",\"expiration_timestamp\":\"2099-12-31\","
            + "\"pc_external_url\":\"http://127.0.0.1:9/pc\",\"encrypted_key_content\":\""
            + Base64.encodeToString(activationBlob("123456", "u-json"), Base64.NO_WRAP) + "\"}";
        String xml = "<key><userId>u-xml</userId><systemId>bank</systemId><expDate>31.12.2099</expDate><encryptedKey>"
            + Base64.encodeToString(activationBlob("123456", "u-xml"), Base64.NO_WRAP) + "</encryptedKey></key>";
        String qr = "202\nbank\nu-qr\n-\n" + hex(activationBlob("123456", "u-qr")) + "\n31.12.2099\n0";

        List<PCUser> imported = new ArrayList<>();
        for (String source : new String[]{json, xml, qr}) {
            PCUser user = PCUsersManager.importUser(source);
            assertEquals(12, PCUsersManager.activate(user, "654321"));
            assertEquals(0, PCUsersManager.activate(user, "123456"));
            assertTrue(user.isActivated());
            assertEquals(0, PCUsersManager.store(user, "key " + user.getUserId(), "secret1"));
            imported.add(user);
        }
        assertEquals(8, PCUsersManager.store(PCUsersManager.importUser(json), "KEY U-JSON", "secret1"));

        List<PCUser> stored = PCUsersManager.listStorage();
        assertEquals(3, stored.size());
        assertEquals("key u-xml", stored.get(1).getName());

        PCUser found = PCUsersManager.getById("U-QR");
        assertEquals("bank", found.getSystemId());
        found.reset();
        assertEquals(5, PCUsersManager.submitPassword(found, "secret2"));
        assertEquals(0, PCUsersManager.submitPassword(found, "secret1"));
        assertTrue(found.isReadyToSign());

        assertTrue(PCUsersManager.delete(found));
        assertNull(PCUsersManager.getById("u-qr"));
        assertEquals(2, PCUsersManager.listStorage().size());
    }

    @Test
    public void fingerprintIsSha256OfSigningCertificateAndAndroidId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Signature certificate = new Signature(new byte[]{48, 3, 2, 1, 7});
        SigningInfo signingInfo = new SigningInfo();
        shadowOf(signingInfo).setSignatures(new Signature[]{certificate});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String input = hex(MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray())) + "a1b2c3";
        assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8))),
            PCUsersManager.getFingerPrint());
    }
}
