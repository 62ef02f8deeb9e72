/*
 * Last step of the online store flow. When the server accepts the new credentials, the user is
 * saved locally with the server's decoded base64 value as the key password. On success the
 * plaintext password is cached, and the outcome is posted to the callback held by the owning
 * StoreSaltCallback.
 */
package tech.brisavik.sdk.core;

import java.nio.charset.StandardCharsets;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class CredentialsStoreCallback implements PCCredentialsCallback {

    final StoreSaltCallback owner;

    CredentialsStoreCallback(StoreSaltCallback owner) {
        this.owner = owner;
    }

    @Override
    public void error(PCAbstractError error) {
        final PCStoreCallback callback = owner.callback;
        PCSDK.postToCallbackThread(() -> callback.error(error));
    }

    @Override
    public void success(String encrypted) {
        PcLogger.info(PCUsersManager.TAG, "Successfully set credentials online, exporting user with generated credentials");
        final int localResult = PCUsersManager.storeUser(owner.user, owner.keyName, ByteConverter.base64ToByte(encrypted));
        if (localResult == 0) {
            // KeyCache gets the password the caller supplied, not the decoded server value that
            // re-encrypted the keys, so later lookups by password handle return what the user
            // typed.
            KeyCache.putKey(owner.user.getPasswordHandle(), owner.password.getBytes(StandardCharsets.UTF_8));
            PCSDK.postToCallbackThread(owner.callback::success);
        } else {
            final PCStoreCallback callback = owner.callback;
            PCSDK.postToCallbackThread(() -> callback.error(new PCError(localResult)));
        }
    }
}
