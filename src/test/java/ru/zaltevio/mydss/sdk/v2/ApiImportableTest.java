/*
 * Feeds hand-written server JSON to the importFromAPI method of four entity types and checks the
 * imported flag and the values each entity exposes afterwards. Three tests pair a complete
 * payload, which must set imported, with one that lacks fields, which must leave it false. The
 * operation test instead puts one incomplete document among valid ones and checks the result.
 */
package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's JSON as DSSNetworkManager hands it to each entity's import. */
@RunWith(RobolectricTestRunner.class)
public class ApiImportableTest {

    @Test
    public void deviceKeepsMillisecondTimes() {
        // notAfter is an epoch-millisecond value above the int range, so the getNotAfter assertion
        // shows the full long is kept and not truncated.
        DSSDevice device = new DSSDevice().importFromAPI("{\"deviceName\":\"Phone\",\"kid\":\"k1\",\"uid\":\"u1\","
                + "\"notAfter\":4102444800000,\"notBefore\":1700000000000,\"state\":\"Installed\",\"alias\":\"a\"}");
        assertTrue(device.imported);
        assertEquals("k1", device.getMyDSSKeyID());
        assertEquals(4102444800000L, device.getNotAfter());
        assertEquals(DSSDevice.DSSDeviceStatus.Installed, device.getStatus());
        // A payload with only deviceName and kid leaves imported false, so uid, the times and
        // state are needed for a device to count as imported.
        assertFalse(new DSSDevice().importFromAPI("{\"deviceName\":\"Phone\",\"kid\":\"k1\"}").imported);
    }

    @Test
    public void certificateNeedsItsIdAndTimes() {
        // dn arrives as a nested JSON object and is read back as a map keyed by attribute name;
        // caId arrives as a JSON number.
        DSSCertificate crt = new DSSCertificate().importFromAPI("{\"type\":\"Crt\",\"content\":\"MII\",\"cid\":\"c1\","
                + "\"notAfter\":2,\"notBefore\":1,\"state\":\"active\",\"dn\":{\"CN\":\"Ivanov\"},\"caId\":7,\"isClient\":true}");
        assertTrue(crt.imported);
        assertEquals(DSSCertificate.State.active, crt.state);
        assertEquals("Ivanov", crt.subjectDN.get("CN"));
        assertEquals(7, crt.getCaID());
        // A Req-type entry with no cid or rid is refused even though its type, content and times
        // are present.
        assertFalse("a request without rid", new DSSCertificate().importFromAPI(
                "{\"type\":\"Req\",\"content\":\"MII\",\"notAfter\":2,\"notBefore\":1}").imported);
    }

    @Test
    public void operationOrdersItsDocuments() {
        // The documents arrive out of order, and the last one lacks hashes and order. The expected
        // array below holds only d1 then d2, so the incomplete entry is dropped without failing
        // the import and the rest are sorted by order.
        DSSOperation op = new DSSOperation().importFromAPI("{\"transactionId\":\"t1\",\"documentCount\":2,"
                + "\"parameters\":{\"signTemplateId\":\"5\"},\"autoSignState\":\"enabled\",\"documents\":["
                + "{\"id\":\"d2\",\"documentHash\":\"h2\",\"snippetHash\":\"s2\",\"order\":2},"
                + "{\"id\":\"d1\",\"documentHash\":\"h1\",\"snippetHash\":\"s1\",\"order\":1},"
                + "{\"id\":\"bad\"}]}");
        assertTrue(op.imported);
        assertEquals("5", op.getParameters().get("signTemplateId"));
        // The lowercase wire value enabled maps to the Enabled constant.
        assertEquals(DSSOperation.AutoSignState.Enabled, op.autoSignState);
        assertArrayEquals(new String[]{"d1", "d2"},
                java.util.Arrays.stream(op.getDocuments()).map(d -> d.id).toArray());
    }

    @Test
    public void policyNeedsItsKeyProtectionFlags() {
        // keyProtectionFlags is a nested object whose fields are read through its own getters.
        DSSParams policy = new DSSParams().importFromAPI("{\"selfRegistrationEnabled\":true,\"activationCodeLength\":8,"
                + "\"keyProtectionFlags\":{\"passwordPolicy\":2,\"denyOSProtection\":true}}");
        assertTrue(policy.imported);
        assertEquals(8, policy.getActivationCodeLength());
        assertEquals(2, policy.getKeyProtectionFlags().getPasswordPolicy());
        assertTrue(policy.getKeyProtectionFlags().isDenyOSProtection());
        // Leaving keyProtectionFlags out makes the whole policy import report false.
        assertFalse(new DSSParams().importFromAPI("{\"selfRegistrationEnabled\":true}").imported);
    }
}
