/*
 * Launches the SDK's screens and finishes their flows through CallbackInvoker. Each start method
 * builds an intent for one activity class and puts its arguments in extras keyed dsssdk_extra_*,
 * sending enum values as their names. It then goes through start, which records the account in
 * user and launches from the given activity or from appContext. The finish and deliver methods
 * take the callback saved by the starting manager with extractCallback and cast it to the type
 * they need. A flow must therefore end in the method matching the callback its starter saved, or
 * the cast throws ClassCastException.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import ru.zaltevio.mydss.sdk.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeviceApprovalCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignResultNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * Base of the screens' coordinator (SessionCoordinator): starts the SDK's activities with the
 * extras that their view models read, keeps the account that the screen works on, and hands the
 * screens' results to the callback saved by the manager that started them.
 */
abstract class __ui_BaseCoordinator extends CallbackInvoker {

    /**
     * Sent as name() in the desired-action extra, so renaming a constant changes the string the
     * screen receives.
     */
    enum Action {
        SubmitPassword, ChangeProtectionMethod, SignCertificateRequest, InstallCertificate,
        AcceptAccountChanges, Revoke, RestoreFromBackup
    }

    /**
     * Also sent by name, in the registration-way extra.
     */
    enum RegistrationWay {
        Online, AnotherDevice, KInit
    }

    /**
     * With a null activity both screen and start use this context, so it must be set before any
     * such call.
     */
    protected Context appContext;

    /** The account of the screen being shown; null while a new one is being registered. */
    private DSSUser user;

    DSSUser getUser() {
        return user;
    }

