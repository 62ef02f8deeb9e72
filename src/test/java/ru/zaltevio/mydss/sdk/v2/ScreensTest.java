/*
 * Opens the SDK's screens through the same entry points the managers use and drives them with taps
 * and typed PINs on Robolectric, then checks the outcome each screen hands to its callback. Before
 * each test the SDK starts fresh and a local DSS server starts with one account and its activation
 * code. register() runs the registration screen, and the later tests build on the account it
 * returns. PDF rendering is shadowed so document pages can be opened and laid out, and helpers
 * find dialogs by tag, list pending operations, and open the operation screen for the one pending
 * operation.
 */
package ru.zaltevio.mydss.sdk.v2;

import static ru.zaltevio.mydss.sdk.v2.SdkRunning.idle;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.opened;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.tap;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.type;
import ru.zaltevio.mydss.sdk.v2.SdkRunning.Outcome;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.pdf.PdfRendererShadows;
import stubs.servers.DssServer;

import ru.zaltevio.mydss.sdk.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsNetworkCallback;

/**
 * The SDK's screens, opened through the coordinator as the SDK's managers open them, and driven as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PdfRendererShadows.ShadowPdfRenderer.class, PdfRendererShadows.ShadowPage.class})
public class ScreensTest {

    // Started before each test on a free port, and stopped after it.
    private DssServer server;

    @Before
    public void start() throws Exception {
        // The SDK starts with the development root certificate type; stop() undoes both starts
        // after every test.
        SdkRunning.start(MyDss.RootCertificateType.Development);
        server = DssServer.start(0, Map.of("user@example.com", "12345678"));
    }

    @After
    public void stop() {
        SdkRunning.stop();
        server.stop();
    }

    // Finds the dialog fragment by tag and returns its Dialog; a tag with no fragment ends in a
    // NullPointerException.
    private static Dialog dialog(FragmentActivity screen, String tag) {
        return ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    // Saves an initialization callback with the coordinator and then shows the warnings screen;
    // the callback records continued on success, or error followed by the error type, for the test
    // to read after a tap.
    private static void warn(AtomicReference<String> outcome) {
        SessionCoordinator.getInstance().saveCallback(new _MyDssCore.InitializationCallback() {
            @Override
            public void success() {
                outcome.set("continued");
            }

            @Override
            public void onAppearanceReady(Appearance appearance) {
            }

            @Override
            public void error(DSSError e) {
                outcome.set("error " + e.getType());
            }
        });
        SessionCoordinator.getInstance().showSecurityWarnings(null, false, true, false, false);
    }

    @Test
    public void securityWarningContinuesOrBlocksTheSdk() {
        AtomicReference<String> outcome = new AtomicReference<>();
        warn(outcome);
        __ui_activities_DSSSecurityWarningsActivity screen = opened(__ui_activities_DSSSecurityWarningsActivity.class);
        // Tapping yes in the warning dialog must let the SDK continue and finish the screen.
        tap(dialog(screen, "dialog_security_warning_fragment_tag").getWindow().getDecorView(), R.id.dsssdk_button_yes);
        assertEquals("continued", outcome.get());
        assertTrue(screen.isFinishing());

        // A second round answers no: the callback gets error type 27, and the screen stays open
        // and shows its blocking reason.
        warn(outcome);
        screen = opened(__ui_activities_DSSSecurityWarningsActivity.class);
        tap(dialog(screen, "dialog_security_warning_fragment_tag").getWindow().getDecorView(), R.id.dsssdk_button_no);
        assertEquals("error 27", outcome.get());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.dsssdk_label_blocking_reason).getVisibility());
    }

    /** An account whose service sent profile changes that a verification QR must confirm. */
    private static DSSUser accountWithChanges() {
        DSSUser user = SdkRunning.account("k1", "https://127.0.0.1:1/");
        // NotVerified with nonceRequired set makes acceptAccountChanges ask for confirmation, and
        // the profile has two entries in both keys and values, matching the two rows the changes
        // list shows.
        user.status = DSSDevice.DSSDeviceStatus.NotVerified;
        user.nonceRequired = true;
        user.profile = "{\"keys\":{\"sn\":\"Фамилия\",\"tel\":\"Телефон\"},\"values\":{\"sn\":\"Иванов\",\"tel\":\"+70000000000\"}}";
        return user;
    }

    @Test
    public void profileChangesDeclinedEndWithError32() {
        Outcome outcome = new Outcome();
        // Declining the listed changes must end the flow with error type 32.
        DSSUsersManager.acceptAccountChanges(null, accountWithChanges(), outcome);
        __ui_activities_DSSCommonActivity screen = opened(__ui_activities_DSSCommonActivity.class);
        assertEquals("the changes are listed", 2,
                ((RecyclerView) screen.findViewById(R.id.dsssdk_recycler_view_profile)).getAdapter().getItemCount());
        tap(screen.getWindow().getDecorView(), R.id.dsssdk_button_decline_changes);
        assertEquals(32, outcome.errorType());
    }

    /** Accepting the changes asks for the verification QR; the scanner's camera decodes QR codes alone, and it reads one picked from the gallery. */
    @Test
    public void acceptedProfileChangesAskForAQrReadFromAnImage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Outcome outcome = new Outcome();
        DSSUsersManager.acceptAccountChanges(null, accountWithChanges(), outcome);
        __ui_activities_DSSCommonActivity screen = opened(__ui_activities_DSSCommonActivity.class);
        tap(screen.getWindow().getDecorView(), R.id.dsssdk_button_confirm_changes);
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof __ui_fragments_DSSScannerFragment);
        // A CODE_128 barcode, not a QR, is turned into ARGB pixels, black for set modules and
        // white for the rest; pixel i is column i % width and row i / width.
        BitMatrix bars = new MultiFormatWriter().encode("abc", BarcodeFormat.CODE_128, 300, 60);
        int[] pixels = new int[bars.getWidth() * bars.getHeight()];
        for (int i = 0; i < pixels.length; i++) pixels[i] = bars.get(i % bars.getWidth(), i / bars.getWidth()) ? 0xFF000000 : 0xFFFFFFFF;
        DecoratedBarcodeView camera = screen.findViewById(R.id.view_barcode_scanner);
        // The scanner view's own decoder factory must return null for this barcode.
        assertNull("the camera decodes QR codes alone", camera.getBarcodeView().getDecoderFactory().createDecoder(Map.of())
            .decode(new RGBLuminanceSource(bars.getWidth(), bars.getHeight(), pixels)));

        // The pick button starts a GET_CONTENT request, which is answered with a file URI of an
        // image holding the QR below.
        tap(screen.getWindow().getDecorView(), R.id.dsssdk_button_pick_qr);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        String qr = "{\"type\":\"unknown\",\"kid\":\"k2\"}";
        File image = SdkRunning.qrImage(qr);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // A QR whose type is unknown ends the flow with error type 33, and the error message is
        // the QR text itself.
        assertEquals("a QR of no known type", 33, outcome.errorType());
        assertEquals(qr, ((DSSError) outcome.result.get()).getMessage());
        // The QR image file is deleted once the flow has read it.
        Files.delete(image.toPath());
    }

    /** Registers this device for user@example.com on the registration screen, as the user does: activation code, then PIN twice. */
    private DSSUser register() {
        Outcome outcome = new Outcome();
        // SdkRunning.registering opens the screen for the server's URL with the activation code;
        // the test then waits for a callback result and checks that the screen finished.
        __ui_activities_DSSRegistrationActivity screen = SdkRunning.registering(server.baseUrl, "12345678", outcome);
        SdkRunning.await(() -> outcome.result.get() != null);
        assertTrue(screen.isFinishing());
        return (DSSUser) outcome.result.get();
    }

    @Test
    public void registrationTakesTheActivationCodeAndANewPassword() {
        DSSUser user = register();
        assertEquals(DSSDevice.DSSDeviceStatus.Active, user.status);
        assertTrue(user.isReadyToSign());
        // The account found in storage has the key id of the account just registered.
        assertEquals(user.getMyDSSKeyID(), SdkRunning.single(DSSUsersManager.listStorage()).getMyDSSKeyID());
    }

    @Test
    public void credentialsScreenCountsAWrongPinAndTakesTheRightOne() {
        DSSUser user = register();
        KeyHandles.removeUserHandles(user);   // the keys left memory: the PIN opens them again
        Outcome outcome = new Outcome();
        // submitPassword opens the common screen on the credentials fragment, since the keys are
        // no longer in memory.
        DSSUsersManager.submitPassword(null, user, outcome);
        __ui_activities_DSSCommonActivity screen = opened(__ui_activities_DSSCommonActivity.class);
        View root = screen.getWindow().getDecorView();
        assertTrue(screen.getCurrentFragment() instanceof __ui_fragments_DSSCredentialsFragment);
        // A wrong PIN shows the error label and counts one wrong attempt in the view model, and it
        // leaves the callback without a result.
        type(root, "111111");
        assertEquals(View.VISIBLE, root.findViewById(R.id.dsssdk_label_password_error).getVisibility());
        assertEquals(1, ((__ui_viewmodels_DSSViewModelWithUser) screen.viewModel).getWrongNumberOfAttempts());
        assertNull(outcome.result.get());
        // The second PIN is accepted, and the callback gets an account that is ready to sign.
        type(root, "135790");
        SdkRunning.await(() -> outcome.result.get() != null);
        assertTrue(((DSSUser) outcome.result.get()).isReadyToSign());
    }

    /** The operations awaiting the user at the service. */
    private static DSSOperation[] pending(DSSUser user) {
        // The answer holds either the operations or a network error, so an error makes the cast
        // after the wait throw ClassCastException.
        AtomicReference<Object> answer = new AtomicReference<>();
        DSSOperationsManager.getOperationsList(user, (DSSOperationsManager.OperationType) null, null, new DSSOperationsNetworkCallback() {
            @Override
            public void success(DSSOperation[] operations) {
                answer.set(operations);
            }

            @Override
            public void error(DSSNetworkError error) {
                answer.set(error);
            }
        });
        SdkRunning.await(() -> answer.get() != null);
        return (DSSOperation[]) answer.get();
    }

    /** The operation screen, opened for the service's only pending operation; outcome gets the approve request. */
    private static __ui_activities_DSSOperationActivity confirmation(DSSUser user, AtomicReference<Object> outcome) {
        // SdkRunning.single takes the one pending operation; the callback stores the approve
        // request on success, and otherwise error followed by the online confirmation result.
        DSSOperationsManager.confirmOperation(null, user, SdkRunning.single(Arrays.asList(pending(user))),
                DSSOperationsManager.SignMode.Online, false, false, new DSSApproveRequestNetworkCallback() {
                    @Override
                    public void success(DSSOperationsManager.ApproveRequest request) {
                        outcome.set(request);
                    }

                    @Override
                    public void error(DSSOperationsManager.ApproveRequest request) {
                        outcome.set("error " + request.getOnlineConfirmationResult());
                    }
                });
        __ui_activities_DSSOperationActivity screen = opened(__ui_activities_DSSOperationActivity.class);
        // The activity shows the operation fragment only once the operation is loaded, so the
        // helper waits for it.
        SdkRunning.await(() -> screen.getCurrentFragment() instanceof __ui_fragments_DSSOperationFragment);
        return screen;
    }

    private static __ui_viewmodels_DSSOperationViewModel model(__ui_activities_DSSOperationActivity screen) {
        return (__ui_viewmodels_DSSOperationViewModel) screen.viewModel;
    }

    @Test
    public void operationScreenListsThePreviewsAndConfirmsOrDeclines() throws Exception {
        DSSUser user = register();
        String certificate = server.addCertificate("user@example.com", "Ivanov");
        // A minimal PDF whose page tree has Count 2, encoded in ISO-8859-1 so each character is
        // one byte; the pages list must show both pages.
        byte[] pdf = ("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1);
        // The operation carries the PDF and a text file, which gives the documents list two rows.
        server.addOperation("user@example.com", "SignDocument", certificate, Map.of("contract.pdf", pdf, "terms.txt", "terms".getBytes(StandardCharsets.UTF_8)));
        AtomicReference<Object> outcome = new AtomicReference<>();
        __ui_activities_DSSOperationActivity screen = confirmation(user, outcome);
        RecyclerView documents = screen.findViewById(R.id.dsssdk_recyclerView);
        assertEquals(2, documents.getAdapter().getItemCount());

        // the PDF opens in its printable view, downloaded from the service; opened again after back, it is drawn again
        documents.measure(0, 0);
        // The list is measured and laid out at 1000 x 4000 so that findViewByPosition has row
        // views to return.
        documents.layout(0, 0, 1000, 4000);
        // The document order depends on a Map.of, whose iteration order is unspecified, so the
        // PDF's row is found by its document info.
        int pdfAt = model(screen).getOperation().getDocuments()[0].getDocumentInfo().equals("contract.pdf") ? 0 : 1;
        // The PDF is opened twice, with a back press in between, so the second opening must
        // download and draw it again.
        for (int opening = 0; opening < 2; opening++) {
            tap(documents.getLayoutManager().findViewByPosition(pdfAt), R.id.dsssdk_document_button_more_details);
            assertTrue(screen.getCurrentFragment() instanceof __ui_fragments_DSSDocumentFragment);
            SdkRunning.await(() -> !model(screen).getPdfPagesForCurrentDocument().isEmpty());
            // The first page file must be the PDF sent to the server, byte for byte.
            assertArrayEquals(pdf, Files.readAllBytes(model(screen).getPdfPagesForCurrentDocument().get(0).toPath()));
            idle();
            RecyclerView pages = screen.findViewById(R.id.dsssdk_recycler_view_pages);
            assertEquals("both pages listed", 2, pages.getAdapter().getItemCount());
            pages.measure(0, 0);
            pages.layout(0, 0, 1000, 4000);
            idle();
            // No message dialog means the pages opened and were drawn without an error.
            assertNull("pages opened and drawn", screen.getSupportFragmentManager().findFragmentByTag("dialog_message_fragment_tag"));
            screen.onBackPressed();
            idle();
            assertTrue(screen.getCurrentFragment() instanceof __ui_fragments_DSSOperationFragment);
        }

        tap(screen.getWindow().getDecorView(), R.id.dsssdk_button_confirm_operation);
        SdkRunning.await(() -> outcome.get() != null);
        // Confirming signs both documents, and the server then has no pending operation left.
        assertEquals(2, ((DSSOperationsManager.ApproveRequest) outcome.get()).getConfirmedDocuments().size());
        assertEquals("signed and settled", 0, pending(user).length);

        // A second operation with one text file is opened, this time to be declined.
        server.addOperation("user@example.com", "SignDocument", certificate, Map.of("terms.txt", "terms".getBytes(StandardCharsets.UTF_8)));
        outcome.set(null);
        __ui_activities_DSSOperationActivity declining = confirmation(user, outcome);
        tap(declining.getWindow().getDecorView(), R.id.dsssdk_button_decline_operation);
        // Declining asks again in a message dialog, and its primary action carries the decline
        // out.
        tap(dialog(declining, "dialog_message_fragment_tag").getWindow().getDecorView(), R.id.dsssdk_button_primary_action);
        SdkRunning.await(() -> outcome.get() != null);
        // A declined operation's request has null confirmed documents, and nothing stays pending
        // at the server.
        assertNull("nothing confirmed", ((DSSOperationsManager.ApproveRequest) outcome.get()).getConfirmedDocuments());
        assertEquals("declined and settled", 0, pending(user).length);
    }
}
