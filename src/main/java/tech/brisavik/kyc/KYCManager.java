/*
 * Static entry points that drive a verification session against a connector service. A session is
 * created with a fresh key pair, registered remotely, and persisted in private shared preferences
 * under its session id. Each later request first goes through getChallenge, which reuses a cached
 * server challenge while it stays valid or fetches a new one, and only then sends the call with
 * headers built from the session. Results arrive through callback interfaces that all share an
 * error method. Responses are checked for required fields and mapped onto enums, and several flows
 * write the updated session back to storage. A session must be started, and so hold an id and
 * required sources, before any other call, and callers should keep the same session object,
 * because responses change it in place.
 */
package tech.brisavik.kyc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import tech.brisavik.sdk.core.DeviceInfo;
import tech.brisavik.sdk.core.PCPushServiceType;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;

/**
 * All members are static, so the only state is in the KYCSession objects passed in and in the
 * shared preferences file; the class itself keeps nothing mutable.
 */
public class KYCManager {

	private static final String TAG = "PCKYCManager";

	/**
	 * Name of the private preferences file; each entry maps a session id to that session's JSON
	 * text as written by storeSession.
	 */
	private static final String PREFS_STORAGE_NAME = "prefs_kyc_sessions";
	/**
	 * Upper bound on stored entries. storeSession counts every entry in the file, so once this
	 * many exist even re-storing a session that is already present is refused and only logged.
	 */
	private static final int SESSIONS_MAX_COUNT = 1024;
	/**
	 * Margin added to getRealTime() before comparing it with the challenge expiry, so a cached
	 * challenge that is about to expire is replaced instead of reused.
	 */
	private static final int CHALLENGE_VALIDITY_ALLOWANCE = 15000;

	/**
	 * Common base of the callbacks below; every asynchronous method reports failures, including
	 * ones detected before any request is sent, through error.
	 */
	public interface ErrorCallback {
		void error(KYCError error);
	}


	public interface SessionCallback extends ErrorCallback {
		void success(KYCSession session);
	}

	/**
	 * uploadMedia and uploadAllMedia accept a plain SessionCallback and check with instanceof
	 * whether it is this type, so progress reports reach only callers that pass an
	 * UploadMediaCallback.
	 */
	public interface UploadMediaCallback extends SessionCallback {
		/**
		 *
		 * @param mediaSourceType   Uploaded source's type
		 * @param transferredBytes  Bytes sent
		 * @param totalBytes        Total bytes will be sent (applicable for single source transfer only)
		 */
		void onSomeDataUploaded(KYCSession.MediaSourceType mediaSourceType, long transferredBytes, long totalBytes);
	}

	public interface SessionStatusCallback extends ErrorCallback {
		void success(KYCSession session, KYCSession.ExtendedSessionStatus extendedSessionStatus);
	}

	public interface StatusHistoryCallback extends ErrorCallback {
		void success(KYCSession session, KYCSessionHistoryItem[] history);
	}

	public interface GetPCUserCallback extends ErrorCallback {
		void success(KYCSession session, PCUser user);
	}

	/**
	 * The retained value depends on the verifier: null for some, a JSON string of credentials or a
	 * URL string for others, as chosen in startVerification.
	 */
	public interface StartVerificationCallback extends ErrorCallback {
		void success(KYCSession session, Object retained);
	}

	public interface VerifiersListCallback extends ErrorCallback {
		void success(KYCSession session, List<KYCSession.Verifier> verifiers);
	}

	public interface OCRResultsCallback extends ErrorCallback {
		void success(KYCSession session, Map<String, Object> resultsMap);
	}


