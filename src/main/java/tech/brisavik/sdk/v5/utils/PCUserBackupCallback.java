/*
 * Returns PCUserBackupData on success, or PCErrorsCallback's combined PCError and PCNetError
 * failure.
 */
package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.core.PCUserBackupData;

public interface PCUserBackupCallback extends PCErrorsCallback {

    void success(PCUserBackupData backupData);

}
