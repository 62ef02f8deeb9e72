package dsswrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.KeyAgreement;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.crypto.engines.GOST3412_2015Engine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.modes.G3413CTRBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.jcajce.spec.UserKeyingMaterialSpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import ru.ZalteVio.JCSP.CSPConfig;
import ru.ZalteVio.JCSP.JCSP;

/**
 * Stand-in for the key work of libdsswrapper.so, the native library behind
 * ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper, which can't be had: stubs/native/dsswrapper.c hands each
 * call on here with the same arguments, in the order the SDK passes them. GOST R 34.10/34.11-2012 and 34.12-2015 come
 * from Bouncy Castle. The formats are this stand-in's own; a server stand-in that issues keys uses seal and vko:
 * - sealed data: 1 | salt (12) | data under GOST R 34.12-2015 in CTR mode | HMAC (32) over label and all before it;
 *   both keys come from PBKDF2 with HMAC GOST R 34.11-2012 (256) over the password and salt. A symmetric key blob is
 *   flags (4) | key (32) sealed under the key id: 81 bytes.
 * - the device's encrypted key blobs: ukm (8) | the kAuth and kConf blobs sealed under the VKO GOST R 34.10-2012 (256)
 *   secret of the transport key and the server's public key (DER SubjectPublicKeyInfo) with that ukm.
 * - a key container: folder CSPConfig.getKeysDir()/name, holding name.key (the full name), public.key (DER),
 *   key.bin (exportable flag | PKCS#8 private key, sealed under the PIN) and, once installed, certificate.der.
 * - a PFX: PKCS#12 whose password is the hex HMAC of the nonce under the kConf handle's key.
 */
public final class DssWrapper {

    private static final int OK = 0;
    private static final int BAD_INPUT = 1;
    private static final int NO_CONTAINER = 2;
    private static final int FAILED = 3;
    /** DSSNativeLibraryWrapper.ERROR_INVALID_PASSWORD and ERROR_NOT_EXPORTABLE_KEY. */
    private static final int WRONG_PASSWORD = 6;
    private static final int NOT_EXPORTABLE = 241;
    /** PC/SC's "wrong PIN" (SCARD_W_WRONG_CHV), which the SDK reads as such. */
    private static final int WRONG_PIN = 0x8010006B;
    /** The 12 characters before a container's own name in its full name, as the SDK's backups expect. */
    private static final String PREFIX = "local-disk:/";
    /** The provider type of this store: KeyInfo's default. */
    private static final int PROV_TYPE = 80;
    private static final int HMAC_GOST = 0x8034;
    /** id-tc26-signwithdigest-gost3410-12-256 */
    private static final ASN1ObjectIdentifier SIGN_2012_256 = new ASN1ObjectIdentifier("1.2.643.7.1.1.3.2");

    private static final java.security.Provider BC = new BouncyCastleProvider();
    private static final java.security.Provider CSP = new JCSP();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Handle -> transport KeyPair, or a symmetric key as flags (4) | key (32). */
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong();

    private DssWrapper() {
    }

    // ---- handles and symmetric keys

    public static int getTransportKey(long[] handle) throws GeneralSecurityException {
        handle[0] = put(KeyPairGenerator.getInstance("GOST3410_2012_256", CSP).generateKeyPair());
        return OK;
    }

    public static byte[] getPublicKeyInfo(long handle, int[] error) {
        Object key = HANDLES.get(handle);
        if (!(key instanceof KeyPair)) {
            return fail(error, BAD_INPUT);
        }
        error[0] = OK;
        return ((KeyPair) key).getPublic().getEncoded();
    }

