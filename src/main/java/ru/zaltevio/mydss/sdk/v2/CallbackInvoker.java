/*
 * Routes results, progress and errors of SDK operations to client callbacks, always on the Android
 * main thread. Every notify and finish method wraps its dispatch in runOnUiThread, which runs
 * inline when already on the main thread and otherwise posts to a shared main-looper Handler.
 * Subclasses keep at most one pending callback in a field via saveCallback; extractCallback and
 * the instance finishWithError variants hand it out and clear it. The static methods instead take
 * the callback as an argument and never touch the field. Each dispatch null-checks or type-checks
 * the callback and logs a warning instead of throwing when it cannot be delivered.
 */
package ru.zaltevio.mydss.sdk.v2;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

import ru.zaltevio.mydss.sdk.v2.utils.DSSAPIVersionsCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSAnyCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeviceApprovalCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeviceNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentDataReceiver;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSErrorHandler;
import ru.zaltevio.mydss.sdk.v2.utils.DSSErrorsHandler;
import ru.zaltevio.mydss.sdk.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSImportPfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoBackupCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSKeyInfoRestorationCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkErrorHandler;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsHistoryCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsInfoCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPDFNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPfxNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicySignServerNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSQRCodeCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignResultNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserBackupCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

abstract class CallbackInvoker {
	/**
	 * The single pending callback of the owning object. saveCallback and extractCallback write it
	 * under the object's lock, while getSavedCallback and the instance finishWithError variants
	 * running on the main thread read and clear it without that lock.
	 */
	private DSSAnyCallback callback;

	/**
	 * Overwrites any previous callback without notifying it, so an operation that saved the
	 * earlier one no longer has a recipient here; null is accepted and simply empties the slot.
	 */
	protected synchronized void saveCallback(DSSAnyCallback callback) {
		DssLog.debug("CallbackInvoker", "Saving callback " + (callback == null ? "null" : callback.getClass().getSimpleName()));
		DssLog.debug("CallbackInvoker", "Previous callback was " + (this.callback == null ? "null" : this.callback.getClass().getSimpleName()));
		this.callback = callback;
	}

	/**
	 * Hands out the callback at most once: after a non-null return the field is null, so a second
	 * call returns null until saveCallback runs again. The lock makes the read-and-clear atomic
	 * against saveCallback.
	 */
	protected synchronized DSSAnyCallback extractCallback() {
		final DSSAnyCallback ret;
		if (callback == null) {
			DssLog.debug("CallbackInvoker", "Callback is null, returning null");
			ret = null;
		} else {
			DssLog.debug("CallbackInvoker", "Extracting callback of type " + callback.getClass().getSimpleName());
			ret = callback;
			callback = null;
		}
		return ret;
	}

	//
	// success()
	//

	protected static void finishWithResult(final DSSAnyCallback callback, final ApiImportable result) {
		// The callback and result are captured at call time and dispatched on the main thread; the
		// saved field is not consulted.
		runOnUiThread(() -> {
			if (callback != null) {
				try {
					// Chooses the callback interface from the runtime class of the result, and the
					// first matching branch wins, so DSSOperation.DSSDocument is tested before the
					// general DSSOperation branch. A single DSSOperation is wrapped in a
					// one-element array because its callback takes an array. If the callback does
					// not implement the interface matching the result, the cast throws and the
					// catch below only logs it, so the caller gets neither success nor error.
					if (result instanceof DSSDevice) {
						((DSSDeviceNetworkCallback) callback).success((DSSDevice) result);
					} else if (result instanceof DSSCertificate) {
						((DSSCertificateNetworkCallback) callback).success((DSSCertificate) result);
					} else if (result instanceof DSSUser) {
						((DSSUserCallback) callback).success((DSSUser) result);
					} else if (result instanceof DSSParams) {
						((DSSPolicyNetworkCallback) callback).success((DSSParams) result);
					} else if (result instanceof DSSSignServerParams) {
						((DSSPolicySignServerNetworkCallback) callback).success((DSSSignServerParams) result);
					} else if (result instanceof DSSOperationsHistory) {
						((DSSOperationsHistoryCallback) callback).success((DSSOperationsHistory) result);
					} else if (result instanceof DSSOperation.DSSDocument) {
						((DSSDocumentNetworkCallback) callback).success((DSSOperation.DSSDocument) result);
					} else if (result instanceof DSSOperation) {
						((DSSOperationsNetworkCallback) callback).success(new DSSOperation[]{(DSSOperation) result});
					} else {
						DssLog.warning("CallbackInvoker", "Unknown result type " + result.getClass().getSimpleName());
					}
				} catch (ClassCastException e) {
					DssLog.warning("CallbackInvoker", "Invalid callback", e);
				}
			} else {
				DssLog.warning("CallbackInvoker", "DSSAnyCallback is null");
			}
		});
	}

