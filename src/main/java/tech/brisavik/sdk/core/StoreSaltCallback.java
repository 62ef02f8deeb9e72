/*
 * Middle step of the online store. It holds the user, password, key name and caller callback, and
 * saves the salt from the server as the user's credentials salt. It then asks the server to set
 * credentials, and CredentialsStoreCallback finishes the store; errors are posted to the caller.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class StoreSaltCallback implements PCCredentialsCallback {

    final PCUser user;
    final String password;
    final String keyName;
    final PCStoreCallback callback;

    StoreSaltCallback(PCUser user, String password, String keyName, PCStoreCallback callback) {
        this.user = user;
        this.password = password;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.postToCallbackThread(() -> callback.error(error));
    }

    @Override
    public void success(String base64Winner) {
        PcLogger.debug(PCUsersManager.TAG, "Got salt: " + base64Winner);
        user.credentialsSalt = base64Winner;
        InteractionManager.getInstance().setCredentials(user, password, new CredentialsStoreCallback(this));
    }
}
