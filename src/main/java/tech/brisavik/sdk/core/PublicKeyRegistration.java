/*
 * Carries the state of one registration from key generation to the public key upload.
 * generateKeyAndRegister hands an instance to the key processor, which reports back through error
 * or success. A key error ends registration through the caller's callback. On success the public
 * key is sent with a timed auth code, and PublicKeyResponseHandler reads this object's fields
 * either to continue with registerDevice or to report the failure.
 */
package tech.brisavik.sdk.core;

import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

class PublicKeyRegistration implements PCGetPublicKeyCallback {

	final PCNetworkInteractorV1 interactor;
	final PCUser user;
	final PCRegisterCallback callback;
	final String pushToken;
	final PCPushServiceType type;

	PublicKeyRegistration(PCNetworkInteractorV1 interactor, PCUser user, PCRegisterCallback callback, String pushToken, PCPushServiceType type) {
		this.interactor = interactor;
		this.user = user;
		this.callback = callback;
		this.pushToken = pushToken;
		this.type = type;
	}

	@Override
	public void error(PCAbstractError error) {
		PcLogger.info("PCNetworkInteractorV1", "Done with result: " + error.getMessage());
		// The key processor's error is passed through to the caller unchanged.
		PCSDK.postToCallbackThread(() -> callback.error(error));
	}

	@Override
	public void success(byte[] data) {
		PcLogger.info("PCNetworkInteractorV1", "    Sending request");

		Bundle args2 = new Bundle();
		// The key is read from user.publicKey. The same hex string is both the public_key value
		// and the input to computeTimedCode.
		String pubKeyHex = ByteConverter.byteToHex(user.publicKey);
		args2.putString("public_key", pubKeyHex);
		args2.putString("system_id", user.getSystemId());
		args2.putString("user_id", user.getUserId());
		args2.putString("auth_code", PCUsersManager.computeTimedCode(user, pubKeyHex, PCHelper.timeInfo.getCorrectedTimeSeconds()));

		interactor.request(new Request(Request.RequestEnum.METHOD_REGISTER_PUBLIC_KEY), PCNetworkInteractor.TYPE_REQUEST.POST, args2, DeviceInfo.getInstance(), user, new PublicKeyResponseHandler(this));
	}
}