    public static byte[] decryptEncryptedKey(long handle, byte[] serverKey, int serverKeyLen, byte[] blobs, int blobsLen, int[] error) {
        Object key = HANDLES.get(handle);
        if (!(key instanceof KeyPair) || blobsLen < 8) {
            return fail(error, BAD_INPUT);
        }
        try {
            PublicKey server = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(Arrays.copyOf(serverKey, serverKeyLen)));
            byte[] secret = vko(((KeyPair) key).getPrivate(), server, Arrays.copyOf(blobs, 8));
            return opened(error, open(secret, new byte[0], Arrays.copyOfRange(blobs, 8, blobsLen)));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return fail(error, FAILED);
        }
    }

    public static int importEncryptedKey(byte[] label, int labelLen, byte[] blob, byte[] password, int passwordLen, long[] handle, byte[] flags) {
        byte[] key = open(Arrays.copyOf(password, passwordLen), Arrays.copyOf(label, labelLen), blob);
        if (key == null || key.length != 36) {
            return WRONG_PASSWORD;
        }
        System.arraycopy(key, 0, flags, 0, 4);
        handle[0] = put(key);
        return OK;
    }

    public static byte[] exportKey(long handle, byte[] label, int labelLen, byte[] password, int passwordLen, int algorithm, byte[] flags, int[] error) {
        byte[] key = symmetric(handle);
        if (key == null || algorithm != HMAC_GOST) {
            return fail(error, BAD_INPUT);
        }
        key = key.clone();
        System.arraycopy(flags, 0, key, 0, 4);
        error[0] = OK;
        return seal(Arrays.copyOf(password, passwordLen), Arrays.copyOf(label, labelLen), key);
    }

    /** Algorithm 0 is the key's own: HMAC GOST R 34.11-2012 (256). */
    public static int generateHMAC(long handle, byte[] data, int dataLen, int algorithm, byte[] hmac) {
        byte[] key = symmetric(handle);
        if (key == null || (algorithm != 0 && algorithm != HMAC_GOST) || hmac.length < 32) {
            return BAD_INPUT;
        }
        System.arraycopy(hmac(Arrays.copyOfRange(key, 4, 36), Arrays.copyOf(data, dataLen)), 0, hmac, 0, 32);
        return OK;
    }

    public static int freeHandle(long handle) {
        return HANDLES.remove(handle) != null ? OK : BAD_INPUT;
    }

    public static byte[] encryptData(byte[] password, int passwordLen, byte[] data, int dataLen, int[] error) {
        error[0] = OK;
        return seal(Arrays.copyOf(password, passwordLen), new byte[0], Arrays.copyOf(data, dataLen));
    }

    public static byte[] decryptData(byte[] password, int passwordLen, byte[] data, int dataLen, int[] error) {
        return opened(error, open(Arrays.copyOf(password, passwordLen), new byte[0], Arrays.copyOf(data, dataLen)));
    }

    // ---- key containers (provider name and type, PUK and media filter choose a token; this store is the app's own)

    public static String createKey(String provName, int provType, boolean exportable, String containerName, String pin,
                                   String puk, String mediaFilter, int[] error) {
        try {
            KeyPair pair = KeyPairGenerator.getInstance("GOST3410_2012_256", CSP).generateKeyPair();
            return store(containerName, pin, exportable, pair.getPrivate(), pair.getPublic().getEncoded(), error);
        } catch (IOException | GeneralSecurityException e) {
            return fail(error, FAILED);
        }
    }

    public static int deleteKeyPair(String provName, int provType, String containerName) {
        File dir = container(containerName);
        if (dir == null || !dir.isDirectory()) {
            return NO_CONTAINER;
        }
        for (File f : dir.listFiles()) {
            f.delete();
        }
        return dir.delete() ? OK : FAILED;
    }

    public static int changePin(String provName, int provType, String containerName, String oldPin, String newPin) {
        try {
            byte[] key = unlock(containerName, oldPin);
            if (key == null) {
                return WRONG_PIN;
            }
            Files.write(new File(container(containerName), "key.bin").toPath(), seal(utf8(newPin), new byte[0], key));
            return OK;
        } catch (IOException e) {
            return NO_CONTAINER;
        }
    }

    /** Installs the certificate of the container's key pair. */
    public static int installCertificate(String provName, int provType, String containerName, String pin, byte[] certificate, int certificateLen) {
        try {
            if (unlock(containerName, pin) == null) {
                return WRONG_PIN;
            }
            byte[] der = Arrays.copyOf(certificate, certificateLen);
            SubjectPublicKeyInfo own = SubjectPublicKeyInfo.getInstance(read(containerName, "public.key"));
            if (!org.bouncycastle.asn1.x509.Certificate.getInstance(der).getSubjectPublicKeyInfo().getPublicKeyData().equals(own.getPublicKeyData())) {
                return BAD_INPUT;
            }
            Files.write(new File(container(containerName), "certificate.der").toPath(), der);
            return OK;
        } catch (IOException e) {
            return NO_CONTAINER;
        } catch (IllegalArgumentException e) {
            return BAD_INPUT;
        }
    }

    /**
     * Signs a certificate request (DER PKCS#10, or its CertificationRequestInfo) with the container's key: its subject
     * and attributes stay, its public key becomes the container's.
     */
    public static byte[] signCertificateRequest(String provName, int provType, String containerName, String pin,
                                                byte[] request, int requestLen, int[] error) {
        try {
            byte[] key = unlock(containerName, pin);
            if (key == null) {
                return fail(error, WRONG_PIN);
            }
            byte[] der = Arrays.copyOf(request, requestLen);
            CertificationRequestInfo info;
            try {
                info = CertificationRequest.getInstance(der).getCertificationRequestInfo();
            } catch (IllegalArgumentException | ClassCastException e) {
                info = CertificationRequestInfo.getInstance(der);
            }
            info = new CertificationRequestInfo(info.getSubject(),
                    SubjectPublicKeyInfo.getInstance(read(containerName, "public.key")), info.getAttributes());
            Signature signature = Signature.getInstance("GOST3411_2012_256withGOST3410_2012_256", CSP);
            signature.initSign(privateKey(key));
            signature.update(info.getEncoded(ASN1Encoding.DER));
            error[0] = OK;
            return new CertificationRequest(info, new AlgorithmIdentifier(SIGN_2012_256),
                    new DERBitString(signature.sign())).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return fail(error, NO_CONTAINER);
        } catch (GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            return fail(error, BAD_INPUT);
        }
    }

    public static byte[] exportPFX(String provName, int provType, String containerName, String pin, byte[] nonce, long hmacHandle, int[] error) {
        try {
            byte[] key = unlock(containerName, pin);
            File certificate = new File(container(containerName), "certificate.der");
            if (key == null) {
                return fail(error, WRONG_PIN);
            } else if (key[0] == 0) {
                return fail(error, NOT_EXPORTABLE);
            } else if (!certificate.isFile() || symmetric(hmacHandle) == null) {
                return fail(error, BAD_INPUT);
            }
            char[] password = pfxPassword(hmacHandle, nonce);
            KeyStore pfx = KeyStore.getInstance("PKCS12", BC);
            pfx.load(null, null);
            Certificate cert = CertificateFactory.getInstance("X.509", BC).generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certificate.toPath())));
            pfx.setKeyEntry("key", privateKey(key), password, new Certificate[]{cert});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pfx.store(out, password);
            error[0] = OK;
            return out.toByteArray();
        } catch (IOException e) {
            return fail(error, NO_CONTAINER);
        } catch (GeneralSecurityException e) {
            return fail(error, FAILED);
        }
    }

    /** Opens a PFX of exportPFX's form into a new container; answers its full name and, in provType, the store's type. */
    public static String importPFX(String containerName, String pin, boolean exportable, byte[] nonce, byte[] data, int dataLen,
                                   long hmacHandle, int[] provType, int[] error) {
        if (symmetric(hmacHandle) == null) {
            return fail(error, BAD_INPUT);
        }
        char[] password = pfxPassword(hmacHandle, nonce);
        KeyStore pfx;
        try {
            pfx = KeyStore.getInstance("PKCS12", BC);
            pfx.load(new ByteArrayInputStream(data, 0, dataLen), password);
        } catch (IOException | GeneralSecurityException e) {
            return fail(error, WRONG_PASSWORD);
        }
        try {
            for (String alias : java.util.Collections.list(pfx.aliases())) {
                if (pfx.isKeyEntry(alias)) {
                    provType[0] = PROV_TYPE;
                    return store(containerName, pin, exportable, (PrivateKey) pfx.getKey(alias, password),
                            pfx.getCertificate(alias).getPublicKey().getEncoded(), error);
                }
            }
            return fail(error, BAD_INPUT);
        } catch (IOException | GeneralSecurityException e) {
            return fail(error, FAILED);
        }
    }

    // ---- the formats

    public static byte[] seal(byte[] password, byte[] label, byte[] data) {
        byte[] salt = new byte[12];
        RANDOM.nextBytes(salt);
        byte[] keys = derive(password, salt);
        byte[] body = concat(new byte[]{1}, salt, ctr(Arrays.copyOf(keys, 32), data));
        return concat(body, hmac(Arrays.copyOfRange(keys, 32, 64), concat(label, body)));
    }

    /** The data sealed under this password and label, or null when either differs or the data is not sealed. */
    public static byte[] open(byte[] password, byte[] label, byte[] sealed) {
        if (sealed == null || sealed.length < 45 || sealed[0] != 1) {
            return null;
        }
        byte[] keys = derive(password, Arrays.copyOfRange(sealed, 1, 13));
        byte[] body = Arrays.copyOf(sealed, sealed.length - 32);
        if (!MessageDigest.isEqual(hmac(Arrays.copyOfRange(keys, 32, 64), concat(label, body)), Arrays.copyOfRange(sealed, body.length, sealed.length))) {
            return null;
        }
        return ctr(Arrays.copyOf(keys, 32), Arrays.copyOfRange(body, 13, body.length));
    }

    /** VKO GOST R 34.10-2012 (256): the secret both sides of a key agreement share. */
    public static byte[] vko(PrivateKey own, PublicKey other, byte[] ukm) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECGOST3410-2012-256", BC);
        agreement.init(own, new UserKeyingMaterialSpec(ukm));
        agreement.doPhase(other, true);
        return agreement.generateSecret();
    }

    // ---- helpers

    private static long put(Object key) {
        long handle = NEXT_HANDLE.incrementAndGet();
        HANDLES.put(handle, key);
        return handle;
    }

    private static byte[] symmetric(long handle) {
        Object key = HANDLES.get(handle);
        return key instanceof byte[] ? (byte[]) key : null;
    }

    private static char[] pfxPassword(long hmacHandle, byte[] nonce) {
        return Hex.toHexString(hmac(Arrays.copyOfRange(symmetric(hmacHandle), 4, 36), nonce)).toCharArray();
    }

    private static String store(String containerName, String pin, boolean exportable, PrivateKey key, byte[] publicKey, int[] error)
            throws IOException {
        File dir = container(containerName);
        if (dir == null || dir.exists() || !dir.mkdirs()) {
            return fail(error, FAILED);
        }
        String fullName = PREFIX + dir.getName();
        Files.write(new File(dir, "name.key").toPath(), utf8(fullName));
        Files.write(new File(dir, "public.key").toPath(), publicKey);
        Files.write(new File(dir, "key.bin").toPath(), seal(utf8(pin), new byte[0], concat(new byte[]{(byte) (exportable ? 1 : 0)}, key.getEncoded())));
        error[0] = OK;
        return fullName;
    }

    /** The container's folder, by its own or its full name; null before CSPConfig.init. */
    private static File container(String containerName) {
        File keys = CSPConfig.getKeysDir();
        if (keys == null || containerName == null) {
            return null;
        }
        return new File(keys, containerName.startsWith(PREFIX) ? containerName.substring(PREFIX.length()) : containerName);
    }

    private static byte[] read(String containerName, String file) throws IOException {
        File dir = container(containerName);
        if (dir == null) {
            throw new IOException("no key containers before CSPConfig.init");
        }
        return Files.readAllBytes(new File(dir, file).toPath());
    }

    /** exportable flag | PKCS#8, or null for a wrong PIN. */
    private static byte[] unlock(String containerName, String pin) throws IOException {
        return open(utf8(pin), new byte[0], read(containerName, "key.bin"));
    }

    private static PrivateKey privateKey(byte[] unlocked) throws IOException {
        return BouncyCastleProvider.getPrivateKey(PrivateKeyInfo.getInstance(Arrays.copyOfRange(unlocked, 1, unlocked.length)));
    }

    private static byte[] derive(byte[] password, byte[] salt) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new GOST3411_2012_256Digest());
        generator.init(password, salt, 1000);
        return ((KeyParameter) generator.generateDerivedParameters(512)).getKey();
    }

    /** GOST R 34.12-2015 in CTR mode; each key is used once (a fresh salt each time), so the IV is zero. */
    private static byte[] ctr(byte[] key, byte[] data) {
        G3413CTRBlockCipher cipher = new G3413CTRBlockCipher(new GOST3412_2015Engine());
        cipher.init(true, new ParametersWithIV(new KeyParameter(key), new byte[8]));
        byte[] out = new byte[data.length];
        cipher.processBytes(data, 0, data.length, out, 0);
        return out;
    }

    /** HMAC with GOST R 34.11-2012 (256); the signing-service stand-in checks requests with it too. */
    public static byte[] hmac(byte[] key, byte[] data) {
        HMac mac = new HMac(new GOST3411_2012_256Digest());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[32];
        mac.doFinal(out, 0);
        return out;
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static <T> T fail(int[] error, int code) {
        error[0] = code;
        return null;
    }

    private static byte[] opened(int[] error, byte[] data) {
        error[0] = data == null ? WRONG_PASSWORD : OK;
        return data;
    }
}
