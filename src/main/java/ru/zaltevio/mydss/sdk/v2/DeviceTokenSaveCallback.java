/*
 * Completes a device-token save. On network success it may copy the new token from the push data
 * onto the user, persist the user, and report either the user or a storage error. Network errors
 * pass straight through.
 */
package ru.zaltevio.mydss.sdk.v2;

import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

class DeviceTokenSaveCallback implements DSSNetworkCallback
        {
final DSSNetworkManager outer;
final PushNotificationData data;
final DSSUserCallback callback;
final DSSUser user;

        DeviceTokenSaveCallback(
        DSSNetworkManager outer,
        PushNotificationData data,
        DSSUserCallback callback,
        DSSUser user)
                {
                this.outer = outer;
                this.data = data;
                this.callback = callback;
                this.user = user;
                }

@Override
public void error(DSSNetworkError error)
        {
        CallbackInvoker.finishWithError(callback, error);
        }

@Override
public void success()
        {
            // Without push data nothing is written to the user or to storage, and the user is
            // returned as it is.
            if(data==null)
            CallbackInvoker.finishWithSuccess(callback, user);
            else
                {
                String newDeviceToken = data.getDeviceToken();
                    // A non-null tokenBuilder sends the token to mfmSecurityToken instead of
                    // deviceToken, so only one of the two fields changes.
                    if(data.tokenBuilder!=null)
                    user.mfmSecurityToken = newDeviceToken;
                    else user.deviceToken = newDeviceToken;

                // The user object is already changed before this write. If the storage update
                // fails, the caller gets a storage error while the in-memory user still holds the
                // new token.
                if(_StorageManager.getInstance().updateRecord2(user))
                CallbackInvoker.finishWithSuccess(callback, user);
                else CallbackInvoker.finishWithError(callback, new DSSError(DSSError.DSS_ERROR_STORAGE_OPERATION_FAILED));
    
                }
        }
        }
