/*
 * Covers registration that waits for another device's approval, and the init and verification QR
 * codes the stub server issues, read through MyDss.analyzeQR. A DssServer stub started for one
 * login and its activation code backs each test. SdkRunning.registering drives the registration
 * screens, and Outcome collects what the callbacks returned. The approval test reads the QR drawn
 * on screen back into text with ZXing, so the kid it carries can be matched to the registered
 * user.
 */
package ru.zaltevio.mydss.sdk.v2;

import static ru.zaltevio.mydss.sdk.v2.SdkRunning.opened;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.tap;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.type;
import ru.zaltevio.mydss.sdk.v2.SdkRunning.Outcome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.servers.DssServer;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSQRCodeCallback;

/** Registration awaiting another device's approval, and the service's QR codes read and activated (MyDss.analyzeQR, activate). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationQrTest {

    private static final String LOGIN = "user@example.com";
    private DssServer server;

    @Before
    public void start() throws Exception {
        SdkRunning.start(MyDss.RootCertificateType.Development);
        server = DssServer.start(0, Map.of(LOGIN, "12345678"));
    }

    @After
    public void stop() {
        SdkRunning.stop();
        server.stop();
    }

    /** The text of the QR that the image view shows. */
    private static String shownQr(ImageView view) throws Exception {
        // Casts the view's drawable to BitmapDrawable and copies its ARGB pixels row by row, with
        // the stride equal to the width.
        Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // HybridBinarizer turns the luminance into black and white; decode throws if no code is
        // found, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    @Test
    public void registrationAwaitsApprovalByAnotherDevice() throws Exception {
        // The login now needs another device's approval, so registration stops at the
        // awaiting-device fragment.
        server.requireApproval(LOGIN);
        Outcome outcome = new Outcome();
        __ui_activities_DSSRegistrationActivity screen = SdkRunning.registering(server.baseUrl, "12345678", outcome);
        SdkRunning.await(() -> screen.getCurrentFragment() instanceof __ui_fragments_DSSAwaitingDeviceFragment);
        View root = screen.getWindow().getDecorView();
        // The on-screen QR must decode to a new-device QR whose printable Device entry is this
        // phone's name.
        DSSQRCodeNewDevice shown = (DSSQRCodeNewDevice) MyDss.analyzeQR(shownQr(root.findViewById(R.id.dsssdk_qr_code_image_view)));
        assertEquals("Phone", shown.getPrintableData().get("Device"));

        tap(root, R.id.dsssdk_button_check_registration_status);
        SdkRunning.await(() -> screen.viewModel.getStateValue() == 5);   // not approved yet
        // The registration callback has not fired while approval is still pending.
        assertNull(outcome.result.get());
        // Postponing ends the flow with a user in the ApproveRequired state.
        tap(root, R.id.dsssdk_button_postpone_checking_status);
        DSSUser user = outcome.user();
        assertEquals(DSSDevice.DSSDeviceStatus.ApproveRequired, user.status);
        assertEquals("the QR names this device", user.getMyDSSKeyID(), shown.getKid());

        server.approveDevices(LOGIN);   // as another device of the account does, having scanned the QR
        Outcome approved = new Outcome();
        DSSUsersManager.checkApprovalStatus(user, false, approved);
        // checkApprovalStatus opens the registration activity again, and its status button is
        // tapped there before the approved user is read.
        __ui_activities_DSSRegistrationActivity awaiting = opened(__ui_activities_DSSRegistrationActivity.class);
        tap(awaiting.getWindow().getDecorView(), R.id.dsssdk_button_check_registration_status);
        assertEquals(DSSDevice.DSSDeviceStatus.Active, approved.user().status);
        // The stored copy must be active too, not only the user handed to the callback.
        assertEquals(DSSDevice.DSSDeviceStatus.Active, SdkRunning.single(DSSUsersManager.listStorage()).status);
    }

    /** What an init QR's activation ended with: the activated QR or the error's type. */
    private static Object activated(DSSQRCodeKinit qr, String code) {
        // Success stores the QR and error only its type, so the caller tells the two apart by the
        // value's class.
        AtomicReference<Object> result = new AtomicReference<>();
        MyDss.activate(qr, code, new DSSQRCodeCallback() {
            @Override
            public void success(DSSQRCodeKinit kinit) {
                result.set(kinit);
            }

            @Override
            public void error(DSSError error) {
                result.set(error.getType());
            }
        });
        SdkRunning.await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void initQrOpensWithTheAccountsActivationCodeOnly() {
        // initQr with false gives a QR already activated on reading; with true it needs an
        // activation code.
        DSSQRCodeKinit open = (DSSQRCodeKinit) MyDss.analyzeQR(server.initQr(LOGIN, false));
        assertTrue(open.isActivated());
        assertEquals(0, open.getContent().getInit().resultCode);
        DSSQRCodeKinit sealed = (DSSQRCodeKinit) MyDss.analyzeQR(server.initQr(LOGIN, true));
        assertFalse(sealed.isActivated());
        // A wrong code ends in error type 10 instead of success.
        assertEquals(10, activated(sealed, "654321"));
        // The same QR can still be activated with the right code after a failed attempt.
        DSSQRCodeKinit kinit = (DSSQRCodeKinit) activated(sealed, "12345678");
        assertTrue(kinit.isActivated());
        assertEquals(0, kinit.getContent().getInit().resultCode);
    }

    @Test
    public void verificationQrConfirmsTheAccountChanges() {
        Outcome outcome = new Outcome();
        // outcome.user gives the user once registration has finished.
        SdkRunning.registering(server.baseUrl, "12345678", outcome);
        DSSUser user = outcome.user();
        // A profile change on the server makes the next status update report that a QR
        // verification is required.
        server.changeProfile(LOGIN, "{\"keys\":{\"sn\":\"Surname\"},\"values\":{\"sn\":\"Ivanov\"}}");
        // The verification QR is issued for this user's kid.
        DSSQRCodeVerification qr = (DSSQRCodeVerification) MyDss.analyzeQR(server.verificationQr(user.getMyDSSKeyID()));
        Outcome updated = new Outcome();
        DSSUsersManager.updateStatus(user, updated);
        assertTrue("the changes need the QR", updated.user().qRVerificationRequired());

        Outcome accepted = new Outcome();
        // Accepting the account changes with that QR must end with the user active.
        DSSUsersManagerNonQual.acceptAccountChanges(user, qr, accepted);
        assertEquals(DSSDevice.DSSDeviceStatus.Active, accepted.user().status);
    }
}
