package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.obrabex.security.Host;
import stubs.servers.DssServer;

import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/** An account's renewal (the renew screen) and revocation, against the signing-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class RenewRevokeTest {

    private DssServer server;

    @Before
    public void start() throws Exception {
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

    private static final class Outcome implements DSSUserCallback {
        final AtomicReference<Object> result = new AtomicReference<>();

        @Override
        public void success(DSSUser user) {
            result.set(user);
        }

        @Override
        public void error(DSSError error) {
            result.set(error);
        }

        @Override
        public void error(DSSNetworkError error) {
            result.set(error);
        }

        Object get() {
            SdkRunning.await(() -> result.get() != null);
            return result.get();
        }
    }

    private static <T extends Activity> T opened(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Digits typed on the SDK's own keypad. */
    private static void type(View root, String digits) {
        int[] keys = {R.id.dsssdk_label_keyboard_digit_0, R.id.dsssdk_label_keyboard_digit_1,
                R.id.dsssdk_label_keyboard_digit_2, R.id.dsssdk_label_keyboard_digit_3, R.id.dsssdk_label_keyboard_digit_4,
                R.id.dsssdk_label_keyboard_digit_5, R.id.dsssdk_label_keyboard_digit_6, R.id.dsssdk_label_keyboard_digit_7,
                R.id.dsssdk_label_keyboard_digit_8, R.id.dsssdk_label_keyboard_digit_9};
        for (char c : digits.toCharArray()) {
            root.findViewById(keys[c - '0']).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** This device registered for user@example.com on the registration screen: a new PIN, twice. */
    private DSSUser register() {
        Outcome outcome = new Outcome();
        DSSUsersManager.createDSSUser("user@example.com", "ext-1", "My key", server.baseUrl, "Phone", null, false, outcome);
        __ui_activities_DSSRegistrationActivity screen = opened(__ui_activities_DSSRegistrationActivity.class);
        SdkRunning.await(() -> screen.getCurrentFragment() instanceof __ui_fragments_DSSCreatePasswordFragment);
        type(screen.getWindow().getDecorView(), "135790135790");
        return (DSSUser) outcome.get();
    }

    /**
     * The new device is added to the account and stored under the name asked for, by default the old one's, which it
     * takes over once the old device is revoked and removed.
     */
    @Test
    public void renewalReplacesTheDeviceOnceThePasswordIsGiven() {
        DSSUser old = register();
        Outcome outcome = new Outcome();
        String name = old.keyName;
        DSSUsersManager.renew(old, null, "New phone", outcome);
        __ui_activities_DSSRenewActivity screen = opened(__ui_activities_DSSRenewActivity.class);
        assertTrue(screen.getCurrentFragment() instanceof __ui_fragments_DSSCredentialsFragment);
        type(screen.getWindow().getDecorView(), "135790");
        DSSUser renewed = (DSSUser) outcome.get();
        assertEquals(DSSDevice.DSSDeviceStatus.Active, renewed.status);
        DSSUser stored = SdkRunning.single(DSSUsersManager.listStorage());
        assertEquals(renewed.getMyDSSKeyID(), stored.getMyDSSKeyID());
        assertEquals(name, stored.keyName);
        assertNotEquals(old.getMyDSSKeyID(), renewed.getMyDSSKeyID());
        AtomicReference<DSSDevice[]> devices = new AtomicReference<>();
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
        DSSDevice only = SdkRunning.single(Arrays.asList(devices.get()));
        assertEquals("the old device is revoked", renewed.getMyDSSKeyID(), only.getMyDSSKeyID());
        assertEquals("New phone", only.getDeviceName());
    }

    /** A certificate's revocation at the service; what it answers, or null. */
    private static DSSNetworkError revokeCertificate(DSSUser user, String cid) {
        AtomicReference<Object> answer = new AtomicReference<>();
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
        return answer.get() instanceof DSSNetworkError ? (DSSNetworkError) answer.get() : null;
    }

    @Test
    public void revokedCertificateIsListedRevoked() throws Exception {
        DSSUser user = register();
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
        assertEquals(DSSCertificate.State.revoked, ((DSSCertificate[]) answer.get())[0].getState());
    }

    /** The account's revocation asks for the PIN when its keys are locked, then revokes the device at the service. */
    @Test
    public void revokedAccountIsRevokedAtTheServiceAfterThePin() {
        DSSUser user = register();
        KeyHandles.removeUserHandles(user);
        Outcome outcome = new Outcome();
        DSSUsersManager.revoke(user, outcome);
        __ui_activities_DSSCommonActivity screen = opened(__ui_activities_DSSCommonActivity.class);
        assertTrue(screen.getCurrentFragment() instanceof __ui_fragments_DSSCredentialsFragment);
        type(screen.getWindow().getDecorView(), "135790");
        assertSame(user, outcome.get());
        assertEquals(0, DSSUsersManagerNonQual.submitPassword(user, "135790").getType());
        assertEquals("the device is revoked", 401, revokeCertificate(user, "any").getHTTPCode());
    }
}