	/**
	 * Same pattern as every success overload below: the callback reference is captured now and
	 * invoked later on the main thread, and a null callback only produces a warning in the log.
	 */
	protected static void finishWithSuccess(final DSSNetworkCallback callback) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success();
			} else {
				DssLog.warning("CallbackInvoker", "DSSNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final __tls_GostNetworkProvider.TlsGostNetworkProviderCallback callback) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success();
			} else {
				DssLog.warning("CallbackInvoker", "TlsGostNetworkProviderCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSCertificateNetworkCallback callback, final DSSCertificate certificate) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(certificate);
			} else {
				DssLog.warning("CallbackInvoker", "DSSCertificateNetworkCallback is null");
			}
		});
	}

	/**
	 * The user, certificate and key source reach the callback together in one success call; the
	 * matching error paths are the finishWithError overloads that take a KeysSource.
	 */
	protected static void finishWithSuccess(final DSSSignCertificateRequestCallback callback, final DSSUser user, final DSSCertificate certificate, final KeysSource keysSource) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(user, certificate, keysSource);
			} else {
				DssLog.warning("CallbackInvoker", "DSSSignCertificateRequestCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSCertificatesNetworkCallback callback, final DSSCertificate[] certificates) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(certificates);
			} else {
				DssLog.warning("CallbackInvoker", "DSSCertificatesNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSExportPfxCallback callback) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success();
			} else {
				DssLog.warning("CallbackInvoker", "DSSCertificateArchiveCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSImportPfxCallback callback) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success();
			} else {
				DssLog.warning("CallbackInvoker", "DSSImportPfxCallback is null");
			}
		});
	}

	/**
	 * The byte array is passed by reference, so changes made to it before the posted runnable runs
	 * are visible to the callback.
	 */
	protected static void finishWithSuccess(final DSSPfxNetworkCallback callback, final byte[] cert) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(cert);
			} else {
				DssLog.warning("CallbackInvoker", "DSSPfxNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSDeletePfxCallback callback) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success();
			} else {
				DssLog.warning("CallbackInvoker", "DSSDeletePfxCallback is null");
			}
		});
	}

	/**
	 * The file and page count are forwarded unchanged; this method neither opens the file nor
	 * checks the count.
	 */
	protected static void finishWithSuccess(final DSSPDFNetworkCallback callback, final File file, final int pageCount) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(file, pageCount);
			} else {
				DssLog.warning("CallbackInvoker", "DSSPDFNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSDocumentIdNetworkCallback callback, final String documentId) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(documentId);
			} else {
				DssLog.warning("CallbackInvoker", "DSSDocumentIdNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSGetDocumentBinaryDataCallback callback, final File file) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(file);
			} else {
				DssLog.warning("CallbackInvoker", "DSSDocumentBinaryDataCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSOperationsNetworkCallback callback, final DSSOperation[] operations) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(operations);
			} else {
				DssLog.warning("CallbackInvoker", "DSSOperationsNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSOperationsInfoCallback callback, final DSSOperationInfo[] operations) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(operations);
			} else {
				DssLog.warning("CallbackInvoker", "DSSOperationsInfoCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSSignResultNetworkCallback callback, final DSSOperationsManager.SignResults[] results) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(results);
			} else {
				DssLog.warning("CallbackInvoker", "DSSSignResultNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSAPIVersionsCallback callback, final String[] versions) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(versions);
			} else {
				DssLog.warning("CallbackInvoker", "DSSAPIVersionsCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSUserCallback callback, final DSSUser user) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(user);
			} else {
				DssLog.warning("CallbackInvoker", "DSSUserCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSDeviceNetworkCallback callback, final DSSDevice device) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(device);
			} else {
				DssLog.warning("CallbackInvoker", "DSSDeviceNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSDevicesNetworkCallback callback, final DSSDevice[] devices) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(devices);
			} else {
				DssLog.warning("CallbackInvoker", "DSSDevicesNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSPolicyNetworkCallback callback, final DSSParams policy) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(policy);
			} else {
				DssLog.warning("CallbackInvoker", "DSSPolicyNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSPolicySignServerNetworkCallback callback, final DSSSignServerParams params) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(params);
			} else {
				DssLog.warning("CallbackInvoker", "DSSPolicySignServerNetworkCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSQRCodeCallback callback, final DSSQRCodeKinit kinit) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(kinit);
			} else {
				DssLog.warning("CallbackInvoker", "DSSQRCodeCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(final DSSDeviceApprovalCallback callback, final DSSDevicesManager.Action action) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(action);
			} else {
				DssLog.warning("CallbackInvoker", "DSSDeviceApprovalCallback is null");
			}
		});
	}

	/**
	 * The same ApproveRequest object goes to success or to error, so the callback reads its
	 * details from the fields either way. approveRequest is dereferenced on the main thread and
	 * must be non-null.
	 */
	protected static void finishWithResult(final DSSApproveRequestNetworkCallback callback, final DSSOperationsManager.ApproveRequest approveRequest) {
		runOnUiThread(() -> {
			if (callback != null) {
				// Success requires both the offline and the online error to be null; either one set
				// routes the whole request to error().
				if (approveRequest.offlineError == null && approveRequest.onlineConfirmationResult == null) {
					callback.success(approveRequest);
				} else {
					callback.error(approveRequest);
				}
			} else {
				DssLog.warning("CallbackInvoker", "DSSApproveRequestCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(DSSKeyInfoCallback callback, DSSUser user, KeyInfo keyInfo) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(user, keyInfo);
			} else {
				DssLog.warning("CallbackInvoker", "DSSKeyInfoCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(DSSUserBackupCallback callback, String backup) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(backup);
			} else {
				DssLog.warning("CallbackInvoker", "DSSUserBackupCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(DSSKeyInfoBackupCallback callback, String backup) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(backup);
			} else {
				DssLog.warning("CallbackInvoker", "DSSKeyInfoBackupCallback is null");
			}
		});
	}

	protected static void finishWithSuccess(DSSKeyInfoRestorationCallback callback, KeyInfo keyInfo) {
		runOnUiThread(() -> {
			if (callback != null) {
				callback.success(keyInfo);
			} else {
				DssLog.warning("CallbackInvoker", "DSSKeyInfoRestorationCallback is null");
			}
		});
	}

	//
	// Вспомогательные
	//

	protected static void notifyAboutChange(final DSSDocumentDataReceiver handler, final int currentFileSize, final int totalFileSize) {
		// Progress values are forwarded as given, with no check that currentFileSize stays within
		// totalFileSize. Posts made from one background thread reach the main thread in the order
		// they were made.
		runOnUiThread(() -> {
			if (handler != null) {
				handler.onSomeBytesDownloaded(currentFileSize, totalFileSize);
			} else {
				DssLog.warning("CallbackInvoker", "DSSPDFNetworkCallback is null");
			}
		});
	}

	/**
	 * Gives the callback the AsyncTask handle for the started operation. A null callback is logged
	 * only at debug level, unlike the success paths, which warn.
	 */
	protected static void notifyTaskCreated(final DSSAnyCallback callback, final AsyncTask task) {
		runOnUiThread(() -> {
			DssLog.debug("CallbackInvoker", "Notifying that task has been created");
			if (callback != null) {
				callback.onTaskCreated(task);
			} else {
				DssLog.debug("CallbackInvoker", "DSSAnyCallback is null");
			}
		});
	}

	//
	// Ошибки
	//

	protected void finishWithError(final DSSError err) {
		// Takes the saved field now, so a callback saved after this call does not receive the
		// error.
		DssLog.debug("CallbackInvoker", "Finishing with error " + err);
		// Because extraction clears the field, a later finishWithError or getSavedCallback on this
		// object sees null.
		final DSSAnyCallback callback = extractCallback();
		// DSSErrorHandler is tested first, so a callback implementing several of these interfaces
		// receives only that one call. The certificate-request callback gets a null key source
		// here.
		runOnUiThread(() -> {
			// A callback matching none of these interfaces is only logged; the field is already
			// cleared, so the operation ends without any notification.
			if (callback instanceof DSSErrorHandler) {
				((DSSErrorHandler) callback).error(err);
			} else if (callback instanceof DSSErrorsHandler) {
				((DSSErrorsHandler) callback).error(err);
			} else if (callback instanceof DSSSignCertificateRequestCallback) {
				((DSSSignCertificateRequestCallback) callback).error(err, null);
			} else {
				DssLog.warning("CallbackInvoker", "Invalid callback " + callback);
			}
		});
	}

	/**
	 * Static counterpart without the certificate-request branch, so a
	 * DSSSignCertificateRequestCallback reaching here is only logged. It leaves the saved field as
	 * it is, so if the same callback was saved, the field still holds it afterwards.
	 */
	protected static void finishWithError(final DSSAnyCallback callback, final DSSError err) {
		DssLog.debug("CallbackInvoker", "Finishing with error " + err);
		runOnUiThread(() -> {
			if (callback instanceof DSSErrorHandler) {
				((DSSErrorHandler) callback).error(err);
			} else if (callback instanceof DSSErrorsHandler) {
				((DSSErrorsHandler) callback).error(err);
			} else {
				DssLog.warning("CallbackInvoker", "Invalid callback " + callback);
			}
		});
	}

	/**
	 * Unlike finishWithError(DSSError), the field is read when the posted runnable runs rather
	 * than when this method is called, and it is cleared only after dispatch.
	 * DSSNetworkErrorHandler takes precedence over DSSErrorsHandler.
	 */
	protected void finishWithError(final DSSNetworkError err) {
		DssLog.debug("CallbackInvoker", "Finishing with error " + err);
		runOnUiThread(() -> {
			if (callback instanceof DSSNetworkErrorHandler) {
				((DSSNetworkErrorHandler) callback).error(err);
			} else if (callback instanceof DSSErrorsHandler) {
				((DSSErrorsHandler) callback).error(err);
			} else {
				DssLog.warning("CallbackInvoker", "Invalid callback " + callback);
			}
			callback = null;
		});
	}

	/**
	 * Uses the same dispatch order as the instance network-error variant, but only on the given
	 * callback, and leaves the saved field unchanged.
	 */
	protected static void finishWithError(final DSSAnyCallback callback, final DSSNetworkError err) {
		DssLog.debug("CallbackInvoker", "Finishing with error " + err);
		runOnUiThread(() -> {
			if (callback instanceof DSSNetworkErrorHandler) {
				((DSSNetworkErrorHandler) callback).error(err);
			} else if (callback instanceof DSSErrorsHandler) {
				((DSSErrorsHandler) callback).error(err);
			} else {
				DssLog.warning("CallbackInvoker", "Invalid callback " + callback);
			}
		});
	}

	/**
	 * Only a DSSSignCertificateRequestCallback can receive this error, together with the key
	 * source. Any other saved callback is logged and then dropped when the field is cleared below.
	 */
	protected void finishWithError(final DSSError err, final KeysSource keysSource) {
		DssLog.debug("CallbackInvoker", "Finishing with error " + err);
		runOnUiThread(() -> {
			if (callback instanceof DSSSignCertificateRequestCallback) {
				((DSSSignCertificateRequestCallback) callback).error(err, keysSource);
			} else {
				DssLog.warning("CallbackInvoker", "Invalid callback " + callback);
			}
			callback = null;
		});
	}

	/**
	 * Network-error twin of the method above, with the same single accepted callback type, the
	 * field read at run time and cleared afterwards.
	 */
	protected void finishWithError(final DSSNetworkError err, final KeysSource keysSource) {
		DssLog.debug("CallbackInvoker", "Finishing with error " + err);
		runOnUiThread(() -> {
			if (callback instanceof DSSSignCertificateRequestCallback) {
				((DSSSignCertificateRequestCallback) callback).error(err, keysSource);
			} else {
				DssLog.warning("CallbackInvoker", "Invalid callback " + callback);
			}
			callback = null;
		});
	}

	//
	// Работа с потоком
	//

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * On the main thread the runnable runs synchronously before this method returns, so a callback
	 * may fire while the calling finish method is still on the stack. From any other thread it is
	 * queued on the one static Handler bound to the main looper and runs later, in posting order.
	 */
	static void runOnUiThread(Runnable r) {
		if (!Looper.getMainLooper().isCurrentThread()) {
			DssLog.verbose("CallbackInvoker", "Switching to UI thread for running callback");
			mainHandler.post(r);
		} else {
			DssLog.debug("CallbackInvoker", "Already on UI thread");
			r.run();
		}
	}

	/**
	 * Returns the pending callback without clearing it and without taking the lock, so the slot
	 * stays set for a later extractCallback or finishWithError.
	 */
	protected DSSAnyCallback getSavedCallback() {
		return callback;
	}
}
