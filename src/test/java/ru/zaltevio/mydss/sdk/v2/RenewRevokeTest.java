/*
 * Tests, under Robolectric, renewing and revoking an account against a DssServer started before
 * each test and stopped after it. Each test first registers this device through
 * SdkRunning.registering. It then drives the SDK's screens by typing on their keypad and collects
 * every asynchronous answer in an AtomicReference. SdkRunning.await pumps the main looper until
 * that reference is set, or fails after 40 seconds.
 */
package ru.zaltevio.mydss.sdk.v2;

import static ru.zaltevio.mydss.sdk.v2.SdkRunning.opened;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.type;
import ru.zaltevio.mydss.sdk.v2.SdkRunning.Outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.obrabex.security.Host;
import stubs.servers.DssServer;

import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

/** An account's renewal (the renew screen) and revocation, against the signing-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class RenewRevokeTest {

    private DssServer server;

    @Before
    public void start() throws Exception {
        // The Development root makes SdkRunning.start also accept the security warning that this
        // mode opens before the SDK reports ready.
        SdkRunning.start(MyDss.RootCertificateType.Development);
        server = DssServer.start(0, Map.of("user@example.com", "123456"));
        // no activation code: a renewal's new device (devices/add) is given none to enter
        server.policy.addProperty("keyActivationRequired", false);
    }

    @After
    public void stop() {
        SdkRunning.stop();
        server.stop();
    }

    /** This device registered for user@example.com on the registration screen: a new PIN, twice. */
    private DSSUser register() {
        // user() waits and then casts, so a registration that ends in an error fails here with a
        // ClassCastException rather than an assertion.
        Outcome outcome = new Outcome();
        SdkRunning.registering(server.baseUrl, null, outcome);
        return outcome.user();
    }

    /**
     * The new device is added to the account and stored under the name asked for, by default the old one's, which it
     * takes over once the old device is revoked and removed.
     */
    @Test
    public void renewalReplacesTheDeviceOnceThePasswordIsGiven() {
        DSSUser old = register();
        Outcome outcome = new Outcome();
        // Read before renewing, so the stored name can be compared once the old record has been
        // replaced.
        String name = old.keyName;
        // No activity is passed, so the renew screen starts in a new task, which opened checks
        // through FLAG_ACTIVITY_NEW_TASK. "New phone" is the device name sent to the service,
        // while the stored name stays the old one.
        DSSUsersManager.renew(old, null, "New phone", outcome);
        __ui_activities_DSSRenewActivity screen = opened(__ui_activities_DSSRenewActivity.class);
        // Renewal first asks for the current PIN on the credentials fragment.
        assertTrue(screen.getCurrentFragment() instanceof __ui_fragments_DSSCredentialsFragment);
        // 135790 is the PIN that registering set twice.
        type(screen.getWindow().getDecorView(), "135790");
        // The cast fails if the job ended with an error instead of an account.
        DSSUser renewed = (DSSUser) outcome.get();
        assertEquals(DSSDevice.DSSDeviceStatus.Active, renewed.status);
        DSSUser stored = SdkRunning.single(DSSUsersManager.listStorage());
        assertEquals(renewed.getMyDSSKeyID(), stored.getMyDSSKeyID());
        assertEquals(name, stored.keyName);
        // A different key ID shows that a new device was created, not that the old one was reused.
        assertNotEquals(old.getMyDSSKeyID(), renewed.getMyDSSKeyID());
        AtomicReference<DSSDevice[]> devices = new AtomicReference<>();
        // The wait below ends only once success has set the list.
        DSSDevicesManager.listDevices(renewed, new DSSDevicesNetworkCallback() {
            @Override
            public void success(DSSDevice[] list) {
                devices.set(list);
            }

            @Override
            public void error(DSSNetworkError error) {
                throw new AssertionError(error);
            }
        });
        SdkRunning.await(() -> devices.get() != null);
        // Exactly one device must be left: the old one was revoked and removed, and the one
        // remaining is the renewed device under its new name.
        DSSDevice only = SdkRunning.single(Arrays.asList(devices.get()));
        assertEquals("the old device is revoked", renewed.getMyDSSKeyID(), only.getMyDSSKeyID());
        assertEquals("New phone", only.getDeviceName());
    }

    /** A certificate's revocation at the service; what it answers, or null. */
    private static DSSNetworkError revokeCertificate(DSSUser user, String cid) {
        // Holds "revoked" on success or the error, so null means the answer is still pending.
        AtomicReference<Object> answer = new AtomicReference<>();
        // The current time in milliseconds divided by 1000 gives whole seconds, for example
        // 1700000000123 gives 1700000000.
        DSSCertificatesManager.revokeCertificate(user, cid, DSSCertificatesManager.RevokeReason.CRL_REASON_KEY_COMPROMISE,
                System.currentTimeMillis() / 1000, new DSSNetworkCallback() {
                    @Override
                    public void success() {
                        answer.set("revoked");
                    }

                    @Override
                    public void error(DSSNetworkError error) {
                        answer.set(error);
                    }
                });
        SdkRunning.await(() -> answer.get() != null);
        // Null on success, so callers can assertNull on the result.
        return answer.get() instanceof DSSNetworkError ? (DSSNetworkError) answer.get() : null;
    }

    @Test
    public void revokedCertificateIsListedRevoked() throws Exception {
        DSSUser user = register();
        // Gives the ID of a certificate that the server holds for this account.
        String cid = server.addCertificate("user@example.com", "Ivanov");
        assertNull(revokeCertificate(user, cid));
        AtomicReference<Object> answer = new AtomicReference<>();
        DSSCertificatesManager.listCertificates(user, new DSSCertificatesNetworkCallback() {
            @Override
            public void success(DSSCertificate[] certificates) {
                answer.set(certificates);
            }

            @Override
            public void error(DSSNetworkError error) {
                answer.set(error);
            }
        });
        SdkRunning.await(() -> answer.get() != null);
        // Only the first entry is checked, since the account holds the one certificate added
        // above.
        assertEquals(DSSCertificate.State.revoked, ((DSSCertificate[]) answer.get())[0].getState());
    }

    /** The account's revocation asks for the PIN when its keys are locked, then revokes the device at the service. */
    @Test
    public void revokedAccountIsRevokedAtTheServiceAfterThePin() {
        DSSUser user = register();
        // Dropping the open key handles locks the keys, so the revocation has to ask for the PIN.
        KeyHandles.removeUserHandles(user);
        Outcome outcome = new Outcome();
        DSSUsersManager.revoke(user, outcome);
        // Revocation uses the common screen, not the renew screen.
        __ui_activities_DSSCommonActivity screen = opened(__ui_activities_DSSCommonActivity.class);
        assertTrue(screen.getCurrentFragment() instanceof __ui_fragments_DSSCredentialsFragment);
        type(screen.getWindow().getDecorView(), "135790");
        assertSame(user, outcome.get());
        // The PIN still opens the keys locally after the revocation.
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, "135790").getType());
        // Any certificate ID serves here: the 401 shows that the service no longer accepts this
        // device.
        assertEquals("the device is revoked", 401, revokeCertificate(user, "any").getHTTPCode());
    }
}