	/**
	 * Start a new KYC session
	 * @param connectorPath             Path to KYC Connector
	 * @param systemId                  Verification system user's id
	 * @param systemToken               User's verification system's token
	 * @param requestedPushToken        Token to receive notifications via push
	 * @param requestedPushServiceType  Type of the push
	 * @param callback                  Callback to call when the session will be started
	 */
	public static void startSession(String connectorPath, String systemId, String systemToken, String requestedPushToken, PCPushServiceType requestedPushServiceType, SessionCallback callback) {
		// Builds a session from system credentials; if the constructor throws, the cause is only
		// logged and the caller gets INVALID_SESSION_DATA synchronously, before any network call.
		KYCSession session;
		try {
			session = new KYCSession(connectorPath, systemId, systemToken);
		} catch (Exception e) {
			Logger.e(TAG, "Caught exception while constructing session data", e);
			callback.error(new KYCError(KYCError.INVALID_SESSION_DATA));
			return;
		}
		// Key generation and remote registration are shared with the anonymous variant through the
		// private overload.
		startSession(session, requestedPushToken, requestedPushServiceType, callback);
	}


	/**
	 * Start an anonymous KYC session
	 * @param connectorPath             Path to KYC Connector
	 * @param requestedPushToken        Token to receive notifications via push
	 * @param requestedPushServiceType  Type of the push
	 * @param callback                  Callback to call when the session will be started
	 */
	public static void startSession(String connectorPath, String requestedPushToken, PCPushServiceType requestedPushServiceType, SessionCallback callback) {
		KYCSession session;
		try {
			// Anonymous variant: the session is built from the connector path alone, with the same
			// error handling as the credentialed overload.
			session = new KYCSession(connectorPath);
		} catch (Exception e) {
			Logger.e(TAG, "Caught exception while constructing session data", e);
			callback.error(new KYCError(KYCError.INVALID_SESSION_DATA));
			return;
		}
		startSession(session, requestedPushToken, requestedPushServiceType, callback);
	}


