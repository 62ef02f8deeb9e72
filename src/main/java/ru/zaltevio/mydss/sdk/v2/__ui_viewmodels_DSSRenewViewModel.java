/*
 * Renews a user's key. initialize takes the key name and device name from the Intent, and
 * provideCredentials checks the password and keeps it encrypted. renewUser later decrypts it and
 * sends the renewal request, finishing the session with the renewed user or closing with the
 * error.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.content.Intent;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

public class __ui_viewmodels_DSSRenewViewModel extends __ui_viewmodels_DSSViewModelWithUser {
    private String keyName;
    private String deviceName;

    /**
     * Both extras are required: a missing one, or an exception while reading the Intent, returns
     * false.
     */
    @Override
    protected boolean initialize(Intent intent) {
        if (!super.initialize(intent)) {
            return false;
        }
        try {
            keyName = intent.getStringExtra("dsssdk_extra_key_name");
            deviceName = intent.getStringExtra("dsssdk_extra_device_name");
            if (keyName == null || deviceName == null) {
                DssLog.error("DSSRenewViewModel", "Missing required parameter(s)");
                return false;
            }
        } catch (Exception e) {
            DssLog.error("DSSRenewViewModel", "Failed to parse given intent", e);
            return false;
        }
        return true;
    }


    @Override
    protected boolean needSaveEncryptedPassword() {
        return true;
    }


    /**
     * Only the initial state 0 leads to state -11; later calls leave the state unchanged.
     */
    @Override
    protected void resolveNextState() {
        if (getStateValue() == 0) {
            setState(-11);
        }
    }


    /**
     * Checks the password synchronously, and only a type 0 result leads to encrypting it for
     * renewUser. A failed encryption replaces the success with a hardware encryption error, so the
     * caller sees a failure.
     */
    @Override
    protected DSSError provideCredentials(String password) {
        DSSError[] result = new DSSError[1];

        result[0] = DSSUsersManagerNonQual.submitPassword(user, password);
        DssLog.info("DSSRenewViewModel", "Submitted password with result " + result[0].getType());

        if (result[0].getType() == 0) {
            if (!setEncryptedPassword(password)) {
                result[0] = new DSSError(DSSError.DSS_ERROR_HARDWARE_ENCRYPTION);
            } else {
                setState(-12);
            }
        }
        return result[0];
    }


    public void renewUser() {
        setState(-2);
        // Needs the password encrypted by provideCredentials; if it cannot be decrypted, the flow
        // closes before any network call.
        String password = getDecryptedPasswordAsString();
        if (password == null) {
            DssLog.error("DSSRenewViewModel", "Failed to decrypt previously encrypted password");
            closeWithError(new DSSError(DSSError.DSS_ERROR_HARDWARE_DECRYPTION));
            return;
        }

        DSSUsersManagerNonQual.renew(user, keyName, deviceName, password,
                new DSSUserCallback() {

            @Override
            public void success(DSSUser updatedUser) {
                setState(-1);
                SessionCoordinator.getInstance().finishWithRenewedUser(updatedUser);
            }


            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }


            @Override
            public void error(DSSError error) {
                closeWithError(error);
            }


            @Override
            public void error(DSSNetworkError error) {
                closeWithError(error);
            }
        });
    }
}
