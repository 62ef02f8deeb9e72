/*
 * Handles the response to the public key upload and decides whether device registration still
 * runs. Cancellation goes to onTaskCancelled. A failure drops the user's ECDSA key pair, then
 * either continues or reports the PCNetError. Success may persist the user with the cached
 * credentials key and then continues. Continuing means calling registerDevice with the push token
 * and type saved in PublicKeyRegistration.
 */
package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.PCNetError;

class PublicKeyResponseHandler implements HttpNetworkInteractor.ResponseCallback {

	final PublicKeyRegistration registration;

	PublicKeyResponseHandler(PublicKeyRegistration registration) {
		this.registration = registration;
	}

	@Override
	public void onResponse(ResponseItem response) {
		if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled){
			PCSDK.postToCallbackThread(registration.callback::onTaskCancelled);
		} else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
			// The ECDSA key pair is cleared on every failure, before the branch is chosen. Since
			// && binds tighter than ||, HTTP 404 with server code 12 continues, while HTTP 400
			// with code 277 or any HTTP 5xx is reported, unless the error type is 1, which always
			// continues.
			registration.user.clearKeyPair(PCUser.KeyPairType.ECDSA);
			// Client-side failures (other than server code 277) and errors of type 1 still continue with device registration
			if (((PCNetError)response.getData()).getHTTPCode() < 500 && ((PCNetError)response.getData()).getServerCode() != 277
				|| ((PCNetError)response.getData()).getType() == 1) {
				registration.interactor.registerDevice(registration.user, registration.pushToken, registration.type, registration.callback);
			} else {
				PCSDK.postToCallbackThread(() -> registration.callback.error((PCNetError)response.getData()));
			}
		} else {
			// Persisting requires a system id and a key under credentialsHandle in KeyCache. The
			// key bytes become a String using the platform default charset. Device registration
			// follows either way.
			if (registration.user.systemId != null && KeyCache.hasKey(registration.user.credentialsHandle)) {
				PCUsersManager.store(registration.user, null, new String(KeyCache.getKeyBytes(registration.user.credentialsHandle)));
			}
			registration.interactor.registerDevice(registration.user, registration.pushToken, registration.type, registration.callback);
		}
	}

	@Override
	public void onTaskCreated(PCTask task) {
		PCSDK.postToCallbackThread(() -> registration.callback.onTaskCreated(task));
	}
}