	/**
	 * Shared creation path: generate the key pair locally, register the session with the
	 * connector, copy the returned values into the session and persist it.
	 */
	private static void startSession(KYCSession session, String requestedPushToken, PCPushServiceType requestedPushServiceType, SessionCallback callback) {
		int keypairResult = session.generateKeyPair();
		Logger.i(TAG, "Generated key pair with result: " + keypairResult);
		// A zero result means success; any other value is passed to the caller unchanged as the
		// KYCError code.
		if (keypairResult != 0) {
			callback.error(new KYCError(keypairResult));
			return;
		}

		// The registration sends the host app's package name and full device info along with the
		// push settings.
		KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).createSession(
				session, requestedPushToken, requestedPushServiceType,
				KYC.getInstance().getPCSDK().getContext().getPackageName(),
				DeviceInfo.getFullDeviceInfo(), new KYCRequestsManager.ResponseCallback() {

					@Override
					public void success(KYCResponse response) {
						KYCResponse.SessionResponse sessionValues = response.getAnswer().getSessionResponse();
						// All four values are required, and an empty source list is rejected as
						// well; on failure the session keeps a null id, so every later call stops
						// in getChallenge with INVALID_SESSION_DATA.
						if (
								sessionValues == null ||
										sessionValues.getAnalyzerType() == null ||
										sessionValues.getSessionId() == null ||
										sessionValues.getRequiredSources() == null ||
										sessionValues.getRequiredSources().isEmpty()
						) {
							callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
							return;
						}

						session.analyserType = sessionValues.getAnalyzerType();
						session.sessionId = sessionValues.getSessionId();
						session.requiredSources = sessionValues.getRequiredSources();

						// Storing must come after sessionId is set because storeSession uses it as
						// the preferences key; a storage failure is only logged and the caller
						// still gets success.
						Logger.i(TAG, "Session is renewed in storage: " + storeSession(session));
                        callback.success(session);
					}

					@Override
					public void error(KYCError error) {
						callback.error(error);
					}
				});

	}


	/**
	 * Precondition step used by every authenticated request: it makes sure the session holds a
	 * challenge that is still usable, then hands the same session to the callback.
	 */
	static void getChallenge(KYCSession session, SessionCallback callback) {
		// A null id means the session was never created or has been deleted, so no request is
		// attempted.
		if (session.sessionId == null) {
			callback.error(new KYCError(KYCError.INVALID_SESSION_DATA));
			return;
		}
		// challengeValidity is scaled by 1000 before comparing it with getRealTime(). For example,
		// validity 100 gives 100000; at real time 80000 the threshold is 95000, so the challenge
		// is reused, while at 90000 it is 105000 and a new one is fetched.
		if (
				session.challenge != null &&
						(session.challengeValidity * 1000L) >= (KYC.getInstance().getPCSDK().getRealTime() + CHALLENGE_VALIDITY_ALLOWANCE)
		) {
			callback.success(session);
			return;
		}

		Logger.i(TAG, "Getting challenge for session " + session.sessionId);
		KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getChallenge(session.sessionId, new KYCRequestsManager.ResponseCallback() {
			@Override
			public void success(KYCResponse response) {

				if (response.getAnswer().getChallengeResponse() == null) {
					callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
					return;
				}
				// The challenge arrives as Base64 text and is stored as decoded bytes. It is kept
				// only on the in-memory session; nothing here writes it to storage.
				session.challenge = Base64.decode(response.getAnswer().getChallengeResponse().getChallenge(), Base64.NO_WRAP);
				session.challengeValidity = response.getAnswer().getChallengeResponse().getChallengeValidity();
				Logger.i(TAG, "Got challenge until " + session.challengeValidity);
				callback.success(session);

			}

			@Override
			public void error(KYCError error) {
				callback.error(error);
			}
		});

	}


	/**
	 * Close the session and remove the session's data from the storage
	 * @param session       Session to close
	 */
	public static void deleteSession(KYCSession session) {
		// Removes the stored entry first, because clearing sessionId afterwards would lose the
		// key; an exception is only logged, and any fields after the failing step keep their
		// values.
		try {
			KYC.getInstance().getPCSDK().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE).edit().remove(session.sessionId).apply();
			session.encryptedPrivateKey = null;
			session.publicKey = null;
			// With sessionId null, getChallenge rejects every further request on this object with
			// INVALID_SESSION_DATA.
			session.sessionId = null;
			session.privateKeyChecksum = null;
			session.sessionStatus = KYCSession.SessionStatus.UNDEFINED;
			session.analyserType = null;
		} catch (Exception e) {
			Logger.e(TAG, "Caught exception while closing the session", e);
		}
	}


	/**
	 * Get the list of saved sessions
	 * @return  Sessions restored from the storage
	 */
	public static List<KYCSession> listSessions() {
		List<KYCSession> sessionsList = new ArrayList<>();
		SharedPreferences preferences = KYC.getInstance().getPCSDK().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
		try {
			// Every entry is read as a string and parsed with importFromJSON; entries that parse
			// to null are skipped. An exception, such as a non-string value, ends the loop, and
			// the sessions collected so far are still returned.
			Set<String> keys = preferences.getAll().keySet();
			for (String key : keys) {
				KYCSession session = KYCSession.importFromJSON(preferences.getString(key, "{}"));
				if (session != null) {
					sessionsList.add(session);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "Exception caught while restoring the sessions", e);
		}
		return sessionsList;
	}


	/**
	 * Removes all exist sessions from the storage
	 */
	public static void deleteAllRestoredSessions() {
		// Only the stored entries are removed; session objects already in memory keep their ids
		// and can still be used for requests.
		KYC.getInstance().getPCSDK().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE).edit().clear().apply();
	}


	/**
	 * Store the session in the storage
	 * @param session   Session to store
	 * @return          Session is stored
	 */
	public static boolean storeSession(KYCSession session) {
		// The do-while(false) block acts as a breakable section, so each failure sets errorReason,
		// leaves the block, and reaches a single log-and-return path.
		SharedPreferences prefs = KYC.getInstance().getPCSDK().getContext().getSharedPreferences(PREFS_STORAGE_NAME, Context.MODE_PRIVATE);
		String errorReason;
		do {
			if (prefs.getAll().size() >= SESSIONS_MAX_COUNT) {
				errorReason = "The limit of sessions to be stored exceeded";
				break;
			}
			String json = session.toJSON();
            if (json != null) {
				// apply() queues the write asynchronously, so true means the write was queued, not
				// that it has reached disk.
				prefs.edit().putString(session.sessionId, json).apply();
				return true;
			}
			errorReason = "Cannot export session data to be stored";

		} while (false);

		Logger.e(TAG, errorReason);
		return false;

	}


	/**
	 * Get the list of verification services available for the given session
	 * @param session       Session to get list of available verifiers
	 * @param callback      Callback to call after request will be fulfilled
	 */
	public static void getVerifiers(KYCSession session, VerifiersListCallback callback) {
		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getVerifiers(session.sessionId, session.getAuthHeaders(),
						new KYCRequestsManager.ResponseCallback() {
							@Override
							public void success(KYCResponse response) {
								// Names the app does not know fail in valueOf, are logged and
								// dropped, so the list may be shorter than the response or empty.
								List<String> verifiers = response.getAnswer().getVerifiers();
								if (verifiers == null) {
									callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
									return;
								}
								List<KYCSession.Verifier> resultList = new ArrayList<>();
								for (String vName : verifiers) {
									try {
										resultList.add(KYCSession.Verifier.valueOf(vName));
									} catch (Exception e) {
										Logger.e(TAG, "Cannot resolve verifier " + vName);
									}
								}
								callback.success(session, resultList);
							}

							@Override
							public void error(KYCError error) {
								callback.error(error);
							}
						});
			}
		});
	}


	/**
	 * Start verification by the provided service
	 * @param session       Session to proceed verification with
	 * @param verifier      Verifier's service to proceed verification with
	 * @param callback      Callback to call after verifier responded
	 */
	public static void startVerification(KYCSession session, final KYCSession.Verifier verifier, StartVerificationCallback callback) {
		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).startValidation(
						session.sessionId, verifier, session.getAuthHeaders(),
						new KYCRequestsManager.ResponseCallback() {
							@Override
							public void success(KYCResponse response) {
								// The verifier argument, not the response, selects how the answer
								// is read. Two verifiers need nothing back; the others require
								// credentials, and any missing field turns into
								// UNEXPECTED_RESPONSE_FORMAT.
								switch (verifier) {
									case ASTRAL_PLATFORM:
									case FNS:
										callback.success(session, null);
										break;
									case SBER_ID: {
										KYCResponse.SberCredentials data = response.getAnswer().getSberCredentials();
										if (
												data == null ||
														data.getClientId() == null ||
														data.getCodeChallenge() == null ||
														data.getCodeChallengeMethod() == null ||
														data.getNonce() == null ||
														data.getRedirectUrl() == null ||
														data.getState() == null
										) {
											callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
											break;
										}
										// The credentials object is handed back serialized by Gson
										// as a JSON string, not as the object itself.
										callback.success(session, new Gson().toJson(data));
										break;
									}
									case ESIA: {
										KYCResponse.EsiaCredentials data = response.getAnswer().getEsiaCredentials();
										if (data == null || data.getUrl() == null) {
											callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
											break;
										}
										// For this verifier the retained value is just the URL
										// string.
										callback.success(session, data.getUrl());
										break;
									}
								}
							}

							@Override
							public void error(KYCError error) {
								callback.error(error);
							}
						}
				);
			}
		});
	}


	/**
	 * Get the current session status
	 * @param session   Session to get the status for
	 * @param callback  Callback to call after request fulfilled
	 */
	public static void getSessionStatus(KYCSession session, SessionStatusCallback callback) {

		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getSessionStatus(session.sessionId, session.getAuthHeaders(),
						new KYCRequestsManager.ResponseCallback() {
							@Override
							public void success(KYCResponse response) {
								KYCResponse.StatusResponse statusResponse = response.getAnswer().getStatusResponse();
								if (statusResponse == null) {
									callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
									return;
								}

								// The numeric status is matched by a linear scan over the enum
								// codes; an unknown code is an error and leaves the session's
								// status unchanged.
								KYCSession.SessionStatus status = null;
								for (KYCSession.SessionStatus statusToCheck : KYCSession.SessionStatus.values()) {
									if (statusToCheck.code == statusResponse.getStatus()) {
										status = statusToCheck;
										break;
									}
								}
								if (status == null) {
									callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
									return;
								}
								// The new status is set on the session itself and persisted by the
								// storeSession call below, in addition to being returned inside
								// the extended status.
								session.sessionStatus = status;
								KYCSession.ExtendedSessionStatus extendedSessionStatus = new KYCSession.ExtendedSessionStatus();
								extendedSessionStatus.sessionStatus = status;
								extendedSessionStatus.createdAt = statusResponse.getCreatedAt();
								extendedSessionStatus.updatedAt = statusResponse.getUpdatedAt();
								// Analyses results and device info are copied only when present,
								// so otherwise the defaults from the ExtendedSessionStatus
								// constructor remain.
								if (statusResponse.getAnalysesResults() != null) {
									extendedSessionStatus.analysesResults = statusResponse.getAnalysesResults();
								}
								extendedSessionStatus.appExtra = statusResponse.getAppExtra();
								if (statusResponse.getDeviceInfo() != null) {
									extendedSessionStatus.deviceInfo = statusResponse.getDeviceInfo();
								}
								extendedSessionStatus.pcSystemId = statusResponse.getPcSystemId();

								// Verifier name and verifier status are optional. Strings that do
								// not resolve to enum values are logged and leave those fields
								// unset, without failing the call.
								if (statusResponse.getVerifierStatus() != null) {
									if (statusResponse.getVerifierStatus().getName() != null) {
										try {
											extendedSessionStatus.verifier = KYCSession.Verifier.valueOf(statusResponse.getVerifierStatus().getName());
										} catch (Exception e) {
											Logger.e(TAG, "Cannot resolve verifier name", e);
										}
									}
									if (statusResponse.getVerifierStatus().getStatus() != null) {
										try {
											extendedSessionStatus.verifierStatus = KYCSession.VerifierStatus.valueOf(statusResponse.getVerifierStatus().getStatus());
										} catch (Exception e) {
											Logger.e(TAG, "Cannot resolve verifier status", e);
										}
									}

								}
								Logger.i(TAG, "Session is renewed in storage: " + storeSession(session));

								callback.success(session, extendedSessionStatus);
							}

							@Override
							public void error(KYCError error) {
								callback.error(error);
							}
						});
			}
		});

	}

	/**
	 * Getting status history for the given session
	 * @param session   Session to get the status history for
	 * @param callback  Callback to call after history retrieved
	 */
	public static void getStatusHistory(KYCSession session, StatusHistoryCallback callback) {

		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getStatusHistory(session.sessionId, session.getAuthHeaders(),
						new KYCRequestsManager.ResponseCallback() {
							@Override
							public void success(KYCResponse response) {

								List<KYCResponse.StatusHistoryItemResponse> statusHistoryItemResponses = response.getAnswer().getStatusHistoryItemsResponse();
								if (statusHistoryItemResponses == null) {
									callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
									return;
								}

								// History items keep the response order, and an empty list yields
								// an empty array rather than an error.
								int historySize = statusHistoryItemResponses.size();
								KYCSessionHistoryItem historyItems[] = new KYCSessionHistoryItem[historySize];
								for (int i = 0; i < historySize; i++) {
									KYCResponse.StatusHistoryItemResponse statusHistoryItemResponse = statusHistoryItemResponses.get(i);
									// Unlike getSessionStatus, an unknown code here does not fail
									// the call; the item falls back to UNDEFINED.
									KYCSession.SessionStatus status = KYCSession.SessionStatus.UNDEFINED;
									for (KYCSession.SessionStatus statusToCheck : KYCSession.SessionStatus.values()) {
										if (statusToCheck.code == statusHistoryItemResponse.getStatus()) {
											status = statusToCheck;
											break;
										}
									}
									historyItems[i] = new KYCSessionHistoryItem(statusHistoryItemResponse.reason, status, statusHistoryItemResponse.time);
								}
								Logger.i(TAG, "Got history of " + historySize + " statuses");
								callback.success(session, historyItems);
							}

							@Override
							public void error(KYCError error) {
								callback.error(error);
							}
						});

			}
		});

	}


	/**
	 * Get PCUser extracted from the processed verification
	 * @param session   Session to get the PCUser from
	 * @param callback  Callback to call after PCUser will be extracted
	 */
	public static void getPCUser(KYCSession session, GetPCUserCallback callback) {

		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getPCUser(session.sessionId, session.getAuthHeaders(),
						new KYCRequestsManager.ResponseCallback() {
							@Override
							public void success(KYCResponse response) {

								Map<String, Object> keyInfo = response.getAnswer().getPcKey();
								if (keyInfo == null) {
									callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
									return;
								}
								try {
									// The key map is turned into JSON text because importUser
									// takes a string; an exception from any step is reported as a
									// KYCError wrapping it.
									JSONObject jObj = new JSONObject(keyInfo);
									String jStr = jObj.toString();
									// The key info holds key material, so only its presence is logged
									Logger.i(TAG, "Extracted key info");
									PCUser user = PCUsersManager.importUser(jStr);
									if (user == null) {
										Logger.e(TAG, "Cannot import PCUser");
										callback.error(new KYCError(KYCError.CANNOT_IMPORT_PCUSER));
										return;
									}
									// The imported user is activated with the session id; a
									// non-zero result is reported as CANNOT_IMPORT_PCUSER even
									// though the import succeeded.
									int activationResult = PCUsersManager.activate(user, session.sessionId);
									Logger.i(TAG, "Activated user with result: " + activationResult);
									if (activationResult != 0) {
										callback.error(new KYCError(KYCError.CANNOT_IMPORT_PCUSER));
										return;
									}
									callback.success(session, user);

								} catch (Exception e) {
									callback.error(new KYCError(e));
								}
							}

							@Override
							public void error(KYCError error) {
								callback.error(error);
							}
						});
			}
		});

	}


	/**
	 * Upload data into session
	 * @param session           Session to upload data in
	 * @param mediaDataList     List of data to upload
	 * @param callback          Callback to call after all the data will be sent
	 */
	public static void uploadAllMedia(KYCSession session, HashMap<KYCSession.MediaSourceType, File> mediaDataList, SessionCallback callback) {

		// Uploads one entry per call and recurses on success, so files go one at a time in HashMap
		// iteration order. The caller's map is emptied as uploads succeed, and on an error the
		// entries not yet uploaded remain in it.
		Logger.i(TAG, "Uploading " + mediaDataList.size() + " elements");
		final Iterator<KYCSession.MediaSourceType> iterator = mediaDataList.keySet().iterator();
		if (iterator.hasNext()) {
			final KYCSession.MediaSourceType type = iterator.next();
			// Removing the entry before uploading is what makes the recursion end; without it the
			// same key would be picked again on every call. Each call creates a fresh iterator, so
			// the removal does not disturb iteration.
			final File mediaData = mediaDataList.remove(type);
			Logger.i(TAG, "Uploading data of type " + type);
			uploadMedia(session, mediaData, type, new UploadMediaCallback() {
				@Override
				public void success(KYCSession session) {
					Logger.i(TAG, "Data of type " + type + " was uploaded");
					// Recursion happens inside the success callback, so the next upload starts
					// only after the previous one has finished.
					uploadAllMedia(session, mediaDataList, callback);
				}

				@Override
				public void error(KYCError error) {
					callback.error(error);
				}

				@Override
				public void onSomeDataUploaded(KYCSession.MediaSourceType mediaSourceType, long transferredBytes, long totalBytes) {
						// Progress is forwarded per file, and totalBytes is the size of the
						// current file only, not of the whole batch.
						if (callback instanceof UploadMediaCallback) {
								((UploadMediaCallback)callback).onSomeDataUploaded(mediaSourceType, transferredBytes, totalBytes);
						}
				}
			});
		}
		else {
			// An empty map, including the one left after the last successful upload, ends the
			// chain with success.
			callback.success(session);
		}

	}


	/**
	 * Upload at least one media data into session
	 * @param session           Session to upload data in
	 * @param mediaData         Data to upload
	 * @param mediaSourceType   Type of the data to upload with
	 * @param callback          Callback to call after data will be sent
	 */
	public static void uploadMedia(KYCSession session, File mediaData, KYCSession.MediaSourceType mediaSourceType, SessionCallback callback) {

		// The whole file is read into memory before upload.
		byte[] fileData = Utilities.readFileToByteArray(mediaData);
		// The extension keeps its leading dot; "scan.png" gives ".png" and "a.tar.gz" gives ".gz".
		int dotIndex = mediaData.getName().lastIndexOf('.');
		// Without an extension in the name the default one for the source type is used
		String fileExtension = dotIndex >= 0 ? mediaData.getName().substring(dotIndex) : null;
		uploadMedia(session, fileData, fileExtension, mediaSourceType, callback);

	}

	public static void uploadMedia(KYCSession session, InputStream mediaDataStream, String fileExtension, KYCSession.MediaSourceType mediaSourceType, SessionCallback callback) {

		// The stream is read fully into a byte array. The given extension is appended to the file
		// name as is, so it must include its dot.
		uploadMedia(session, Utilities.readInputStreamToByteArray(mediaDataStream), fileExtension, mediaSourceType, callback);

	}

	public static void uploadMedia(KYCSession session, final byte[] originalData, final String fileExtension, final KYCSession.MediaSourceType mediaSourceType, SessionCallback callback) {

		// Types missing from the session's required sources are rejected locally, before any
		// challenge or upload request is made.
		if (!session.requiredSources.contains(mediaSourceType)) {
			callback.error(new KYCError(KYCError.INAPPROPRIATE_DATA_TO_UPLOAD));
			return;
		}
		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {

				// The file name is the type name, an underscore, a random UUID and the extension.
				// With a null extension, VIDEO_LIVENESS_SCAN becomes
				// "VIDEO_LIVENESS_SCAN_<uuid>.mp4"; any type other than the two video ones gets
				// ".jpg".
				String fileName = mediaSourceType.name() + '_' + UUID.randomUUID().toString() +
						(fileExtension == null ?
								(
										(
												mediaSourceType == KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN ||
														mediaSourceType == KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE
										) ?
												".mp4" : ".jpg"
								) :
								fileExtension
						);
				// Unlike the other requests, this one uses headers built from the payload bytes
				// and the source type, and gets the requests manager with false as its second
				// argument.
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, false).uploadMedia(
									session.sessionId, session.getAuthHeadersForData(originalData, mediaSourceType),
									originalData, fileName,
									new KYCRequestsManager.ResponseCallback() {
										@Override
										public void success(KYCResponse response) {
											Logger.i(TAG, "Uploaded " + mediaSourceType + " (" + originalData.length + " bytes)");
											callback.success(session);
										}

										@Override
										public void error(KYCError error) {
											callback.error(error);
										}

										@Override
										public void transferred(long transferredBytes) {
											// Transferred byte counts are reported against the
											// full payload length as the total.
											if (callback instanceof UploadMediaCallback) {
												((UploadMediaCallback)callback).onSomeDataUploaded(mediaSourceType, transferredBytes, originalData.length);
											}
										}
									});

			}
		});

	}


	/**
	 * Approve OCR results and go forward with the session
	 * @param session           Session to approve the OCR results for
	 * @param callback          Callback to call after request fulfilled
	 */
	public static void approveOCRResults(KYCSession session, SessionCallback callback) {
		handleOCRResults(session, callback, true);
	}


	/**
	 * Decline OCR results
	 * @param session           Session to decline the OCR results for
	 * @param callback          Callback to call after request fulfilled
	 */
	public static void declineOCRResults(KYCSession session, SessionCallback callback) {
		handleOCRResults(session, callback, false);
	}


	/**
	 * One path serves both approval and decline; the flag goes straight into the request and into
	 * the log text.
	 */
	private static void handleOCRResults(KYCSession session, SessionCallback callback, boolean approve) {
		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).handleOCRResults(
						session.sessionId, approve, session.getAuthHeaders(),
						new KYCRequestsManager.ResponseCallback() {
							@Override
							public void success(KYCResponse response) {
								Logger.i(TAG, "Successfully " +  (approve ? "approved" : "declined") + " OCR results");

								// The session is re-stored after the request even though nothing
								// in it changed in this method.
								Logger.i(TAG, "Session is renewed in storage: " + storeSession(session));
								callback.success(session);
							}

							@Override
							public void error(KYCError error) {
								callback.error(error);
							}
						});
			}
		});

	}


    /**
     * Decline the whole session
     * @param session           Session to decline
     * @param callback          Callback to call after request fulfilled
     */
    public static void declineSession(KYCSession session, SessionCallback callback) {
        getChallenge(session, new SessionCallback() {
            @Override
            public void error(KYCError error) {
                callback.error(error);
            }

            @Override
            public void success(final KYCSession session) {
                KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).declineSession(
                        session.sessionId, session.getAuthHeaders(),
                        new KYCRequestsManager.ResponseCallback() {
                            @Override
                            public void success(KYCResponse response) {
                                // The declined status is set only in memory; storeSession is not
                                // called here, so the stored copy keeps its previous status until
                                // a later store.
                                session.sessionStatus = KYCSession.SessionStatus.VERIFICATION_DECLINED_BY_USER;
                                Logger.i(TAG, "Session was declined");
                                callback.success(session);
                            }

                            @Override
                            public void error(KYCError error) {
                                callback.error(error);
                            }
                        });
            }
        });
    }


	/**
	 * Get the session's processed OCR results
	 * @param session           Session to get processed OCR results for
	 * @param callback          Callback to call after request fulfilled
	 */
	public static void getOCRResults(KYCSession session, OCRResultsCallback callback) {
		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getOCRResults(
						session.sessionId, session.getAuthHeaders(),
						new KYCRequestsManager.ResponseCallback() {
							@Override
							public void success(KYCResponse response) {
								// Only the presence of the results map is checked; its contents
								// are passed to the caller unchanged.
								if (response.getAnswer().getOcrResults() == null) {
									callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
									return;
								}

								callback.success(session, response.getAnswer().getOcrResults());
							}

							@Override
							public void error(KYCError error) {
								callback.error(error);
							}
						});
			}
		});
	}


	/**
	 * Replaces the session's required sources with the server's current list and persists the
	 * session, which changes which types uploadMedia will accept.
	 */
	public static void getRequiredSources(KYCSession session, SessionCallback callback) {
		getChallenge(session, new SessionCallback() {
			@Override
			public void error(KYCError error) {
				callback.error(error);
			}

			@Override
			public void success(final KYCSession session) {
				KYCRequestsManager.getInstance(session.pcKycConnectorUrl, true).getRequiredSources(
						session.sessionId, session.getAuthHeaders(),
						new KYCRequestsManager.ResponseCallback() {
							@Override
							public void success(KYCResponse response) {

								List<String> requiredSources = response.getAnswer().getRequiredSourcesResponse();
								if (requiredSources == null) {
									callback.error(new KYCError(KYCError.UNEXPECTED_RESPONSE_FORMAT));
									return;
								}

								List<KYCSession.MediaSourceType> sourcesToSave = new ArrayList<>();
								// Unknown source names are logged and dropped. If none resolve,
								// the list becomes empty and every later upload is rejected with
								// INAPPROPRIATE_DATA_TO_UPLOAD.
								for (String source : requiredSources) {
									try {
										sourcesToSave.add(KYCSession.MediaSourceType.valueOf(source));
									} catch (Exception e) {
										Logger.e(TAG, "Invalid source " + source, e);
									}
								}
								session.requiredSources = sourcesToSave;

								Logger.i(TAG, "Session is renewed in storage: " + storeSession(session));
								callback.success(session);
							}

							@Override
							public void error(KYCError error) {
								callback.error(error);
							}
						});
			}
		});
	}



}
