package ru.zaltevio.mydss.sdk.v2;

import android.app.Activity;

import java.util.List;

import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeviceNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserBackupCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * Операции над пользователями DSS: создание, сохранение, подтверждение устройства, резервное копирование.
 */
public final class DSSUsersManagerNonQual extends CallbackInvoker {

    /**
     * Status checks below compare user.status against DSSDeviceStatus values; the numeric DSSError
     * codes used throughout are passed through unchanged to the caller's callback.
     */
    private static final String TAG = "DSSUsersManagerNonQual";

    /**
     * Принять изменения учётной записи и подтвердить устройство на сервере.
     * @param user текущий пользователь.
     * @param qrCodeVerification данные QR-кода верификации; обязательны, если пользователю требуется nonce.
     * @param callback {@link DSSUserCallback} для обработки успешного результата и ошибок.
     */
    public static void acceptAccountChanges(
            DSSUser user,
            DSSQRCodeVerification qrCodeVerification,
            DSSUserCallback callback) {
        DssLog.info(TAG, "Accepting account changes for " + user);
        // Only a user still awaiting verification and holding a profile can accept changes; the
        // profile is sent to the server in verifyDevice below.
        if (user.status != DSSDevice.DSSDeviceStatus.NotVerified || user.profile == null) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_KEY_STATUS_INVALID));
            return;
        }
        if (!user.isReadyToSign()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN));
            return;
        }
        String nonce = null;
        // When a nonce is required, the QR code must belong to this exact key, user and service;
        // the comparison ignores case.
        if (user.nonceRequired) {
            if (qrCodeVerification == null) {
                finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
                return;
            }
            if (!user.myDssKeyId.equalsIgnoreCase(qrCodeVerification.kid)
                    || !user.dssUserId.equalsIgnoreCase(qrCodeVerification.uid)
                    || !user.serviceUrl.equalsIgnoreCase(qrCodeVerification.serviceUrl)) {
                finishWithError(callback, new DSSError(DSSError.DSS_ERROR_QR_DOES_NOT_MATCH_USER));
                return;
            }
            // The QR seed is fed into the native entropy pool before the nonce is used; any
            // non-zero result aborts with that native code attached.
            int addEntropyResult =
                    DSSNativeLibraryWrapper.addEntropy(ByteUtils.decodeBase64(qrCodeVerification.seed));
            if (addEntropyResult != 0) {
                DssLog.error(TAG, "Failed adding entropy, error code = " + addEntropyResult);
                finishWithError(callback, new DSSError(37, addEntropyResult));
                return;
            }
            nonce = qrCodeVerification.nonce;
        }
        DSSNetworkManager.getInstance().verifyDevice(user, nonce, user.profile, new DSSDeviceNetworkCallback() {
            @Override
            public void success(DSSDevice device) {
                // A successful HTTP reply is still an error unless the server reports the device
                // as Active.
                if (device.status != DSSDevice.DSSDeviceStatus.Active) {
                    finishWithError(callback, new DSSError(DSSError.DSS_ERROR_KEY_STATUS_INVALID));
                    return;
                }
                // The local user is reported as updated only if the device info could be applied
                // to it.
                if (user.updateFromDeviceInfo(device)) {
                    finishWithSuccess(callback, user);
                } else {
                    DssLog.error(TAG, "Failed to update " + user + " from device info");
                    finishWithError(callback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                }
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }

            @Override
            public void error(DSSNetworkError error) {
                finishWithError(callback, error);
            }
        });
    }

    /**
     * Завершить процедуру обновления пользовательского профиля.
     * @param oldUser старый пользователь.
     * @param newUser пользователь, созданный в процессе обновления.
     * @param oldUserName имя старого пользователя.
     * @param newUserName имя обновлённого пользователя.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     */
    private static void completeRenewal(DSSUser oldUser, DSSUser newUser,
                                                   String oldUserName, String newUserName,
                                                   DSSUserCallback callback) {
        // Runs after the old user has been revoked, or after revocation failed; the new user is
        // reported as success even if later steps fail, and failures are only logged.
        boolean renameProtectionSuccessful = _StorageManager.getInstance()
                .changeKeyName(oldUser.keyName, newUser.keyName);
        if (!renameProtectionSuccessful) {
            DssLog.error(TAG, "Failed to rename protection method for key, it might result in inability" +
                    " to use biometry instead of password");
        }
        if (!DSSUsersManager.delete(oldUser)) {
            DssLog.error(TAG, "Failed to delete oldUser: " + oldUser);
        }
        // The old user object is reset after deletion, so the caller must not reuse it.
        oldUser.reset();
        // rename user if needed
        DSSError result = !newUserName.equals(oldUserName)
                ? DSSUsersManager.rename(newUser, newUserName)
                : new DSSError(DSSError.DSS_ERROR_OK);
        // Type 0 means success; a rename failure still leaves the renewed user usable under its
        // current name.
        if (result.getType() != 0) {
            DssLog.error(TAG, "Failed to rename clonedUser: " + newUser + "to name: " + newUserName);
        }
        finishWithSuccess(callback, newUser);
    }

    /**
     * Изменить пароль от секретного ключа.
     * @param user текущий пользователь.
     * @param newPassword новый пароль для использования.
     * @return ошибка с типом 0 в случае успеха, тип/код ошибки в противном случае.
     */
    public static DSSError changePassword(DSSUser user, String newPassword) {
        DssLog.invoked(TAG, "changePassword() for " + user);
        // Passing null as the key name and true as the last flag re-stores the existing record
        // with the new password.
        return _StorageManager.getInstance().storeRecord(
                user,
                null,
                newPassword,
                true);
    }

    /**
     * Проверить статус одобрения устройства на сервере: успешная процедура проверки изменит локальный статус пользователя.
     * @param user текущий пользователь.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     */
    public static void checkApprovalStatus(DSSUser user, DSSUserCallback callback) {
        // An already Active user is returned as success without any network call.
        if (user.status == DSSDevice.DSSDeviceStatus.Active) {
            DssLog.warning(TAG, "Device has already been confirmed, nothing will be checked");
            finishWithSuccess(callback, user);
            return;
        }
        // A Created user has no stored record yet, so the server cannot be queried for it.
        if (user.status == DSSDevice.DSSDeviceStatus.Created) {
            DssLog.error(TAG, "User must be saved before running this operation");
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_KEY_STATUS_INVALID));
            return;
        }
        DssLog.info(TAG, "Checking device approval status");
        DSSNetworkManager.getInstance().checkDevice(user, new DSSDeviceNetworkCallback() {
            @Override
            public void success(DSSDevice data) {
                // A reply with no status is treated as a malformed server response.
                if (data.status == null) {
                    finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_UNSUSPECTED_STATUS));
                    return;
                }
                // The local state is updated before the status is checked, so even a Rejected or
                // ApproveRequired result is saved on the user.
                if (!user.updateFromDeviceInfo(data)) {
                    DssLog.error(TAG, "Failed to update " + user + " from device info");
                    finishWithError(callback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                    return;
                }
                switch (data.status) {
                    case ApproveRequired:
                        finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_AWAITING_USER_CONFIRMATION));
                        break;
                    case Rejected:
                        finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_ACTION_REJECTED_BY_USER));
                        break;
                    case Active:
                        finishWithSuccess(callback, user);
                        break;
                    default:
                        finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_UNSUSPECTED_STATUS));
                }
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }

            @Override
            public void error(DSSNetworkError networkError) {
                finishWithError(callback, networkError);
            }
        });
    }

    /**
     * Экспортировать сохранённого пользователя с указанным паролем в строку для хранения и переноса.
     * @param user текущий пользователь.
     * @param password пароль для зашифрования.
     * @param callback {@link DSSUserBackupCallback} для обработки результата операции.
     */
    public static void createBackup(DSSUser user, String password,
                                    DSSUserBackupCallback callback) {
        DssLog.invoked(TAG, "createBackup() for " + user);
        if (!user.isReadyToSign()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_USER_NOT_READY_TO_SIGN));
            return;
        }
        // An empty backup password is refused before the worker thread starts; a null password
        // throws here.
        if (password.isEmpty()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_PASS_EMPTY));
            return;
        }
        // The export runs on a new plain thread, so the callback may fire off the main thread.
        new Thread(() -> {
            _BackupsManager.exportUserBackup(
                    user,
                    password,
                    callback);
        }).start();
    }

    /**
     * Создать пользователя DSS, если на сервере разрешена самостоятельная регистрация.
     * @param keyAlias псевдоним ключа.
     * @param externalId внешний идентификатор пользователя.
     * @param serviceUrl URL для подключения к серверу.
     * @param deviceName имя устройства
     * @param pushNotificationData параметры уведомлений.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     * @see #createDSSUserWithApproval(String, String, String, String, PushNotificationData, String, DSSUserCallback)
     */
    public static void createDSSUser(String keyAlias, String externalId, String serviceUrl, String deviceName,
                                     PushNotificationData pushNotificationData, DSSUserCallback callback) {
        DssLog.invoked(TAG, "createDSSUser() at " + serviceUrl);
        DSSNetworkManager.getInstance().getPolicy(serviceUrl, new DSSPolicyNetworkCallback() {
            @Override
            public void success(DSSParams params) {
                DssLog.debug(TAG, "Received DSSParams: " + params);
                // Registration stops if the server policy disallows self-registration.
                if (!params.isSelfRegistrationEnabled()) {
                    finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_SELFREGISTRATION_FORBIDDEN));
                    return;
                }
                DSSNetworkManager.getInstance()
                        .addDevice(
                                params,
                                null,
                                serviceUrl,
                                keyAlias,
                                deviceName,
                                externalId,
                                pushNotificationData,
                                null,
                                callback
                        );
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }

            @Override
            public void error(DSSNetworkError networkError) {
                finishWithError(callback, networkError);
            }
        });
    }

    /**
     * Создать пользователя DSS с указанием идентификатора пользователя DSS, если на сервере разрешена самостоятельная регистрация.
     * @param keyAlias псевдоним ключа.
     * @param externalId внешний идентификатор пользователя.
     * @param serviceUrl URL для подключения к серверу.
     * @param deviceName имя устройства.
     * @param pushNotificationData параметры уведомлений.
     * @param dssUserId идентификатор пользователя DSS.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     * @see #createDSSUser(String, String, String, String, PushNotificationData, DSSUserCallback)
     */
    public static void createDSSUserWithApproval(String keyAlias, String externalId, String serviceUrl, String deviceName,
                                                 PushNotificationData pushNotificationData, String dssUserId, DSSUserCallback callback) {
        DssLog.invoked(TAG, "createDSSUserWithApproval() at " + serviceUrl);
        DSSNetworkManager.getInstance().getPolicy(serviceUrl, new DSSPolicyNetworkCallback() {
            @Override
            public void success(DSSParams params) {
                DssLog.debug(TAG, "Received DSSParams: " + params);
                if (!params.isSelfRegistrationEnabled()) {
                    finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_SELFREGISTRATION_FORBIDDEN));
                    return;
                }
                DSSNetworkManager.getInstance()
                        .addDevice(
                                params,
                                null,
                                serviceUrl,
                                keyAlias,
                                deviceName,
                                externalId,
                                pushNotificationData,
                                dssUserId,
                                callback
                        );
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }

            @Override
            public void error(DSSNetworkError networkError) {
                finishWithError(callback, networkError);
            }
        });
    }


    /**
     * Создать пользователя DSS, используя активированный инициализирующий QR-код.
     * @param keyAlias псевдоним ключа.
     * @param initCode инициализирующий QR-код.
     * @param externalId внешний идентификатор пользователя.
     * @param serviceUrl URL для подключения к серверу.
     * @param deviceName имя устройства.
     * @param pushNotificationData параметры уведомлений.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     */
    public static void createDSSUserWithInitQR(String keyAlias, String externalId, DSSQRCodeKinit initCode, String serviceUrl, String deviceName,
                                               PushNotificationData pushNotificationData, DSSUserCallback callback) {
        DssLog.invoked(TAG, "createDSSUserWithInitQR() at " + serviceUrl);
        // The init QR code must be activated before its imported key material can be used.
        if (!initCode.isActivated()) {
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_ACTIVATION_CODE_INCORRECT));
            return;
        }

        DSSUser.ImportResult importResult =  initCode.getContent().getInit();
        if (importResult == null) {
            DssLog.error(TAG, "kInit value is null, cannot continue");
            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_BAD_ARGUMENTS));
            return;
        }
        // A non-zero import result is passed to the caller as the DSSError type.
        if (importResult.resultCode != 0) {
            DssLog.error(TAG, "kInit was imported with result " + importResult.resultCode);
            finishWithError(callback, new DSSError(importResult.resultCode));
            return;
        }
        // Unlike the other create methods, self-registration is not checked here, and no
        // onTaskCreated override is given.
        DSSNetworkManager.getInstance().getPolicy(serviceUrl, new DSSPolicyNetworkCallback() {
            @Override
            public void success(DSSParams params) {
                DSSNetworkManager.getInstance().addDevice(
                        params,
                        importResult,
                        serviceUrl,
                        keyAlias,
                        deviceName,
                        externalId,
                        pushNotificationData,
                        null,
                        callback);
            }

            @Override
            public void error(DSSNetworkError networkError) {
                finishWithError(callback, networkError);
            }
        });
    }

    /**
     * Отозвать и удалить клонированного пользователя, затем завершить операцию исходной ошибкой.
     */
    private static void deleteClonedUserAndFail(
            final DSSUser clonedUser, final DSSError error, final DSSUserCallback callback) {
        // Cleanup after a failed clone: the clone is deleted locally whether or not revocation
        // succeeds, and the caller always receives the original error, never the revoke error.
        DSSUsersManager.revoke(clonedUser, new DSSUserCallback() {

            @Override
            public void success(DSSUser user) {
                DSSUsersManager.delete(user);
                finishWithError(callback, error);
            }

            @Override
            public void error(DSSError revokeError) {
                DSSUsersManager.delete(clonedUser);
                DssLog.error(TAG, "Failed to revoke cloned user " + clonedUser + " with error: " + revokeError);
                finishWithError(callback, error);
            }

            @Override
            public void error(DSSNetworkError revokeError) {
                DSSUsersManager.delete(clonedUser);
                DssLog.error(TAG, "Failed to revoke cloned user " + clonedUser + " with error: " + revokeError);
                finishWithError(callback, error);
            }
        });
    }

    /**
     * Отозвать и удалить клонированного пользователя, затем завершить операцию исходной сетевой ошибкой.
     */
    private static void deleteClonedUserAndFail(final DSSUser clonedUser, final DSSNetworkError error, final DSSUserCallback callback) {
        DSSUsersManager.revoke(clonedUser, new DSSUserCallback() {

            @Override
            public void success(DSSUser user) {
                DSSUsersManager.delete(user);
                finishWithError(callback, error);
            }

            @Override
            public void error(DSSError revokeError) {
                DSSUsersManager.delete(clonedUser);
                DssLog.error(TAG, "Failed to revoke cloned user " + clonedUser + " with error: " + revokeError);
                finishWithError(callback, error);
            }

            @Override
            public void error(DSSNetworkError revokeError) {
                DSSUsersManager.delete(clonedUser);
                DssLog.error(TAG, "Failed to revoke cloned user " + clonedUser + " with error: " + revokeError);
                finishWithError(callback, error);
            }
        });
    }

    /**
     * Удалить пользователя DSS с сервера
     * @param user текущий пользователь.
     * @param callback {@link DSSNetworkCallback} для обработки результата операции.
     */
    public static void revoke(DSSUser user, DSSNetworkCallback callback) {
        DSSNetworkManager.getInstance().deleteDevice(user, user.myDssKeyId, callback);
    }

    /**
     * Сохранить пользователя в локальном хранилище и подтвердить устройство на сервере.
     * @param user текущий пользователь.
     * @param keyName имя ключа пользователя в локальном хранилище.
     * @param devicePassword пароль для защиты ключа.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     * @see DSSNetworkManager#confirmDevice(DSSUser, DSSDeviceNetworkCallback) серверная часть
     */
    public static void store(DSSUser user, String keyName, String devicePassword, final DSSUserCallback callback) {
        DssLog.invoked(TAG, "store() " + user + " with name " + keyName);
        // A non-null id means the user is already stored; this is reported as success without
        // storing again.
        if (user.id != null) {
            DssLog.warning(TAG, "Trying to save user which has already been saved, quitting");
            finishWithSuccess(callback, user);
            return;
        }
        // A snapshot taken before storing, so the user can be rolled back if storing or
        // confirmation fails.
        DSSUser clonedUser = new DSSUser();
        clonedUser.update(user);
        DSSError result = _StorageManager.getInstance().storeRecord(user, keyName, devicePassword, false);
        if (result.getType() != 0) {
            DssLog.error(TAG, "Failed to store user with error " + result.getType());
            user.update(clonedUser);
            finishWithError(callback, result);
        } else if (user.wasRestored) {
            DssLog.info(TAG, "DSSUser is restored from backup, withdraw sending event to server");
            finishWithSuccess(callback, user);
        } else {
            DSSNetworkManager.getInstance().confirmDevice(user, new DSSDeviceNetworkCallback() {
                @Override
                public void success(DSSDevice device) {
                    // These statuses mean the device cannot be used, so the freshly stored record
                    // is removed again.
                    if (device.getStatus() == DSSDevice.DSSDeviceStatus.Inactive ||
                            device.getStatus() == DSSDevice.DSSDeviceStatus.Rejected ||
                            device.getStatus() == DSSDevice.DSSDeviceStatus.Expired) {
                        DssLog.warning(TAG, "Device status is invalid, user is deleted from storage: "
                                + _StorageManager.getInstance().deleteRecord(user.id));
                        finishWithError(callback, new DSSError(DSSError.DSS_ERROR_KEY_STATUS_INVALID));
                    } else {
                        if (!user.updateFromDeviceInfo(device)) {
                            DssLog.error(TAG, "Failed to update " + user + " from device info");
                            finishWithError(callback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
                            return;
                        }
                        finishWithSuccess(callback, user);
                    }
                }

                @Override
                public void error(DSSNetworkError error) {
                    // On a network failure the stored record is deleted and the in-memory user is
                    // restored from the snapshot.
                    DssLog.warning(TAG, "Operation failed, user is deleted from storage: "
                            + _StorageManager.getInstance().deleteRecord(user.id));
                    user.update(clonedUser);
                    finishWithError(callback, error);
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    notifyTaskCreated(callback, task);
                }
            });
        }
    }

    /**
     * Принять введённый пользователем пароль и импортировать с ним зашифрованный ключ.
     * <p>Ключ предварительно расшифровывается с использованием аппаратного хранилища, его контрольная сумма проверяется.</p>
     * @param user текущий пользователь.
     * @param password пароль от ключа ЭП.
     * @return ошибка с типом 0 в случае успеха, тип/код ошибки в противном случае.
     */
    public static DSSError submitPassword(DSSUser user, String password) {
        DssLog.invoked(TAG, "submitPassword() for " + user);

        // An empty password is rejected before any hardware operation; a null password throws
        // here.
        if (password.length() == 0) {
            return new DSSError(DSSError.DSS_ERROR_PASS_EMPTY);
        }
        //try to retrieve from hardware storage
        byte[] hardwareEncryptedKey = Base64Utils.transformWithHardware(
                user.confKey,
                81);
        if (hardwareEncryptedKey == null) {
            DssLog.error(TAG, "    Hardware decryption failed");
            return new DSSError(DSSError.DSS_ERROR_HARDWARE_DECRYPTION);
        }
        // The checksum is checked only when one is stored; how a null checksum is handled is
        // decided by validateCheckSum.
        if (!user.validateCheckSum(user.confKeyChecksum, hardwareEncryptedKey)) {
            DssLog.error(TAG, "    Checksums do not match");
            return new DSSError(DSSError.DSS_ERROR_HARDWARE_DECRYPTION);
        }
        DSSError importResult = user.importEncryptedKey(hardwareEncryptedKey, password, 1, false);
        if (importResult.getType() == 0) {
            // Checksums missing from older records are filled in after the first successful
            // import.
            if (user.confKeyChecksum == null || user.authKeyChecksum == null) {
                DssLog.warning(TAG, "Missing checksum for at least one of symmetric keys, calculating new ones");
                user.saveChecksum();
            }
            return new DSSError(DSSError.DSS_ERROR_OK);
        } else {
            DssLog.info(TAG, "Failed to import encrypted key with given password");
            return importResult;
        }
    }

    /**
     * Отозвать старого пользователя на сервере и завершить обновление независимо от результата отзыва.
     */
    static void revokeOldUserThenComplete(final DSSUser oldUser, final DSSUser newUser,
                                          final String oldUserName,
                                          final String newUserName,
                                          final DSSUserCallback callback) {
        // Renewal completes whether or not the old device was revoked; a revoke failure is only
        // logged.
        revoke(oldUser, new DSSNetworkCallback() {
            @Override
            public void success() {
                completeRenewal(oldUser, newUser, oldUserName, newUserName, callback);
            }

            @Override
            public void error(DSSNetworkError error) {
                DssLog.error(TAG, "Old user not revoke with error: " + error);
                completeRenewal(oldUser, newUser, oldUserName, newUserName, callback);
            }
        });
    }

    /**
     * Восстановить пользователя из резервной копии в отдельном потоке.
     * @param backup строка резервной копии.
     * @param password пароль резервной копии.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     */
    public static void restoreBackup(String backup, String password, DSSUserCallback callback) {
        // The import runs on a new plain thread, so the callback may fire off the main thread.
        new Thread(() -> {
            _BackupsManager.restoreUserBackup(
                    backup,
                    password,
                    callback);
        }).start();
    }

    /**
     * Повторно зарегистрировать пользователя с параметрами старого пользователя.
     * @param oldUser старый пользователь.
     * @param keyName новое имя ключа; если null, используется имя ключа старого пользователя.
     * @param keyAlias имя устройства для новой регистрации.
     * @param devicePassword пароль для сохранения нового пользователя.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     */
    public static void renew(final DSSUser oldUser, final String keyName, final String keyAlias,
                                final String devicePassword,
                                final DSSUserCallback callback) {
        // Falls back to the old key name when none is given; RenewUserCallback may still replace
        // it if that name is taken.
        final String newName = keyName == null ? oldUser.keyName : keyName;
        // keyAlias is passed in the deviceName position, while the old user's alias is kept as the
        // key alias.
        createDSSUserWithApproval(
                oldUser.keyAlias,
                oldUser.externalId,
                oldUser.serviceUrl,
                keyAlias,
                new PushNotificationData(oldUser.deviceToken),
                oldUser.dssUserId,
                new RenewUserCallback(newName, devicePassword, oldUser, keyAlias, callback));
    }

    /**
     * Сохранить пользователя с указанным именем ключа без {@link Activity}.
     * @param user текущий пользователь.
     * @param keyName имя ключа пользователя в локальном хранилище.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     * @see #store(Activity, DSSUser, String, DSSUserCallback)
     */
    public static void store(DSSUser user, String keyName, DSSUserCallback callback) {
        store(null, user, keyName, callback);
    }

    /**
     * Сохранить пользователя: удалить ранее сохранённых пользователей с теми же kid и uid и запустить сценарий сохранения.
     * @param activity текущая {@link Activity}.
     * @param user текущий пользователь.
     * @param keyName имя ключа пользователя в локальном хранилище.
     * @param callback {@link DSSUserCallback} для обработки результата операции.
     */
    public static void store(final Activity activity, DSSUser user, final String keyName, DSSUserCallback callback) {
        // Setting the key name before the loop means records whose kid and uid match are deleted
        // even if they are the same key.
        user.keyName = keyName;

        List<DSSUser> users = _StorageManager.getInstance().loadUsers();
        for (DSSUser tempUser : users) {
            // Any stored user with the same kid and uid is deleted before the new one is saved; a
            // stored user with a null uid never matches.
            if (tempUser.myDssKeyId.equals(user.myDssKeyId) && tempUser.dssUserId != null && tempUser.dssUserId.equals(user.dssUserId)) {
                DssLog.warning(TAG, "User with kid " + user.myDssKeyId + ", uid " + user.dssUserId + " exists");
                boolean result = DSSUsersManager.delete(tempUser);
                DssLog.info(TAG, "Deleted old key: " + result);
            }
        }
        // The callback is parked in the coordinator, which completes it once the UI flow ends.
        SessionCoordinator.getInstance().saveCallback(callback);
        SessionCoordinator.getInstance().startCommonOperation(
                activity,
                user,
                __ui_BaseCoordinator.Action.RestoreFromBackup,
                null,
                null,
                false,
                false);
    }

}
