/*
 * Extends the version-1 network interactor and reports API and JSON request version 2. It
 * overrides event sending so that only password-incorrect events reach the server, as an
 * invalid-password POST that carries the user and system ids. The server's answer comes through a
 * ResponseCallback and is passed to the caller's PCNetCallback on the SDK callback thread. Every
 * other event type is logged and gets an operation-not-supported error.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class PCNetworkInteractorV2 extends PCNetworkInteractorV1 {

    protected PCNetworkInteractorV2(String baseUrl, Context context) {
        super(baseUrl, context);
    }

    @Override
    public void sendEvent(PCUser user, PCEvent event, final PCNetCallback callback) {
        final Bundle body = new Bundle();
        body.putString("user_id", user.getUserId());
        body.putString("system_id", user.getSystemId());
        switch (event.type) {
            case PasswordIncorrect: {
                Request invalidPassword = new Request(Request.RequestEnum.METHOD_INVALID_PASSWORD);
                request(invalidPassword, PCNetworkInteractor.TYPE_REQUEST.POST, body, DeviceInfo.getInstance(), user, new ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        // Any response type other than TaskCancelled or RequestFail counts as
                        // success. For RequestFail the response data is cast to PCNetError, so it
                        // must hold one.
                        if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled) PCSDK.postToCallbackThread(callback::onTaskCancelled);
                        else if (response.getType() == ResponseItem.ResponseEnum.RequestFail)
                            PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
                        else PCSDK.postToCallbackThread(callback::success);
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
                    }
                });
                break;
            }
            // No request is sent for this branch, but the callback still receives exactly one
            // error.
            default: {
                PcLogger.warn("PCNetworkInteractorV2", "Unsupported event type: " + event.type);
                PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
            }
        }
    }

    @Override
    public int getApiVersion() {
        return 2;
    }

    @Override
    public int getJsonRequestVersion() {
        return 2;
    }

}
