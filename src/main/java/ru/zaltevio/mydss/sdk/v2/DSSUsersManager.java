package ru.zaltevio.mydss.sdk.v2;

import android.app.Activity;

import java.util.List;

import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsHistoryCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * The main entry point for working with users. This class can be used:
 * <ul>
 * <li>To list stored DSS users.
 * <li>To get status of any stored user.
 * <li>To rename users.
 * <li>To instantiate new users.
 * <li>To renew certificates of any stored user.
 * <li>To deactivate stored user (the revocation operation).
 * </ul>
 * <p>
 * The procedures that imply using of network or UI are being implemented asynchroneously.
 * The results are to be retrieved by means of coder-provided callbacks.
 */
public final class DSSUsersManager extends CallbackInvoker {

    // region public API

    /**
     * Lists all the users that are stored by the module.
     * @return All the stored DSS users.
     */
    static public List<DSSUser> listStorage() {
        DssLog.invoked(TAG, "listStorage()");
        // Each call loads the users from storage again, so objects returned by separate calls are
        // separate instances.
        return _StorageManager.getInstance().loadUsers();
    }

    /**
     * Renames the given user. Will fail if it is attempted to rename to already existing user's name.
     * @param user User to rename. The field {@link DSSUser#keyName} is updated and restored if saving fails.
     * @param newName New unique (within module instance) name of user.
     * @return The operation result.
     */
    static public DSSError rename(DSSUser user, String newName) {
        DssLog.invoked(TAG, "rename() for " + user + " to " + newName);

        // A user without a storage key has no stored record to update, so renaming fails with code
        // 9 before any storage access.
        if (user.id == null || user.id.isEmpty())
            return new DSSError(DSSError.DSS_ERROR_USER_NOT_FOUND);

        // Empty names are rejected with code 3; a null name is not checked here and would throw on
        // isEmpty().
        if (newName.isEmpty())
            return new DSSError(DSSError.DSS_ERROR_NAME_EMPTY);

        List<DSSUser> users = _StorageManager.getInstance().loadUsers();

        // Duplicate-name check: another stored record with the same name is a conflict, but the
        // user's own record (same storageKey) is skipped, so renaming a user to its current name
        // is allowed.
        for(DSSUser u : users) {
            if (u.keyName.equals(newName) && ! u.id.equals(user.id))
                return new DSSError(DSSError.DSS_ERROR_NAME_EXISTS);
        }

        // The name is set on the passed object before saving because updateRecord2 persists the
        // user as given; on failure the old name is put back so the caller's object still matches
        // storage.
        String oldName = user.keyName;
        user.keyName = newName;
        if (! _StorageManager.getInstance().updateRecord2(user)) {
            user.keyName = oldName;
            return new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED);
        }
        else {
            // The protection method is keyed by user name, so it is moved only after the record
            // itself was saved; a failure here is logged but the rename still reports success
            // (code 0).
            if (! _StorageManager.getInstance().changeKeyName(oldName, newName))
                DssLog.error(TAG, "Failed to rename protection method for key, it might result in inability to use biometry instead of password");
        }
        return new DSSError(DSSError.DSS_ERROR_OK);
    }

    /**
     * Creates a DSS user using his in-service enrollment data.
     * Note that this method is asynchronous. The callback MUST be presented and implemented.
     * @param kid User's in-service kid.
     * @param uid User's in-service uid.
     * @param userName A new name for the user.
     * @param serviceUrl User's in-service URI.
     * @param alias Alias used for authenticating user in the CC service.
     * @param data Additional data for the push notification service.
     * @param setupBiometry Whether to setup biometry for user authentication.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void createDSSUser(String kid, String uid,
                                     String userName, String serviceUrl, String alias,
                                     PushNotificationData data, boolean setupBiometry, DSSUserCallback callback)
    {
        // Overloads without an Activity pass null and leave the session coordinator to proceed
        // without a caller activity.
        createDSSUser(null, kid, uid, userName, serviceUrl, alias, data, setupBiometry, callback);
    }

    /**
     * Creates a DSS user for whom approval is to be awaited.
     * Note that this method is asynchronous. The callback MUST be presented and implemented.
     * @param kid User's in-service kid.
     * @param uid User's in-service uid.
     * @param userName A new name for the user.
     * @param serviceUrl User's in-service URI.
     * @param alias Alias used for authenticating user in the CC service.
     * @param data Additional data for the push notification service.
     * @param parentUserName User that will authorize the registration.
     @param setupBiometry Whether to setup biometry for user authentication.
     @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void createDSSUserWithApproval(String kid, String uid,
                                                 String userName, String serviceUrl, String alias,
                                                 PushNotificationData data, String parentUserName, boolean setupBiometry,
                                                 DSSUserCallback callback)
    {
        // A timeout of 0 seconds is passed when the caller gives none.
        createDSSUserWithApproval(kid, uid, userName, serviceUrl, alias, data, parentUserName, 0.f, setupBiometry, callback);
    }

    /**
     * Creates a DSS user for whom approval is to be awaited.
     * Note that this method is asynchronous. The callback MUST be presented and implemented.
     * @param kid User's in-service kid.
     * @param uid User's in-service uid.
     * @param userName A new name for the user.
     * @param serviceUrl User's in-service URI.
     * @param alias Alias used for authenticating user in the CC service.
     * @param data Additional data for the push notification service.
     * @param parentUserName User that will authorize the registration.
     * @param timeoutSeconds Timeout when an asynchronous operation will be considered failed.
     @param setupBiometry Whether to setup biometry for user authentication.
     @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void createDSSUserWithApproval(String kid, String uid,
                                                 String userName, String serviceUrl, String alias,
                                                 PushNotificationData data, String parentUserName, float timeoutSeconds,
                                                 boolean setupBiometry, DSSUserCallback callback)
    {
        createDSSUserWithApproval(null, kid, uid, userName, serviceUrl, alias, data, parentUserName, timeoutSeconds, setupBiometry, callback);
    }

    /**
     * Creates a DSS user using his in-service kinit QR-code data.
     * Note that this method is asynchronous. The callback MUST be presented and implemented.
     * @param kid User's in-service kid.
     * @param uid User's in-service uid.
     * @param userName A new name for the user.
     * @param alias Alias used for authenticating user in the CC service.
     * @param data Additional data for the push notification service.
     * @param setupBiometry Whether to setup biometry for user authentication.
     * @param qrCodeKinit Data parsed from the user's QR code.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void createDSSUserWithInitQR(String kid, String uid,
                                               String userName, String alias,
                                               PushNotificationData data,boolean setupBiometry, DSSQRCodeKinit qrCodeKinit, DSSUserCallback callback)
    {
        createDSSUserWithInitQR(null, kid, uid, userName, alias, data, setupBiometry, qrCodeKinit, callback);
    }

    /**
     * Creates a DSS user using his in-service kinit QR-code data.
     * Note that this method is asynchronous. The callback MUST be presented and implemented.
     * @param activity Activity that initiates the operation.
     * @param kid User's in-service kid.
     * @param uid User's in-service uid.
     * @param userName A new name for the user.
     * @param alias Alias used for authenticating user in the CC service.
     * @param data Additional data for the push notification service.
     * @param setupBiometry Whether to setup biometry for user authentication.
     * @param qrCodeKinit Data parsed from the user's QR code.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void createDSSUserWithInitQR(Activity activity, String kid, String uid,
                                               String userName, String alias,
                                               PushNotificationData data, boolean setupBiometry, DSSQRCodeKinit qrCodeKinit, DSSUserCallback callback)
    {
        DssLog.invoked(TAG, "createDSSUserWithInitQR() with name " + userName );
        SessionCoordinator.getInstance().saveCallback(callback);
        // QR-based registration passes no service URL and no parent user; the URL is expected to
        // come from qrCodeKinit, with timeout 0.
        SessionCoordinator.getInstance().startRegistration(activity, kid, uid, userName, null, alias, data, setupBiometry, null, 0.f, __ui_BaseCoordinator.RegistrationWay.KInit, qrCodeKinit);
    }

    /**
     * Revokes the user at the CC service.
     * Note that this method is asynchronous. The callback MUST be presented and implemented.
     * @param user User to deactivate. CANNOT be NULL.
     * @param callback Callbacks to receive the result of operation invocation.
     */
    static public void revoke(DSSUser user, DSSUserCallback callback) {
        revoke(null, user, callback);
    }

    /**
     * Forces to (re)login user entering his password. This operation is asynchronous. The callback MUST be presented and implemented.
     * @param user User that should authenticate. Cannot be NULL.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void submitPassword(DSSUser user, DSSUserCallback callback) {
        submitPassword(null, user, callback);
    }

    /**
     * Changes the user's password without wiping the password.
     * This operation is asynchronous. The callback MUST be presented and implemented.
     * @param user User that should authenticate. Cannot be NULL.
     * @param removeBiometry On true, biometry will be wiped.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void changePassword(DSSUser user, boolean removeBiometry, DSSUserCallback callback) {
        // The short overload never wipes the password, so removePassword is always false here.
        changePassword(null, user, removeBiometry, false, callback);
    }

    /**
     * Changes the user's password.
     * This operation is asynchronous. The callback MUST be presented and implemented.
     * @param user User that should authenticate. Cannot be NULL.
     * @param removeBiometry On true, biometry will be wiped.
     * @param removePassword On true, password will be wiped.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void changePassword(DSSUser user, boolean removeBiometry, boolean removePassword, DSSUserCallback callback) {
        changePassword(null, user, removeBiometry, removePassword, callback);
    }

    /**
     * Checks whether the user is already registered in the CC service. This operation is asynchronous. The callback MUST be presented and implemented.
     * @param user User that should be checked. Cannot be NULL.
     * @param isQualified On true, the check is delegated to {@link DSSUsersManagerNonQual}.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void checkApprovalStatus(DSSUser user, boolean isQualified, DSSUserCallback callback) {
        // A timeout of 0 is passed when the caller gives none; it is used only on the
        // non-qualified path.
        checkApprovalStatus(user, isQualified, 0f, callback);
    }

    /**
     * Checks whether the user is already registered in the CC service. This operation is asynchronous. The callback MUST be presented and implemented.
     * @param user User that should be checked. Cannot be NULL.
     * @param isQualified On true, the check is delegated to {@link DSSUsersManagerNonQual}.
     * @param timeoutSeconds Timeout when an asynchronous operation will be considered failed.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void checkApprovalStatus(DSSUser user, boolean isQualified, float timeoutSeconds, DSSUserCallback callback) {
        checkApprovalStatus(null, user, isQualified, timeoutSeconds, callback);
    }

    /**
     * Updates user info from the CC service. This operation is asynchronous. The callback MUST be presented and implemented.
     * @param user User that should be updated. Cannot be NULL.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void updateStatus(DSSUser user, DSSUserCallback callback) {
        DssLog.invoked(TAG, "updateStatus() for " + user);
        DSSNetworkManager.getInstance().getDeviceByKid(user, new DSSDevicesNetworkCallback() {
            @Override
            public void success(DSSDevice[] dssDevices) {
                DssLog.info(TAG, "Received " + dssDevices.length + " devices");
                // Exactly one device is expected for the user's kid; zero or several devices end
                // with network error 12 and the user is left unchanged.
                if (dssDevices.length != 1) {
                    finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
                    return;
                }
                // The callback gets the same user object, updated in place from the single device
                // record; if the update fails, error 6 is reported instead.
                if (user.updateFromDeviceInfo(dssDevices[0])) {
                    finishWithSuccess(callback, user);
                }
                else {
                    DssLog.error(TAG, "Failed to update " + user + " from device info");
                    finishWithError(callback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                }
            }
            @Override
            public void error(DSSNetworkError error) {
                finishWithError(callback, error);
            }
        });
    }

    /**
     * Renew certificate for the user.
     * @param activity Activity that initiates the operation.
     * @param user User that should be re-enrolled. Cannot be NULL.
     * @param oidHint Hint for the certificate to renew. If null, the user's name is used.
     * @param reason Reason passed to the renewal operation.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void renew(Activity activity, DSSUser user, String oidHint, String reason, DSSUserCallback callback) {
        DssLog.invoked(TAG, "renew() for " + user);
        // When no hint is given the user's name is used as the hint for the certificate to renew.
        String noidHint = oidHint == null ? user.keyName : oidHint;
        SessionCoordinator.getInstance().saveCallback(callback);
        SessionCoordinator.getInstance().startRenew(activity, user, noidHint, reason);
    }

    /**
     * Renew certificate for the user.
     * @param user User that should be re-enrolled. Cannot be NULL.
     * @param oidHint Hint for the certificate to renew. If null, the user's name is used.
     * @param reason Reason passed to the renewal operation.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void renew(DSSUser user, String oidHint, String reason, DSSUserCallback callback) {
        renew(null, user, oidHint, reason, callback);
    }

    /**
     * Checks whether there are pending account changes for this device, and prompts the user whether they're to be accepted or not.
     * This operation is asynchronous. The callback MUST be presented and implemented.
     * In case of lack of pending changes, the operation fails without prompting the user.
     * @param activity Activity that initiates the operation.
     * @param user The user to probe.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void acceptAccountChanges(Activity activity, DSSUser user, DSSUserCallback callback) {
        DssLog.invoked(TAG, "acceptAccountChanges() for " + user);
        // Changes can only be accepted while the device is NotVerified and pending changes are
        // present; otherwise the call ends with error 19 at once, with no UI and without saving
        // the callback.
        if ((user.status != DSSDevice.DSSDeviceStatus.NotVerified) || (user.profile == null)) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_KEY_STATUS_INVALID));
            return;
        }

        SessionCoordinator.getInstance().saveCallback(callback);
        SessionCoordinator.getInstance().startCommonOperation(activity, user, __ui_BaseCoordinator.Action.AcceptAccountChanges, null, null, false, false);
    }

    /**
     * Checks whether there are pending account changes for this device, and prompts the user whether they're to be accepted or not.
     * This operation is asynchronous. The callback MUST be presented and implemented.
     * In case of lack of pending changes, the operation fails without prompting the user.
     * @param user The user to probe.
     * @param callback Callbacks to receive the result of operationinvocation.
     */
    static public void acceptAccountChanges(DSSUser user, DSSUserCallback callback) {
        acceptAccountChanges(null, user, callback);
    }

    /**
     * Get history of operations.
     * @param user User.
     * @param offset Records shift.
     * @param size Max records count.
     * @param elements Records types filter.
     * @param callback Eventhandler that will receive list of operations or error.
     */
    static public void getOperationsHistory(DSSUser user, int offset, int size, int[] elements, DSSOperationsHistoryCallback callback) {
        DssLog.invoked(TAG, "getOperationsHistory() for " + user);
        // Offset, size and the type filter go to the network layer unchecked; the history callback
        // is given directly rather than saved on the coordinator.
        DSSNetworkManager.getInstance().getOperationsHistory(user, size, offset, elements, callback);
    }

    /**
     * Removes the user's record and its protection info from the module's storage.
     * @param user User to be deleted.
     * @return Whether the record was deleted from storage.
     */
    static public boolean delete(DSSUser user) {
        DssLog.invoked(TAG, "delete() for " + user);
        // The storage key is cleared only after the record is deleted, so a failed delete leaves
        // the user object usable; the protection item is then removed by name and its result is
        // only logged.
        if(_StorageManager.getInstance().deleteRecord(user.id)) {
            // Once the key is null, rename() on this object fails with code 9.
            user.id = null; // Forget the storage key of the deleted record
            DssLog.info(TAG, "Record is deleted, protection info was also deleted: " + _StorageManager.getInstance().removeProtectionItem(user.keyName));
            return true;
        }
        DssLog.warning(TAG, "Nothing was deleted from storage");
        return false;
    }

    // endregion

    // region activity-based operations

    static public void changePassword(Activity activity, DSSUser user, boolean removeBiometry, boolean removePassword, DSSUserCallback callback) {
        DssLog.invoked(TAG, "changePassword() for " + user);
        SessionCoordinator.getInstance().saveCallback(callback);
        SessionCoordinator.getInstance().startCommonOperation(activity, user, __ui_BaseCoordinator.Action.ChangeProtectionMethod, null, null, removeBiometry, removePassword);
    }

    static public void checkApprovalStatus(Activity activity, DSSUser user, boolean isQualified, float timeoutSeconds, DSSUserCallback callback) {
        DssLog.invoked(TAG, "checkApprovalStatus() for " + user);
        // Despite the flag name, a true value hands the check to DSSUsersManagerNonQual, which
        // gets the callback directly and ignores activity and timeoutSeconds.
        if (isQualified) {
            DSSUsersManagerNonQual.checkApprovalStatus(user, callback);
        }
        else {
            // The callback is saved on the coordinator before the session starts so results from
            // the asynchronous flow reach it; this ordering repeats in every session-based
            // operation here.
            SessionCoordinator.getInstance().saveCallback(callback);
            SessionCoordinator.getInstance().startAwaitingApproval(activity, user, timeoutSeconds);
        }
    }

    static public void createDSSUser(Activity activity, String kid, String uid,
                                     String userName, String serviceUrl, String alias,
                                     PushNotificationData data, boolean setupBiometry, DSSUserCallback callback)
    {
        DssLog.invoked(TAG, "createDSSUser() with name " + userName + " at " + serviceUrl);
        SessionCoordinator.getInstance().saveCallback(callback);
        // Online registration needs no parent user and no QR data, so those are null and the
        // timeout is 0.
        SessionCoordinator.getInstance().startRegistration(activity, kid, uid, userName, serviceUrl, alias, data, setupBiometry, null, 0.f, __ui_BaseCoordinator.RegistrationWay.Online, null);
    }

    static public void createDSSUserWithApproval(Activity activity, String kid, String uid,
                                                 String userName, String serviceUrl, String alias,
                                                 PushNotificationData data, String parentUserName, float timeoutSeconds,
                                                 boolean setupBiometry, DSSUserCallback callback)
    {
        DssLog.invoked(TAG, "createDSSUserWithApproval() with name " + userName + " at " + serviceUrl);
        SessionCoordinator.getInstance().saveCallback(callback);
        // Approval registration goes through the AnotherDevice way, where parentUserName and
        // timeoutSeconds take effect.
        SessionCoordinator.getInstance().startRegistration(activity, kid, uid, userName, serviceUrl, alias, data, setupBiometry, parentUserName, timeoutSeconds, __ui_BaseCoordinator.RegistrationWay.AnotherDevice , null);
    }

    static public void revoke(Activity activity, DSSUser user, DSSUserCallback callback) {
        DssLog.invoked(TAG, "revoke() for " + user);
        SessionCoordinator.getInstance().saveCallback(callback);
        SessionCoordinator.getInstance().startCommonOperation(activity, user, __ui_BaseCoordinator.Action.Revoke, null, null, false, false);
    }

    static public void submitPassword(Activity activity, DSSUser user, DSSUserCallback callback) {
        DssLog.invoked(TAG, "submitPassword() for " + user);
        // A user already ready to sign needs no password, so the call ends with error 17 without
        // starting a session.
        if (user.isReadyToSign()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASSWORD_ALREADY_SUBMITTED));
            return;
        }

        SessionCoordinator.getInstance().saveCallback(callback);
        SessionCoordinator.getInstance().startCommonOperation(activity, user, __ui_BaseCoordinator.Action.SubmitPassword, null, null, false, false);
    }

    // endregion

    static public void updateDeviceInfo(DSSUser dssUser, PushNotificationData data, String languageCode, DSSUserCallback callback) {
        DssLog.invoked(TAG, "updateDeviceInfo() for " + dssUser);
        // Device info is sent straight through the network manager without a session, so the
        // callback is not saved on the coordinator.
        DSSNetworkManager.getInstance().updateDeviceInfo(dssUser, data, languageCode, callback);
    }

    private static final String TAG = "DSSUsersManager";
}
