/*
 * Each of the four credential calls maps to one version-6 request method and one parameter name,
 * then goes through sendCredentials. sendCredentials hashes the value when a name is given, posts
 * the request for the user, and relays the outcome to the caller's PCCredentialsCallback on the
 * callback thread.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Version 6 adds online credentials: keys whose secret the server hands out (flag bit 16). The activation
 * code and the password never leave the device as they are, only as
 * hex(PBKDF2SHA256(value, credentials salt)); the server answers with the credential value that
 * protects the key.
 */
class NetworkInteractorV6 extends NetworkInteractorV5 {

    NetworkInteractorV6(String host, Context context) {
        super(host, context);
    }

    @Override
    public int getApiVersion() {
        return 6;
    }

    @Override
    public void activate(PCUser user, String code, final PCCredentialsCallback callback) {
        sendCredentials(Request.RequestEnum.METHOD_KEY_ACTIVATE_V6, "activation_code", user, code, callback);
    }

    @Override
    public void getCredentialsSalt(PCUser user, final PCCredentialsCallback callback) {
        // With no parameter name, nothing is hashed and the request carries no credential
        // parameter. The answer string still reaches success unchanged.
        sendCredentials(Request.RequestEnum.METHOD_KEY_CREDENTIALS_GET_SALT_V6, null, user, null, callback);
    }

    @Override
    public void setCredentials(PCUser user, String password, final PCCredentialsCallback callback) {
        sendCredentials(Request.RequestEnum.METHOD_KEY_CREDENTIALS_SET_V6, "credential_value", user, password, callback);
    }

    @Override
    public void checkCredentials(PCUser user, String password, final PCCredentialsCallback callback) {
        sendCredentials(Request.RequestEnum.METHOD_KEY_CREDENTIALS_AUTH_V6, "credential_value", user, password, callback);
    }

    /**
     * Whenever name is non-null, value must be non-null too, because value.getBytes is called on
     * it. The hash also relies on user.credentialsSalt, which is decoded from base64.
     */
    private void sendCredentials(Request.RequestEnum method, String name, PCUser user, String value, final PCCredentialsCallback callback) {
        final Bundle parameters = new Bundle();
        if (name != null) {
            parameters.putString(name, ByteConverter.byteToHex(CryptoHelper.PBKDF2SHA256(
                    value.getBytes(StandardCharsets.UTF_8), ByteConverter.base64ToByte(user.credentialsSalt))));
        }
        request(new Request(method), TYPE_REQUEST.POST, parameters, DeviceInfo.getInstance(), user, new ResponseCallback() {
            @Override
            public void onTaskCreated(PCTask taskCode) {
                // Every callback invocation, task creation included, is posted to the callback
                // thread, so callers never run on the request's own thread.
                PCSDK.postToCallbackThread(() -> callback.onTaskCreated(taskCode));
            }

            @Override
            public void onResponse(ResponseItem response) {
                // Any response that is neither TaskCancelled nor RequestFail is treated as
                // success. Its data is cast to String and passed to success.
                if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled)
                    PCSDK.postToCallbackThread(callback::onTaskCancelled);
                else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                    PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                else
                    PCSDK.postToCallbackThread(() -> callback.success((String) response.getData()));
            }
        });
    }
}