    /** Starts screen from activity, or from the application context in a new task when there is none. */
    private void start(Activity activity, DSSUser user, Intent intent) {
        // Recorded before launching; registration and the security warnings pass null, so getUser
        // returns null on those screens.
        this.user = user;
        if (activity == null) {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    private Intent screen(Activity activity, Class<?> screen) {
        return new Intent(activity != null ? activity : appContext, screen);
    }

    /**
     * Starts with no recorded account; the kind of registration travels as the name of way in
     * dsssdk_extra_registration_way.
     */
    void startRegistration(Activity activity, String kid, String uid, String userName, String serviceUrl,
                           String alias, PushNotificationData data, boolean setupBiometry, String parentUserName,
                           float timeoutSeconds, RegistrationWay way, DSSQRCodeKinit qrCodeKinit) {
        start(activity, null, screen(activity, __ui_activities_DSSRegistrationActivity.class)
                .putExtra("dsssdk_extra_kid", kid)
                .putExtra("dsssdk_extra_uid", uid)
                .putExtra("dsssdk_extra_user_name", userName)
                .putExtra("dsssdk_extra_service_url", serviceUrl)
                .putExtra("dsssdk_extra_alias", alias)
                .putExtra("dsssdk_extra_push_data", data)
                .putExtra("dsssdk_extra_setup_biometry", setupBiometry)
                .putExtra("dsssdk_extra_parent_user_name", parentUserName)
                .putExtra("dsssdk_extra_registration_way", way.name())
                .putExtra("dsssdk_extra_qr_code_kinit", qrCodeKinit));
    }

    /** The registration screen, opened on the awaiting-approval step of an account already stored. */
    void startAwaitingApproval(Activity activity, DSSUser user, float timeoutSeconds) {
        // The intent carries no extras; the account is recorded in user instead.
        start(activity, user, screen(activity, __ui_activities_DSSRegistrationActivity.class));
    }

    void startCommonOperation(Activity activity, DSSUser user, Action action, DSSCertificate certificate,
                              KeysSourceIdentifier keysSourceIdentifier, boolean passwordRequired,
                              boolean shouldUpdatePolicy) {
        // The cast selects the Parcelable overload of putExtra; a keysSourceIdentifier that is not
        // Parcelable fails here with ClassCastException, while null passes.
        start(activity, user, screen(activity, __ui_activities_DSSCommonActivity.class)
                .putExtra("dsssdk_extra_desired_action", action.name())
                .putExtra("dsssdk_extra_certificate_request", certificate)
                .putExtra("dsssdk_extra_keys_source_identifier", (android.os.Parcelable) keysSourceIdentifier)
                .putExtra("dsssdk_extra_is_password_required", passwordRequired)
                .putExtra("dsssdk_extra_should_update_policy", shouldUpdatePolicy));
    }

    void startRenew(Activity activity, DSSUser user, String keyName, String deviceName) {
        // Key name and device name travel as extras for the renewal screen.
        start(activity, user, screen(activity, __ui_activities_DSSRenewActivity.class)
                .putExtra("dsssdk_extra_key_name", keyName)
                .putExtra("dsssdk_extra_device_name", deviceName));
    }

    void startAwaitingDevice(Activity activity, DSSUser user) {
        start(activity, user, screen(activity, __ui_activities_DSSAwaitingDeviceActivity.class));
    }

    void startSigning(Activity activity, DSSUser user, ArrayList<String> documentIds,
                      DSSOperationsManager.SignParams signParams, boolean offline) {
        // putStringArrayListExtra needs an ArrayList, hence the parameter type rather than a plain
        // List.
        start(activity, user, screen(activity, __ui_activities_DSSOperationActivity.class)
                .putStringArrayListExtra("dsssdk_extra_document_ids", documentIds)
                .putExtra("dsssdk_extra_sign_params", signParams)
                .putExtra("dsssdk_extra_is_signing_offline", offline));
    }

    void startConfirmation(Activity activity, DSSUser user, String operationId, String[] documentIds,
                           DSSOperationsManager.SignMode signMode, boolean useHardwareCertToSign,
                           boolean alwaysAskLocalCertificate, boolean askCertificates) {
        // useHardwareCertToSign goes under the check-certificate key, and signMode goes as its
        // name.
        start(activity, user, screen(activity, __ui_activities_DSSOperationActivity.class)
                .putExtra("dsssdk_extra_operation_id", operationId)
                .putExtra("dsssdk_extra_operation_document_ids", documentIds)
                .putExtra("dsssdk_extra_sign_mode", signMode.name())
                .putExtra("dsssdk_extra_check_certificate", useHardwareCertToSign));
    }

    void showSecurityWarnings(Activity activity, boolean developmentMode, boolean rootWarning,
                              boolean noAntivirus, boolean spyApps) {
        // Opened with no recorded account, so getUser is null while the warnings show.
        start(activity, null, screen(activity, __ui_activities_DSSSecurityWarningsActivity.class)
                .putExtra("dsssdk_extra_is_development_mode", developmentMode)
                .putExtra("dsssdk_extra_is_root_warning", rootWarning)
                .putExtra("dsssdk_extra_no_antivirus", noAntivirus)
                .putExtra("dsssdk_extra_spy_apps", spyApps));
    }

    /** The warnings were accepted: initialization goes on with the TLS settings and ends in success. */
    void finishSecurityCheck() {
        // Consumes the saved callback, which must be the initialization callback; applyTlsSettings
        // then carries initialization on.
        _MyDssCore.getInstance().applyTlsSettings((_MyDssCore.InitializationCallback) extractCallback());
    }

    void finishWithUser(DSSUser user) {
        finishWithSuccess((DSSUserCallback) extractCallback(), user);
    }

    void finishWithRenewedUser(DSSUser user) {
        // Renewal finishes exactly like any other user result.
        finishWithUser(user);
    }

    void finishWithCertificate(DSSUser user, DSSCertificate certificate, KeysSource keysSource) {
        finishWithSuccess((DSSSignCertificateRequestCallback) extractCallback(), user, certificate, keysSource);
    }

    void deliverSignResults(DSSOperationsManager.SignResults[] results) {
        finishWithSuccess((DSSSignResultNetworkCallback) extractCallback(), results);
    }

    /** An approve request goes to success() or error() by the errors it carries. */
    void deliverApproveRequest(DSSOperationsManager.ApproveRequest request) {
        finishWithResult((DSSApproveRequestNetworkCallback) extractCallback(), request);
    }

    void deliverApproveError(DSSOperationsManager.ApproveRequest request) {
        // Same route as deliverApproveRequest, so a request holding errors still reaches error()
        // through it.
        deliverApproveRequest(request);
    }

    void notifyApproveRequestError(DSSOperationsManager.ApproveRequest request) {
        // Another route into deliverApproveRequest.
        deliverApproveRequest(request);
    }

    void notifyDeviceActionSuccess(DSSDevicesManager.Action action) {
        // Hands the device action that succeeded to the saved DSSDeviceApprovalCallback.
        finishWithSuccess((DSSDeviceApprovalCallback) extractCallback(), action);
    }
}
