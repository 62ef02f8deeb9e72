package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dsswrapper.DssWrapper;

import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSInitCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * The SDK started as an app starts it (MyDss.initNonQual), accounts whose keys are open, and the user's part on the
 * SDK's screens.
 */
public final class SdkRunning {

    /**
     * Only a Development start gets the security warning answered in start(root).
     */
    static MyDss start() {
        return start(MyDss.RootCertificateType.Production);
    }

    /** Started trusting the given root: Development for the signing-service stand-in (stubs.servers.DssServer). */
    static MyDss start(MyDss.RootCertificateType root) {
        androidkeystore.AndroidKeyStoreProvider.install();   // the device's key store, which the platform registers
        AtomicReference<Object> result = new AtomicReference<>();
        // The result holds the SDK on success, or "type message" on error. Only a MyDss counts as
        // started.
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
            // Taking the intent consumes it, so a later opened() sees the next screen and not this
            // warning.
            Intent warning = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(__ui_activities_DSSSecurityWarningsActivity.class.getName(), warning.getComponent().getClassName());
            FragmentActivity screen = Robolectric.buildActivity(__ui_activities_DSSSecurityWarningsActivity.class, warning).setup().get();
            // The dialog fragment is added by a posted transaction; idling shows it before the
            // click.
            shadowOf(Looper.getMainLooper()).idle();
            ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("dialog_security_warning_fragment_tag"))
                    .getDialog().findViewById(R.id.dsssdk_button_yes).performClick();
        }
        // Up to 40 s, as await allows.
        await(() -> result.get() != null);
        if (!(result.get() instanceof MyDss)) {
            throw new AssertionError("SDK start failed: " + result.get());
        }
        return (MyDss) result.get();
    }

    static void stop() {
        _MyDssCore.destroy();
    }

    /** Runs the main looper until done, as the app's main thread would (the liveness SDK's tests wait so too). */
    public static void await(BooleanSupplier done) {
        // 40 s budget. Each turn runs the posted main-thread work, then sleeps 5 ms so background
        // threads such as network calls can progress.
        long end = System.currentTimeMillis() + 40000;
        // Checked before idling, so a condition already true returns without running the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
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
        // Types 1 and 2 become handleHmac and handleAuth below.
        for (byte type = 1; type <= 2; type++) {
            // a key as the service issues it, sealed under a password and opened by the native library
            byte[] key = new byte[36];
            new SecureRandom().nextBytes(key);
            long[] handle = new long[1];
            // The import must return 0; handle[0] then holds the opened key.
            assertEquals(0, DSSNativeLibraryWrapper.importEncryptedKey(label, label.length,
                    DssWrapper.seal(password, label, key), password, password.length, handle, new byte[4]));
            // Stored under the handle the account itself computes, so its keys count as open
            // without a PIN.
            KeyHandles.putHandle(user.calculateHandle(type), handle[0]);
        }
        user.handleHmac = user.calculateHandle((byte) 1);
        user.handleAuth = user.calculateHandle((byte) 2);
        return user;
    }

    /** What an account job ended with: the account or the error. */
    static final class Outcome implements DSSUserCallback {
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

        /**
         * Waits up to 40 s. user() and errorType() throw ClassCastException when the other kind of
         * result arrived.
         */
        Object get() {
            await(() -> result.get() != null);
            return result.get();
        }

        DSSUser user() {
            return (DSSUser) get();
        }

        int errorType() {
            return ((DSSError) get()).getType();
        }
    }

    /** The screen that the coordinator started (in a new task, as no activity was given), shown. */
    static <T extends Activity> T opened(Class<T> screen) {
        // Consumes the next started intent. It fails if another screen was started, or one without
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // setup() runs create, start, resume and makes it visible, so views exist for tap().
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** Digits typed on the SDK's own keypad. */
    static void type(View root, String digits) {
        int[] keys = {R.id.dsssdk_label_keyboard_digit_0, R.id.dsssdk_label_keyboard_digit_1,
                R.id.dsssdk_label_keyboard_digit_2, R.id.dsssdk_label_keyboard_digit_3, R.id.dsssdk_label_keyboard_digit_4,
                R.id.dsssdk_label_keyboard_digit_5, R.id.dsssdk_label_keyboard_digit_6, R.id.dsssdk_label_keyboard_digit_7,
                R.id.dsssdk_label_keyboard_digit_8, R.id.dsssdk_label_keyboard_digit_9};
        // The key index is the digit: '7' - '0' = 7. A non-digit character throws
        // ArrayIndexOutOfBoundsException.
        for (char c : digits.toCharArray()) {
            tap(root, keys[c - '0']);
        }
    }

    /**
     * This device registering for user@example.com on the registration screen, as the user does: the activation code
     * where one is given, then the new PIN 135790 twice.
     */
    static __ui_activities_DSSRegistrationActivity registering(String serviceUrl, String activationCode, Outcome outcome) {
        DSSUsersManager.createDSSUser("user@example.com", "ext-1", "My key", serviceUrl, "Phone", null, false, outcome);
        __ui_activities_DSSRegistrationActivity screen = opened(__ui_activities_DSSRegistrationActivity.class);
        View root = screen.getWindow().getDecorView();
        // With no activation code, the credentials step is skipped and the PIN is asked for
        // directly.
        if (activationCode != null) {
            await(() -> screen.getCurrentFragment() instanceof __ui_fragments_DSSCredentialsFragment);
            type(root, activationCode);
        }
        await(() -> screen.getCurrentFragment() instanceof __ui_fragments_DSSCreatePasswordFragment);
        // Entered twice: the new PIN, then its confirmation.
        type(root, "135790");
        type(root, "135790");
        return screen;
    }

    /** A PNG file of the QR code of the text, as a picture picked from the gallery. */
    public static File qrImage(String text) {
        try {
            File image = File.createTempFile("qr-image", ".png");
            // A backstop; callers may also delete the file themselves.
            image.deleteOnExit();
            // 300×300 pixels, matching the image below.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage png = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 300 * 300; i++) {
                // i % 300 is x and i / 300 is y; i = 301 gives (1, 1). Set modules are black (0),
                // the rest white.
                png.setRGB(i % 300, i / 300, matrix.get(i % 300, i / 300) ? 0 : 0xFFFFFF);
            }
            ImageIO.write(png, "png", image);
            return image;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static <T> T single(List<T> list) {
        assertEquals(1, list.size());
        return list.get(0);
    }
}
