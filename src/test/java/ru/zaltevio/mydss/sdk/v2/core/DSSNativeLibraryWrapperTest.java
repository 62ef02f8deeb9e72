package ru.zaltevio.mydss.sdk.v2.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Date;

import dsswrapper.DssWrapper;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import ru.ZalteVio.JCSP.CSPConfig;
import ru.ZalteVio.JCSP.JCSP;
import ru.obrabex.security.Host;

/**
 * The natives, called with the arguments the SDK passes (BaseDSSCertificatesManagerNonQual, DSSUser, DSSKeysManagerNonQual).
 * Same configuration as the app's other tests: a JNI library binds to the one Robolectric sandbox that loads it first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class DSSNativeLibraryWrapperTest {

    private static final String SIGN = "GOST3411_2012_256withGOST3410_2012_256";
    private final KeyPair ca;

    public DSSNativeLibraryWrapperTest() throws Exception {
        ca = KeyPairGenerator.getInstance("GOST3410_2012_256", new JCSP()).generateKeyPair();
    }

    @Test
    public void createsAKeyExportsItUnderAPasswordAndImportsItBack() throws Exception {
        assertEquals(0, CSPConfig.init(RuntimeEnvironment.getApplication()));
        assertTrue(DSSNativeLibraryWrapper.loadLibraries());
        int[] error = new int[1];

        // kConf as the server issues it, then under the user's password
        byte[] kid = "kid".getBytes(StandardCharsets.UTF_8), issued = "11111111".getBytes(StandardCharsets.UTF_8);
        byte[] password = "password".getBytes(StandardCharsets.UTF_8), flags = {0, 0, 2, 1}, data = {1, 2, 3};
        long[] kConf = new long[1];
        assertEquals(0, DSSNativeLibraryWrapper.importEncryptedKey(kid, 3, DssWrapper.seal(issued, kid, new byte[36]), issued, 8, kConf, new byte[4]));
        byte[] blob = DSSNativeLibraryWrapper.exportKey(kConf[0], kid, 3, password, 8, 32820, flags, error);
        assertEquals(81, blob.length);
        long[] imported = new long[1];
        byte[] importedFlags = new byte[4], hmac = new byte[32], importedHmac = new byte[32];
        assertEquals(DSSNativeLibraryWrapper.ERROR_INVALID_PASSWORD, DSSNativeLibraryWrapper.importEncryptedKey(kid, 3, blob, issued, 8, imported, importedFlags));
        assertEquals(0, DSSNativeLibraryWrapper.importEncryptedKey(kid, 3, blob, password, 8, imported, importedFlags));
        assertArrayEquals(flags, importedFlags);
        assertEquals(0, DSSNativeLibraryWrapper.generateHMAC(kConf[0], data, 3, 0, hmac));
        assertEquals(0, DSSNativeLibraryWrapper.generateHMAC(imported[0], data, 3, 0, importedHmac));
        assertArrayEquals(hmac, importedHmac);

        // a signing key: created, its request signed, its certificate installed, exported as PFX and imported back
        String container = DSSNativeLibraryWrapper.createKey(null, 80, true, "container", "pin", null, null, error);
        assertEquals(0, error[0]);
        byte[] request = new CertificationRequestInfo(new X500Name("CN=user"), SubjectPublicKeyInfo.getInstance(ca.getPublic().getEncoded()), null)
                .getEncoded(ASN1Encoding.DER);
        SubjectPublicKeyInfo key = signedKey(DSSNativeLibraryWrapper.signCertificateRequest(null, 80, container, "pin", request, request.length, error));
        byte[] certificate = certificate(key);
        assertEquals(0, DSSNativeLibraryWrapper.installCertificate(null, 80, container, "pin", certificate, certificate.length));
        byte[] nonce = new byte[32];
        assertEquals(0, DSSNativeLibraryWrapper.genNonce(nonce));
        byte[] pfx = DSSNativeLibraryWrapper.exportPFX(null, 80, container, "pin", nonce, kConf[0], error);
        assertNotNull(pfx);
        int[] provType = new int[1];
        String copy = DSSNativeLibraryWrapper.importPFX("copy", "pin2", true, nonce, pfx, pfx.length, imported[0], provType, error);
        assertEquals(0, error[0]);
        assertEquals(key, signedKey(DSSNativeLibraryWrapper.signCertificateRequest(null, provType[0], copy, "pin2", request, request.length, error)));
    }

    /** The public key of a signed request, after checking its signature. */
    private static SubjectPublicKeyInfo signedKey(byte[] der) throws Exception {
        CertificationRequest request = CertificationRequest.getInstance(der);
        SubjectPublicKeyInfo key = request.getCertificationRequestInfo().getSubjectPublicKeyInfo();
        Signature verifier = Signature.getInstance(SIGN, new JCSP());
        verifier.initVerify(BouncyCastleProvider.getPublicKey(key));
        verifier.update(request.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER));
        assertTrue(verifier.verify(request.getSignature().getOctets()));
        return key;
    }

    /** A certificate of the key, issued by ca. */
    private byte[] certificate(SubjectPublicKeyInfo key) throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.3.2"));
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        tbs.setIssuer(new X500Name("CN=CA"));
        tbs.setSubject(new X500Name("CN=user"));
        tbs.setStartDate(new Time(new Date()));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(key);
        tbs.setSignature(algorithm);
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance(SIGN, new JCSP());
        signer.initSign(ca.getPrivate());
        signer.update(certificate.getEncoded(ASN1Encoding.DER));
        return new DERSequence(new ASN1Encodable[]{certificate, algorithm, new DERBitString(signer.sign())}).getEncoded(ASN1Encoding.DER);
    }
}
