package tech.brisavik.sdk.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCActivateCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCUserBackupCallback;

/**
 * Create a backup of the user and restore a user from the backup
 */
public class PCUserRestore {

    /**
     * Create the backup of the current registered user.\n
     * Registers the PC_CODEWORD extended auth method for the user with a random codeword and returns
     * the codeword encrypted with a key derived from the password.
     * @param user instance of the user.
     * @param password the password is mandatory.
     * {@link PCUserRestore#restoreBackup(PCUserBackupData, String, PCRestoreCallback)}
     * @param uiCallback PCUserBackupCallback
     */
    public static void createBackupData(PCUser user, String password, PCUserBackupCallback uiCallback) {

        // Only a user with remote update enabled can back up, because the backup works by
        // registering a new server-side auth template.
        if(!user.isRemoteUpdateEnabled()) {
            PCSDK.postToCallbackThread(() -> uiCallback.error(new PCError(PCError.PC_ERROR_REMOTE_UPDATE_DISABLED), null));
            return;
        }
        
        if(!PasswordPolicy.isValid(password, 1)) {
            PCSDK.postToCallbackThread(() -> uiCallback.error(new PCError(PCError.PC_ERROR_PASS_POLICY_MISMATCH), null));
            return;
        }

        // The backup needs PC_CODEWORD among the user's extended methods; otherwise there is
        // nothing to register the codeword under.
        if(!Arrays.asList(user.extAuthMethods).contains(PCUser.ExtendedAuthMethods.PC_CODEWORD)) {
            PCSDK.postToCallbackThread(() -> uiCallback.error(new PCError(PCError.PC_ERROR_EXT_AUTH_NOT_FOUND), null));
            return;
        }

        // A fresh 64-character codeword per backup, so each new backup replaces the template of
        // the previous one once registration succeeds.
        String codeword = PCHelper.randomString(64);
        CodewordAuth extendedAuth = (CodewordAuth) PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, codeword);

        // The backup data is built only after the server accepts the template; a backup whose
        // codeword the server never saw could not restore.
        PCUsersManager.registerExtAuthTemplate(user, extendedAuth, new PCNetCallback() {
            @Override
            public void success() {

                PCUserBackupData backupData = new PCUserBackupData();
                backupData.setUserId(user.userId);
                backupData.setSystemId(user.systemId);
                backupData.setExternalUrl(user.pcExternalUrl);
                backupData.setUserName(user.userName);

                // The salt is the user id, so restoreBackup must derive the key with the same
                // password and the same user id to decrypt.
                byte[] hashedPassword = CryptoHelper.PBKDF2SHA256(password.getBytes(StandardCharsets.UTF_8), user.userId.getBytes());

                // The codeword bytes use the platform default charset here and in restoreBackup;
                // both sides must stay consistent.
                byte[] encodedCodeWord = CryptoHelper.encryptData(hashedPassword, codeword.getBytes(), false);
                // Encryption failure reports PCError 7, the same code restoreBackup uses when
                // decryption fails.
                if(encodedCodeWord == null) {
                    PCSDK.postToCallbackThread(() -> uiCallback.error(new PCError(PCError.PC_ERROR_GENERAL), null));
                    return;
                }
                backupData.setEncodedCodeword(ByteConverter.byteToBase64String(encodedCodeWord));

                backupData.setCreationTimeMillis(PCSDK.getInstance().getRealTime());
                backupData.setDeviceName(DeviceInfo.getInstance().getDevice());

                PCSDK.postToCallbackThread(() -> uiCallback.success(backupData));
            }

            @Override
            public void error(PCNetError error) {
                // Network errors go to the second callback argument with a null PCError.
                PCSDK.postToCallbackThread(() -> uiCallback.error(null, error));
            }
        });

    }

    /**
     * Restore the user from the backup. The codeword from the backup is used for the PC_CODEWORD authentication method,
     * then the restored user is activated.\n
     * After reinstalling application, you need to enter your user password to restore access to user.
     * See also @link PCUserRestore#createBackupData(PCUser, String, PCUserBackupCallback)
     * See also @link PCError
     * See also @link PCNetError
     * @param password password repeated to create the backup
     * @param backupData data from the backup
     * @param uiCallback PCRestoreCallback
     */
    public static void restoreBackup(PCUserBackupData backupData, String password, PCRestoreCallback uiCallback) {

        // Only null or empty passwords are rejected here; policy checks apply at backup time, and
        // a wrong password surfaces as PCError 7 on decrypt.
        if (password == null || password.isEmpty())  {
            PCSDK.postToCallbackThread(() -> uiCallback.error(new PCError(PCError.PC_ERROR_PASS_EMPTY), null));
            return;
        }

        // User name, creation time and device description are informational and may be null; only
        // these four fields are needed to restore.
        if (backupData.getUserId() == null || backupData.getSystemId() == null || backupData.getExternalUrl() == null || backupData.getEncodedCodeword() == null)  {
            PCSDK.postToCallbackThread(() -> uiCallback.error(new PCError(PCError.PC_ERROR_BACKUP_DATA_CORRUPTED), null));
            return;
        }

        byte[] hashedPassword = CryptoHelper.PBKDF2SHA256(password.getBytes(StandardCharsets.UTF_8), backupData.getUserId().getBytes());

        // A wrong password or altered codeword yields null here rather than an exception.
        byte[] decodedCodeWord = CryptoHelper.decryptData(hashedPassword, ByteConverter.base64ToByte(backupData.getEncodedCodeword()), false);
        if(decodedCodeWord == null) {
            PCSDK.postToCallbackThread(() -> uiCallback.error(new PCError(PCError.PC_ERROR_GENERAL), null));
            return;
        }

        CodewordAuth pcExtendedAuth = (CodewordAuth) PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, new String(decodedCodeWord));

        // The decrypted codeword authenticates the restore through the PC_CODEWORD method.
        restoreWithAuth(backupData.getSystemId(),
                backupData.getUserId(),
                backupData.getExternalUrl(),
                pcExtendedAuth,
                uiCallback);
    }

    private static void restoreWithAuth(String systemId,
                                 String userId,
                                 String externalUrl,
                                 PCExtendedAuth authMethod,
                                 PCRestoreCallback uiCallback) {

        // Errors from either the restore or the later activation reach the caller on the main
        // thread, each exactly once per attempt.
        InteractionManager.getInstance().restoreUser(systemId, userId, externalUrl, authMethod, new PCRestoreCallback() {
            @Override
            public void error(PCError error, PCNetError netError) {
                PCSDK.postToCallbackThread(() -> uiCallback.error(error, netError));
            }

            @Override
            public void success(PCUser user) {
                // Activation runs only after a successful restore; success is reported only when
                // both steps succeed.
                PCUsersManager.activate(user, user.userId, new PCActivateCallback() {
                    @Override
                    public void error(PCAbstractError errorMsg) {
                        // Activation errors are split by type, so the caller gets exactly one
                        // non-null error argument.
                        if(errorMsg instanceof PCError) {
                            PCSDK.postToCallbackThread(() -> uiCallback.error((PCError) errorMsg, null));
                        } else {
                            PCSDK.postToCallbackThread(() -> uiCallback.error(null, (PCNetError)errorMsg));
                        }
                    }

                    @Override
                    public void success() {
                        PCSDK.postToCallbackThread(() -> uiCallback.success(user));
                    }
                });
            }        
        });
    }
}
