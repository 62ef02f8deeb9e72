/*
 * Sends version 1 API calls for transactions and for user registration. Each transaction method
 * fills a Bundle of string parameters and issues a POST through the inherited request, passing
 * DeviceInfo and the user. It then maps the ResponseItem type to the caller's callback, always
 * through PCSDK.postToCallbackThread: TaskCancelled goes to onTaskCancelled, RequestFail goes to
 * error with the PCNetError from the data, and anything else goes to success. Registration runs as
 * a chain: registerUser, registerWithFingerprint, generateKeyAndRegister, then registerDevice, and
 * a step is skipped when the user already holds its result. PublicKeyRegistration and
 * PublicKeyResponseHandler carry the key upload step and call back into registerDevice. Every auth
 * code is derived from the user and PCHelper's corrected time in seconds.
 */
package tech.brisavik.sdk.core;

import android.content.Context;
import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

public class PCNetworkInteractorV1 extends HttpNetworkInteractor {

	@Override
	public void confirmTransaction(final PCUser user, String transactionId, PCConfirmation confirmation, String extra, PCNetCallback callback) {
		Bundle args = new Bundle();
		args.putString("transaction_id", transactionId);
		args.putString("confirm_code", confirmation.getConfirmCode());
		args.putString("signature", confirmation.getSignature());
		// The caller receives the task handle before any response arrives. A cancelled task is
		// reported as TaskCancelled, not as an error.
		request(new Request(Request.RequestEnum.METHOD_CONFIRM_TRANSACTION), PCNetworkInteractor.TYPE_REQUEST.POST, args, DeviceInfo.getInstance(), user, new ResponseCallback() {
			@Override
			public void onTaskCreated(PCTask task) {
				PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
			}

			@Override
			public void onResponse(ResponseItem response) {
				if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled){
					PCSDK.postToCallbackThread(callback::onTaskCancelled);
				} else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
					// The cast assumes RequestFail data is a PCNetError, possibly null.
					PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
				} else {
					PCSDK.postToCallbackThread(callback::success);
				}
			}
		});
	}

	@Override
	public void declineTransaction(final PCUser user, String transactionId, PCDeclination declination, PCNetCallback callback) {
		Bundle args = new Bundle();
		args.putString("transaction_id", transactionId);
		args.putString("decline_reason", declination.getDeclineReason());
		args.putString("decline_code", declination.getDeclineCode());
		request(new Request(Request.RequestEnum.METHOD_DECLINE_TRANSACTION), PCNetworkInteractor.TYPE_REQUEST.POST, args, DeviceInfo.getInstance(), user, new ResponseCallback() {
			@Override
			public void onTaskCreated(PCTask task) {
				PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
			}

			@Override
			public void onResponse(ResponseItem response) {
				if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled){
					PCSDK.postToCallbackThread(callback::onTaskCancelled);
				} else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
					PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
				} else {
					PCSDK.postToCallbackThread(callback::success);
				}
			}
		});
	}

	@Override
	public void registerUser(PCUser user, final String deviceId, PCPushServiceType type, PCKeysProcessor keyProcessor, PCRegisterCallback callback) {
		// This API version supports only PCRegularKeysProcessor. Any other processor, including
		// null, gets PC_ERROR_OPERATION_NOT_SUPPORTED and no request is sent.
		if (!(keyProcessor instanceof PCRegularKeysProcessor)) {
			PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
		} else {
			this.registerWithFingerprint(user, deviceId, type, keyProcessor, callback);
		}
	}

	@Override
	public void getTransactionData(final PCUser user, final String transactionId, PCGetTransactionCallback callback) {
		Bundle args = new Bundle();
		args.putString("transaction_id", transactionId);
		// auth_code is derived from the user, the transaction id and the corrected time, so it
		// reflects the moment the request is built.
		args.putString("auth_code", PCUsersManager.computeSecretCode(user, transactionId, PCHelper.timeInfo.getCorrectedTimeSeconds()));
		request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTION_DATA), PCNetworkInteractor.TYPE_REQUEST.POST, args, DeviceInfo.getInstance(), user, new ResponseCallback() {
			@Override
			public void onTaskCreated(PCTask task) {
				PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
			}

			@Override
			public void onResponse(ResponseItem response) {
				if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled){
					PCSDK.postToCallbackThread(callback::onTaskCancelled);
				} else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
					PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
				} else {
					// The requested id is written into the parsed transaction before it is handed
					// over, so the caller sees the id it asked for.
					PCTransaction transaction = (PCTransaction) response.getData();
					transaction.transactionId = transactionId;
					PCSDK.postToCallbackThread(() -> callback.success(transaction));
				}
			}
		});
	}

	@Override
	public void getTransactionList(final PCUser user, PCListTransactionsCallback callback) {
		Bundle args = new Bundle();

		args.putString("user_id", user.getUserId());
		// Only transactions in these three statuses are requested. The split array goes into
		// transaction_status, while the comma-joined string feeds computeKeyCode, so both must
		// stay in step; for example, this string splits into three entries.
		String statuses = "initialized,pushSent,dataSent";
		args.putStringArray("transaction_status", statuses.split(","));

		args.putString("auth_code", PCUsersManager.computeKeyCode(user, statuses, PCHelper.timeInfo.getCorrectedTimeSeconds()));
		request(new Request(Request.RequestEnum.METHOD_GET_TRANSACTIONS), PCNetworkInteractor.TYPE_REQUEST.POST, args, DeviceInfo.getInstance(), user, new ResponseCallback() {
			@Override
			public void onTaskCreated(PCTask task) {
				PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
			}

			@Override
			public void onResponse(ResponseItem response) {
				if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled){
					PCSDK.postToCallbackThread(callback::onTaskCancelled);
				} else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
					PCSDK.postToCallbackThread(() -> callback.error((PCNetError) response.getData()));
				} else {
					// The success data is cast to String[] and passed on as is.
					PCSDK.postToCallbackThread(() -> callback.success((String[]) response.getData()));
				}
			}
		});
	}

	@Override
	public void sendEvent(PCUser user, PCEvent event, PCNetCallback callback) {
		// API version 1 has no event support. The error is posted to the callback thread rather
		// than thrown, so the caller still hears back asynchronously.
		PCSDK.postToCallbackThread(() -> callback.error(new PCNetError(PCNetError.PC_ERROR_OPERATION_NOT_SUPPORTED)));
	}

	@Override
	public int getApiVersion() {
		return 1;
	}

	@Override
	public int getJsonRequestVersion() {
		return 1;
	}

	protected PCNetworkInteractorV1(String baseURL, Context context) {
		// baseURL and context are passed unchanged to HttpNetworkInteractor.
		super(baseURL, context);
	}

	void registerWithFingerprint(final PCUser user, String deviceId, PCPushServiceType type, PCKeysProcessor keyProcessor, PCRegisterCallback callback) {
		// The fingerprint is uploaded only for fingerprint users whose fingerPrintSet is still
		// false. Everyone else goes straight to key generation.
		if (user.isWithFingerPrint() && !user.fingerPrintSet) {
			Bundle bundle = new Bundle();
			bundle.putString("system_id", user.getSystemId());
			bundle.putString("user_id", user.getUserId());
			bundle.putString("fingerprint", PCUsersManager.getFingerPrint());
			bundle.putString("auth_code", PCUsersManager.computeFingerprintCode(user, PCHelper.timeInfo.getCorrectedTimeSeconds()));
			request(new Request(Request.RequestEnum.METHOD_REGISTER_FINGERPRINT), PCNetworkInteractor.TYPE_REQUEST.POST, bundle, DeviceInfo.getInstance(), user, new ResponseCallback() {
				@Override
				public void onTaskCreated(PCTask task) {
					PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
				}

				@Override
				public void onResponse(ResponseItem response) {
					if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled){
						PCSDK.postToCallbackThread(callback::onTaskCancelled);
					} else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
						PCNetError error = (PCNetError) response.getData();
						// A RequestFail with null data is non-fatal. Registration continues with
						// key generation, posted to the callback thread instead of running inline.
						if (error == null) {
							PCSDK.postToCallbackThread(() -> PCNetworkInteractorV1.this.generateKeyAndRegister(user, deviceId, type, keyProcessor, callback));
						} else {
							PCSDK.postToCallbackThread(() -> callback.error(error));
						}
					} else {
						// Bit 0 of flags and fingerPrintSet are both set and persisted before
						// continuing, so a later registerUser skips this upload.
						user.flags = StatusFlags.setBit0(user.flags, true);
						user.fingerPrintSet = true;
						PCUsersManager.updateUser(user);
						PCNetworkInteractorV1.this.generateKeyAndRegister(user, deviceId, type, keyProcessor, callback);
					}
				}
			});
		} else {
			this.generateKeyAndRegister(user, deviceId, type, keyProcessor, callback);
		}
	}

	void generateKeyAndRegister(PCUser user, String deviceId, PCPushServiceType type, PCKeysProcessor keyProcessor, PCRegisterCallback callback) {
		// A null public key means no key pair exists yet. Generation runs on a new thread, and
		// PublicKeyRegistration carries on to the key upload and device registration when the key
		// processor answers. With a key already present, only the device step runs.
		if (user.publicKey == null) {
			new Thread(() -> {
				PcLogger.info("PCNetworkInteractorV1", "    Generating keypair");
				keyProcessor.getPublicKey(user, new PublicKeyRegistration(this, user, callback, deviceId, type));
			}).start();
		} else {
			this.registerDevice(user, deviceId, type, callback);
		}
	}

	void registerDevice(PCUser user, String deviceId, PCPushServiceType type, PCRegisterCallback callback) {
		// With no push token there is nothing to register, so registration ends as success.
		if (deviceId == null || deviceId.isEmpty()) {
			PCSDK.postToCallbackThread(callback::success);
			return;
		}
		// Registering the token already stored (compared ignoring case) is reported as
		// PC_ERROR_INVALID_METHOD_USAGE, and no request is sent.
		if (user.getRegisteredPushToken() != null && user.getRegisteredPushToken().equalsIgnoreCase(deviceId)) {
			PCSDK.postToCallbackThread(() -> callback.error(new PCError(PCError.PC_ERROR_INVALID_METHOD_USAGE)));
			return;
		}
		// The server receives the push token joined with the application package name
		String fullDeviceId = deviceId + "####" + PCSDK.getInstance().getContext().getPackageName();
		Bundle args = new Bundle();

		args.putString("system_id", user.getSystemId());
		args.putString("user_id", user.getUserId());
		// A null type falls back to Firebase's platform value for device_type. computePushCode
		// still receives the original type, even when it is null.
		args.putString("device_type", type == null ? PCPushServiceType.Firebase.platform : type.platform);
		// Example: token "abc" with package "pkg.app" gives device_id "abc####pkg.app". This full
		// value is also the input to the push auth code.
		args.putString("device_id", fullDeviceId);

		String pushCode = PCUsersManager.computePushCode(user, type, fullDeviceId, PCHelper.timeInfo.getCorrectedTimeSeconds());
		args.putString("auth_code", pushCode);
		request(new Request(Request.RequestEnum.METHOD_REGISTER_DEVICE), PCNetworkInteractor.TYPE_REQUEST.POST, args, DeviceInfo.getInstance(), user, new ResponseCallback() {
			@Override
			public void onTaskCreated(PCTask task) {
				PCSDK.postToCallbackThread(() -> callback.onTaskCreated(task));
			}

			@Override
			public void onResponse(ResponseItem response) {
				if (response.getType() == ResponseItem.ResponseEnum.TaskCancelled){
					PCSDK.postToCallbackThread(callback::onTaskCancelled);
				} else if (response.getType() == ResponseItem.ResponseEnum.RequestFail) {
					PCNetError error = (PCNetError) response.getData();
					// A failure without error data is reported to the caller as success.
					if (error == null) {
						PCSDK.postToCallbackThread(callback::success);
					} else {
						PCSDK.postToCallbackThread(() -> callback.error(error));
					}
				} else {
					// The bare deviceId is stored, not fullDeviceId. This is the value the
					// duplicate check above compares against.
					user.registeredPushToken = deviceId;
					PCUsersManager.updateUser(user);
					PCSDK.postToCallbackThread(callback::success);
				}
			}
		});
	}

}
