package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dsswrapper.DssWrapper;

import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSInitCallback;

/** The SDK started as an app starts it (MyDss.initNonQual), and accounts whose keys are open. */
final class SdkRunning {

    static MyDss start() {
        return start(MyDss.RootCertificateType.Production);
    }

    /** Started trusting the given root: Development for the signing-service stand-in (stubs.servers.DssServer). */
    static MyDss start(MyDss.RootCertificateType root) {
        androidkeystore.AndroidKeyStoreProvider.install();   // the device's key store, which the platform registers
        AtomicReference<Object> result = new AtomicReference<>();
        MyDss.initNonQual(RuntimeEnvironment.getApplication(), root, 0, new DSSInitCallback() {
            @Override
            public void success(MyDss sdk) {
                result.set(sdk);
            }

            @Override
            public void error(DSSError error) {
                result.set(error.getType() + " " + error.getMessage());
            }
        });
        if (root == MyDss.RootCertificateType.Development) {
            // development mode always warns first: the user goes on
            await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent warning = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(__ui_activities_DSSSecurityWarningsActivity.class.getName(), warning.getComponent().getClassName());
            FragmentActivity screen = Robolectric.buildActivity(__ui_activities_DSSSecurityWarningsActivity.class, warning).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag"))
                    .getDialog().findViewById(R.id.dsssdk_button_yes).performClick();
        }
        await(() -> result.get() != null);
        if (!(result.get() instanceof MyDss)) {
            throw new AssertionError("SDK start failed: " + result.get());
        }
        return (MyDss) result.get();
    }

    static void stop() {
        _MyDssCore.destroy();
    }

    /** Runs the main looper until done, as the app's main thread would. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** An activated account whose kConf and kAuth are open keys of the native library. */
    static DSSUser account(String kid, String serviceUrl) {
        DSSUser user = new DSSUser();
        user.myDssKeyId = kid;
        user.dssUserId = "uid-" + kid;
        user.serviceUrl = serviceUrl;
        user.uuid = UUID.randomUUID().toString();
        user.activationState = DSSUser.ActivationState.ACTIVATED;
        user.status = DSSDevice.DSSDeviceStatus.Active;
        byte[] label = kid.getBytes(StandardCharsets.UTF_8);
        byte[] password = "issued".getBytes(StandardCharsets.UTF_8);
        for (byte type = 1; type <= 2; type++) {
            // a key as the service issues it, sealed under a password and opened by the native library
            byte[] key = new byte[36];
            new SecureRandom().nextBytes(key);
            long[] handle = new long[1];
            assertEquals(0, DSSNativeLibraryWrapper.importEncryptedKey(label, label.length,
                    DssWrapper.seal(password, label, key), password, password.length, handle, new byte[4]));
            KeyHandles.putHandle(user.calculateHandle(type), handle[0]);
        }
        user.handleHmac = user.calculateHandle((byte) 1);
        user.handleAuth = user.calculateHandle((byte) 2);
        return user;
    }

    static <T> T single(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }
}
