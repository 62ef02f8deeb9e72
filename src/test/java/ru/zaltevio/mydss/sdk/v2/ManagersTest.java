/*
 * Drives the SDK's manager classes end to end against a DssServer stub started for one login and
 * its activation code. The tests cover devices, operation history, user and key-pair backups, PFX
 * archives and policies. Each manager call takes a callback interface; the result helper answers
 * it with a dynamic proxy, waits, and fails the test on any error. Most tests start from
 * registered, so later calls run as that stored account. Before each test SdkRunning starts ahead
 * of the server, and after each test it stops ahead of the server.
 */
package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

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
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeviceApprovalCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSImportPfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoBackupCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoRestorationCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsHistoryCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicySignServerNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserBackupCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/** The managers' calls that no plugin makes: devices, history, backups, key pairs, PFX archives, the other policies. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class ManagersTest {

    /**
     * A new stub for each test, so the accounts, devices, operations and certificates one test
     * adds are not seen by the next.
     */
    private DssServer server;

    @Before
    public void start() throws Exception {
        SdkRunning.start(MyDss.RootCertificateType.Development);
        // The map gives the single known login and its activation code; registered passes the same
        // code to activate.
        server = DssServer.start(0, Map.of("user@example.com", "12345678"));
    }

    @After
    public void stop() {
        SdkRunning.stop();
        server.stop();
    }

    /** What the call handed its callback (of the SDK's interface given): success's argument(s), or "error <type>". */
    @SuppressWarnings("unchecked")
    private static <T, C> T result(Class<C> type, Consumer<C> call) {
        // Holds the outcome, and the wait below ends as soon as either callback method sets it.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept((C) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("success")) {
                // No arguments becomes the string success and one argument is kept as is. Several
                // arguments become a list, which is why newKeyPair and the PFX test index into a
                // List.
                result.set(args == null ? "success" : args.length == 1 ? args[0] : Arrays.asList(args));
            } else if (method.getName().equals("error")) {
                // args[0] is only an Object here, so getType is called reflectively. The stored
                // text begins with error so the check below can tell it from a success value.
                result.set("error " + args[0].getClass().getMethod("getType").invoke(args[0]));
            }
            // A proxy may be asked for hashCode or equals, so they get workable answers: 0, and
            // identity with the proxy. Every other method, including the void callbacks, returns
            // null.
            return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null;
        }));
        SdkRunning.await(() -> result.get() != null);
        // An error outcome becomes an AssertionError carrying the error type, so callers only
        // receive success values.
        if (String.valueOf(result.get()).startsWith("error ")) {
            throw new AssertionError(result.get());
        }
        return (T) result.get();
    }

    /** This device registered for user@example.com without the screens: created, activated, stored and confirmed. */
    private DSSUser registered() {
        // Creation alone does not activate the user. The code must be the one the server was
        // started with, and a type of 0 is what these tests take as success.
        DSSUser created = result(DSSUserCallback.class, cb -> DSSUsersManagerNonQual.createDSSUser(
                "user@example.com", "ext-1", server.baseUrl, "Phone", null, cb));
        assertEquals(0, created.activate("12345678").getType());
        // store names the key and sets its PIN; the user it returns, not created, is what the
        // tests go on with.
        return result(DSSUserCallback.class, cb -> DSSUsersManagerNonQual.store(created, "My key", "135790", cb));
    }

    private static Map<String, DSSDevice> devices(DSSUser user) {
        DSSDevice[] devices = result(DSSDevicesNetworkCallback.class, cb -> DSSDevicesManager.listDevices(user, cb));
        // Keyed by kid; Collectors.toMap throws IllegalStateException if two listed devices share
        // a kid.
        return Arrays.stream(devices).collect(Collectors.toMap(DSSDevice::getMyDSSKeyID, device -> device));
    }

    /** DSSDevicesManager's approval screen: the other device's QR picked from the gallery, then the user's choice. */
    private static DSSDevicesManager.Action decide(DSSUser user, String kid, int button) {
        // Grants the camera permission before the approval screen starts, although the QR is then
        // supplied from a file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return result(DSSDeviceApprovalCallback.class, cb -> {
            DSSDevicesManager.processAwaitingDevice(user, cb);
            // processAwaitingDevice only starts the activity; the test takes that intent and
            // builds the activity from it itself.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            __ui_activities_DSSAwaitingDeviceActivity screen = Robolectric.buildActivity(__ui_activities_DSSAwaitingDeviceActivity.class, intent).setup().get();
            // Runs pending main-looper work so the screen has finished setting up before the pick
            // button is clicked.
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.dsssdk_button_pick_qr).performClick();
            Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
            // A newDev QR whose kid is the awaiting device's own, so the decision applies to that
            // device.
            String qr = "{\"type\":\"newDev\",\"data\":{\"keys\":{\"kid\":\"Device\"},\"values\":{\"kid\":\"" + kid + "\"}}}";
            shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(SdkRunning.qrImage(qr))));
            // The confirm and decline buttons are clicked only once the profile fragment is
            // showing.
            SdkRunning.await(() -> screen.getCurrentFragment() instanceof __ui_fragments_DSSProfileFragment);
            // button is the confirm or decline id, and the callback answers with the matching
            // Action.
            screen.findViewById(button).performClick();
        });
    }

    @Test
    public void devicesListedApprovedRejectedAndDeleted() {
        DSSUser user = registered();
        // Two awaiting devices besides the registered one, so the listed key set must hold exactly
        // three kids.
        String tablet = server.addAwaitingDevice("user@example.com", "Tablet");
        String laptop = server.addAwaitingDevice("user@example.com", "Laptop");
        Map<String, DSSDevice> listed = devices(user);
        assertEquals(Set.of(user.getMyDSSKeyID(), tablet, laptop), listed.keySet());
        assertEquals(DSSDevice.DSSDeviceStatus.ApproveRequired, listed.get(tablet).getStatus());

        assertEquals(DSSDevicesManager.Action.Approve, decide(user, tablet, R.id.dsssdk_button_confirm_changes));
        assertEquals(DSSDevicesManager.Action.Reject, decide(user, laptop, R.id.dsssdk_button_decline_changes));
        listed = devices(user);
        assertEquals(DSSDevice.DSSDeviceStatus.Active, listed.get(tablet).getStatus());
        assertEquals(DSSDevice.DSSDeviceStatus.Rejected, listed.get(laptop).getStatus());

        DSSDevice approved = listed.get(tablet);
        // revoke's success takes no arguments, so result yields the literal string success.
        assertEquals("success", result(DSSNetworkCallback.class, cb -> DSSDevicesManager.revoke(user, approved, cb)));
        assertFalse(devices(user).containsKey(tablet));
    }

    /** Settled operations come newest first, a page of the size asked from the bookmark (the offset) given. */
    @Test
    public void operationsHistoryPagesThroughTheSettledOperations() {
        DSSUser user = registered();
        for (int i = 0; i < 2; i++) {
            // Each added operation is answered with a request that carries only its id; once
            // confirmOperation succeeds it counts toward the history total below.
            String id = server.addOperation("user@example.com", "SignDocument", null, Map.of());
            DSSOperationsManager.ApproveRequest decline = new DSSOperationsManager.ApproveRequest.Builder().operationId(id).build(user);
            assertEquals("success", result(DSSNetworkCallback.class, cb -> DSSOperationsManager.confirmOperation(user, decline, cb)));
        }
        // Bookmark 0 and a page size of 1: the total still counts both operations, and the single
        // record on the page is the newer one, id 2.
        DSSOperationsHistory newest = result(DSSOperationsHistoryCallback.class, cb -> DSSUsersManager.getOperationsHistory(user, 0, 1, new int[]{3}, cb));
        assertEquals(2, newest.getTotalCount());
        assertEquals(2, SdkRunning.single(newest.listRecords()).getId());
        // The previous page's bookmark is passed back as the offset to get the next, older record,
        // id 1.
        DSSOperationsHistory next = result(DSSOperationsHistoryCallback.class,
                cb -> DSSUsersManager.getOperationsHistory(user, newest.getBookmark(), 1, new int[]{3}, cb));
        DSSOperationsHistory.AuditRecord oldest = SdkRunning.single(next.listRecords());
        assertEquals(1, oldest.getId());
        assertEquals(3, oldest.getOperationCode());
    }

    @Test
    public void userBackedUpAndRestored() {
        DSSUser user = registered();
        // The same password creates and opens the backup. The restored user must carry the
        // original kid and be active and ready to sign without going through store.
        String backup = result(DSSUserBackupCallback.class, cb -> DSSUsersManagerNonQual.createBackup(user, "recovery", cb));
        // the restored keys sign the status request (kAuth) and open kConf
        DSSUser restored = result(DSSUserCallback.class, cb -> DSSUsersManagerNonQual.restoreBackup(backup, "recovery", cb));
        assertEquals(user.getMyDSSKeyID(), restored.getMyDSSKeyID());
        assertEquals(DSSDevice.DSSDeviceStatus.Active, restored.status);
        assertTrue(restored.isReadyToSign());
    }

    private static KeyInfo newKeyPair(DSSUser user) {
        List<?> made = result(DSSKeyInfoCallback.class, cb -> DSSKeysManagerNonQual.createKeyPair(user, cb));
        // createKeyPair's success passes two arguments, so result returns a list and the KeyInfo
        // is its second element.
        return (KeyInfo) made.get(1);
    }

    @Test
    public void keyPairMadeBackedUpAndRestored() {
        // Builds an account for kid k1 pointing at the stub directly instead of registering it.
        DSSUser user = SdkRunning.account("k1", server.baseUrl);
        KeyInfo key = newKeyPair(user);
        // The account starts with no keys, so the new pair must be the only one listed for it.
        assertEquals(List.of(key), DSSKeysManagerNonQual.getKeysForUser(user));
        String backup = result(DSSKeyInfoBackupCallback.class, cb -> DSSKeysManagerNonQual.createBackup(key, "recovery", cb));

        // deleted: the container and its record
        assertEquals(0, DSSKeysManagerNonQual.deleteKeyPair(key).getType());
        assertEquals(List.of(), DSSKeysManagerNonQual.getKeysForUser(user));
        KeyInfo restored = result(DSSKeyInfoRestorationCallback.class, cb -> DSSKeysManagerNonQual.restoreBackup(backup, "recovery", cb));
        // After restoring, the one key is the whole of listKeys. getKeysSourceIdentifier with a
        // null second argument reports localGeneric.
        assertEquals(List.of(restored), DSSKeysManagerNonQual.listKeys());
        assertEquals(KeysSourceIdentifier.localGeneric, DSSKeysManagerNonQual.getKeysSourceIdentifier(user, null));
    }

    private static DSSCertificate certificate(DSSUser user, String id) {
        DSSCertificate[] all = result(DSSCertificatesNetworkCallback.class, cb -> DSSCertificatesManager.listCertificates(user, cb));
        // Requests are matched by request id and other types by certificate id, so one helper
        // finds both the request and the issued certificate. orElseThrow fails the test if the id
        // is not listed.
        return Arrays.stream(all).filter(c -> id.equals(c.getType() == DSSCertificate.Type.Req ? c.getDssCertificateRequestId()
                : c.getDssCertificateId())).findFirst().orElseThrow();
    }

    /** A client certificate's keys archived at the service as a PFX, brought back to the device, and the archive deleted. */
    @Test
    public void pfxExportedImportedAndDeleted() throws Exception {
        DSSUser user = registered();
        DSSCertificate request = certificate(user, server.addCertificateRequest("user@example.com", "Ivanov"));
        KeyInfo key = newKeyPair(user);
        List<?> signed = result(DSSSignCertificateRequestCallback.class,
                cb -> BaseDSSCertificatesManagerNonQual.signCertificateRequest(user, request, key, new KeysSourceLocalGeneric(), cb));
        DSSCertificate issued = (DSSCertificate) signed.get(1);
        // The returned user is not needed; result still fails the test if installing reports an
        // error.
        result(DSSUserCallback.class, cb -> BaseDSSCertificatesManagerNonQual.installCertificate(user, issued, cb));
        // pfx-password protects the archive, and the same password is given to importPfx below.
        assertEquals("success", result(DSSExportPfxCallback.class, cb -> BaseDSSCertificatesManagerNonQual.exportPfx(user, issued, null, "pfx-password", cb)));

        // the keys leave this device
        KeyInfo installed = SdkRunning.single(DSSKeysManagerNonQual.getKeysForUser(user));
        assertEquals(0, DSSKeysManagerNonQual.deleteKeyPair(installed).getType());
        DSSCertificate archived = certificate(user, issued.getDssCertificateId());
        // After the local key is deleted, the listed certificate must still show as archived at
        // the service.
        assertTrue(archived.isArchived());
        assertEquals("success", result(DSSImportPfxCallback.class, cb -> BaseDSSCertificatesManagerNonQual.importPfx(user, archived, null, "pfx-password", cb)));
        // Importing the archive must leave the certificate counted as installed for the user
        // again.
        assertTrue(BaseDSSCertificatesManagerNonQual.isCertificateInstalled(user, archived));

        assertEquals("success", result(DSSDeletePfxCallback.class, cb -> BaseDSSCertificatesManagerNonQual.deletePfx(user, archived, cb)));
        // Once the archive is deleted, the listed certificate no longer shows as archived.
        assertFalse(certificate(user, issued.getDssCertificateId()).isArchived());
    }

    @Test
    public void policyByAddressAndExtendedSignServerPolicy() {
        // The general policy is asked for by address alone, before any user is registered.
        DSSParams params = result(DSSPolicyNetworkCallback.class, cb -> DSSPolicyManager.getDSSParams(server.baseUrl, cb));
        assertEquals(8, params.getActivationCodeLength());
        DSSUser user = registered();
        // The extended sign-server policy is asked for as a registered user; its first CA policy's
        // first template must be named Signing.
        DSSSignServerParams extended = result(DSSPolicySignServerNetworkCallback.class, cb -> DSSPolicyManager.getDSSSignParamsExtended(user, cb));
        assertEquals("Signing", extended.getCaPolicies()[0].getTemplateInfos()[0].getName());
    }
}
