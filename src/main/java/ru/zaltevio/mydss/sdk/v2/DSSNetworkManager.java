package ru.zaltevio.mydss.sdk.v2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zaltevio.mydss.sdk.v2.core.DSSNativeLibraryWrapper;
import ru.zaltevio.mydss.sdk.v2.utils.DSSAPIVersionsCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSAnyCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificateNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificatesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeletePfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDeviceNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentDataReceiver;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentIdNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSExportPfxCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSGetDocumentBinaryDataCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsHistoryCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsInfoCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPDFNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPfxNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicyNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicySignServerNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignResultNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback;

/**
 * myDSS Network Manager for working with myDSS server web-API
 *
 */
final class DSSNetworkManager extends CallbackInvoker
{
	private static DSSNetworkManager instance;
	static int timeoutMillis = 15000;

	/**
	 * Lazy and unsynchronized, so concurrent first calls may create separate instances.
	 */
	static DSSNetworkManager getInstance()
	{
		if (null == instance)
		{
			instance = new DSSNetworkManager();
		}
		return instance;
	}

	/**
	 * Registers a device for a user, sending the public key info obtained from the native library.
	 * @param params
	 * @param importResult
	 * @param serviceUrl
	 * @param externalUserId
	 * @param deviceModel
	 * @param deviceId
	 * @param tokenInfo
	 * @param poiTag
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void addDevice(DSSParams params, DSSUser.ImportResult importResult, String serviceUrl,
				   String externalUserId, String deviceModel, String deviceId, PushNotificationData tokenInfo,
				   String poiTag,
				   DSSUserCallback callback)
	{
		HttpsURLConnection connection;

		// get transport blobs and public key
		int error = DSSUser.getTransportKey();
		if (0 != error)
		{
			DssLog.info("NetworkManager", "Failed to get transport key, error code = "+error);
			finishWithError(callback,new DSSError(37,error));
			return;
		}

		DSSUser.PublicKeyInfo publicKeyInfo = DSSUser.getPublicKeyInfo();
		if (null == publicKeyInfo.key)
		{
			DssLog.info("NetworkManager","Failed to get public key info, error code = "+publicKeyInfo.errorCode);
			finishWithError(callback,new DSSError(37,publicKeyInfo.errorCode));
			return;
		}

		if (!ensureSslReady(callback))
			return;

		String postBody = JsonRequests.buildRegistrationRequest(externalUserId, deviceModel, deviceId, tokenInfo,
				ByteUtils.encodeBase64(publicKeyInfo.key), poiTag);

		String authHeader = null;
		// An import result means the device is registered with the KINIT key and signed auth.
		// Without one, the request is unsigned and goes to DEVICE_ONLINE or, when poiTag is set,
		// to DEVICE_ADD.
		boolean registerAlias = (importResult != null);
		if (registerAlias)
		{
			authHeader = createAuthHeader(null, importResult, postBody, ApiEndpoint.DEVICE_ONLINE_WITH_KINIT, callback);
			if (null==authHeader)
				return;
		}

		// open new https connection
		connection = openConnection(serviceUrl,
				!registerAlias ? (poiTag==null ? ApiEndpoint.DEVICE_ONLINE : ApiEndpoint.DEVICE_ADD)
							   : ApiEndpoint.DEVICE_ONLINE_WITH_KINIT,
				authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if (checkResponse(netResponse, task, callback))
				{
					DSSUser profile = new DSSUser();
					ApiImportable result = profile.importFromAPI(netResponse.body);
					if (!result.imported)
					{
						finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
						return;
					}

					// set params retrieved from Startup
					profile.fingerprintSet = params.keyProtectionFlags.fingerprintRequired;
					profile.externalId = externalUserId;
					profile.passwordPolicy = Base64Utils.encode(ByteUtils.intToBytes(params.keyProtectionFlags.passwordPolicy));
					profile.wrongAttemptsCount = Base64Utils.encode(ByteUtils.intToBytes(0));
					if (profile.keyAlias==null)
						profile.keyAlias = deviceId;

					// Check status
					if ((profile.status != DSSDevice.DSSDeviceStatus.Created) || (profile.notAfter < System.currentTimeMillis()/1000))
					{
						finishWithError(callback,new DSSError(DSSError.DSS_ERROR_KEY_STATUS_INVALID));
						return;
					}

					// Load to memory
					if (profile.encryptedBlobs != null)
					{
						DSSError decryptError = profile.decryptEncryptedKey();
						if (decryptError.getType() != 0)
						{
							finishWithError(callback,decryptError);
							return;
						}
					}

					// device token
					if (null!=tokenInfo)
					{
						String deviceToken = tokenInfo.getDeviceToken();
						// With a token builder the token is stored as the MFM security token.
						// Otherwise it is stored as the plain device token.
						if (tokenInfo.tokenBuilder != null) profile.mfmSecurityToken = deviceToken;
						else profile.deviceToken = deviceToken;
					}

					if (profile.activationState == DSSUser.ActivationState.INIT)
					{
						// A profile left in the INIT state is activated with a fixed default code.
						// If activation fails, the whole registration fails.
						DSSError err = profile.activate("11111111");
						DssLog.info("NetworkManager","User activated with default activation code with result "+err.getType());
						if (err.getType() != 0)
						{
							finishWithError(callback,err);
							return;
						}
					}

					finishWithSuccess(callback, profile);
				}
			}
		});
	}

	/**
	 * Sends a request to verify device with k-value
	 * @param profile
	 * @param kcv
	 * @param password
	 * @param callback
	 */
	void verifyDevice(DSSUser profile, String kcv,  String password, DSSDeviceNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!profile.isReadyToSign())
		{
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_USER_NOT_READY_TO_SIGN));
			return;
		}

		// calculate hmac with blob
		byte[] passwordHmac = new byte[32];
		Arrays.fill(passwordHmac, (byte)0x00);
		// The verification HMAC covers only the UTF-8 password bytes, using the HMAC key handle.
		int error = DSSUser.generateHMAC(KeyHandles.getHandleValue(profile.handleHmac), password.getBytes(StandardCharsets.UTF_8), passwordHmac);
		if (error != 0) {
			DssLog.info("NetworkManager", "Profile HMAC not calculated, error code = " + error);
			finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_FAILED_TO_GET_HMAC));
			return;
		}

		if (!ensureSslReady(callback))
			return;

		String postBody = JsonRequests.buildVerificationRequest(kcv, ByteUtils.encodeBase64(passwordHmac));
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, ApiEndpoint.DEVICE_VERIFY, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, ApiEndpoint.DEVICE_VERIFY, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSDevice(), callback);
			}
		});
	}

	/**
	 * Requests a new certificate (with or without key replacement)
	 * @param profile
	 * @param type
	 * @param alias
	 * @param usage
	 * @param withKeyChange
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void createCertificate(DSSUser profile,
						   int type,
						   String alias,
						   Map<String, String> usage,
						   boolean withKeyChange,
						   DSSCertificateNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = withKeyChange ? ApiEndpoint.CERTIFICATE_CREATE_UNSIGNED : ApiEndpoint.CERTIFICATE_CREATE;
		String postBody = JsonRequests.buildCertificateRequest(type, alias, usage);

		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSCertificate(), callback);
			}
		});
	}

	/**
	 * Sends device to confirm its registration
	 * @param profile
	 * @param callback
	 */
	void confirmDevice(DSSUser profile, DSSDeviceNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transaction data
		ApiEndpoint transactionData = ApiEndpoint.DEVICE_CONFIRM;
		String postBody = null;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSDevice(), callback);
			}
		});

	}

	/**
	 * Sends a request to check the state of the current device
	 * @param profile
	 * @param callback
	 */
	void checkDevice(DSSUser profile, DSSDeviceNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		String postBody = JsonRequests.buildDeviceCheckupRequest(profile.myDssKeyId, profile.dssUserId);
		// get transaction data
		ApiEndpoint transactionData = ApiEndpoint.DEVICE_CHECK;

		// get authentication header (calculated without the body)
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSDevice(), callback);
			}
		});
	}

	/**
	 * Sends a request to remove device
	 * @param profile user profile
	 * @param deviceId MyDSS id of the device to removed
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void deleteDevice(DSSUser profile, String deviceId, DSSNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.DEVICE_DELETE;
		String postBody = JsonRequests.buildDeviceDeleteRequest(deviceId);
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, callback);
			}
		});
	}

	/**
	 * Sends a request to approve or reject a device
	 * @param profile user profile
	 * @param deviceId MyDSS id of the device
	 * @param approve true to approve the device, false to reject it
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void approveDevice(DSSUser profile, String deviceId, boolean approve, DSSNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = approve ? ApiEndpoint.DEVICE_APPROVE : ApiEndpoint.DEVICE_REJECT;
		String postBody = JsonRequests.buildDeviceDeleteRequest(deviceId);
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, callback);
			}
		});
	}


	/**
	 * Sets a certificate to default certificate for operations
	 * @param profile
	 * @param certificateId
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void setDefaultCertificate(DSSUser profile, String certificateId, DSSNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_DEFAULT;
		String postBody = JsonRequests.buildDefaultCertificateRequest(certificateId);
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, callback);
			}
		});
	}


	/**
	 * Requests a new key and certificate signing it with existing certificate
	 * @param profile
	 * @param type
	 * @param alias
	 * @param usage
	 * @param extraDn
	 * @param callback
	 */
	void createSignedCertificate(DSSUser profile,
								 int type,
								 String alias,
								 HashMap<String, String> usage,
								 byte[] extraDn,
								 DSSCertificateNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		String postBody = JsonRequests.buildSignedCertificateRequest(type, alias, usage, extraDn);
		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_CREATE_SIGNED;
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSCertificate(), callback);
			}
		});

	}


	/**
	 * Requests archived certificate (to export as PKCS12 key container)
	 * @param profile
	 * @param certificateId
	 * @param password
	 * @param salt
	 * @param operationAccessToken
	 * @param callback
	 */
	void archiveCertificate(DSSUser profile,
							String certificateId,
							byte[] password,
							byte[] salt,
							String operationAccessToken,
							DSSExportPfxCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_ARCHIVE;

		String requestBody = JsonRequests.buildArchivedCertificateRequest(certificateId, password, operationAccessToken);

		// get authentication header
		String authHeader = calculateAuthHeader(profile, null, requestBody, transactionData, salt, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, requestBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, new ExportPfxCallbackAdapter(DSSNetworkManager.this, callback));
			}
		});
	}

	/**
	 * Fetches PKCS12 container from server after it was exported
	 * @param certificateId
	 * @param salt
	 * @param keyProtectId
	 * @param callback
	 */
	void exportPfx(DSSUser profile, String certificateId, byte[] salt,
				   String keyProtectId,
				   DSSPfxNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_EXPORT_PFX;

		String requestBody = JsonRequests.buildPfxImportRequest(certificateId, keyProtectId);

		// get authentication header
		String authHeader = calculateAuthHeader(profile, null, requestBody, transactionData, salt, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, requestBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, new PfxFetchCallbackAdapter(DSSNetworkManager.this, netResponse, callback));
			}
		});
	}

	/**
	 * requests storage to delete created key container
	 * @param profile
	 * @param certificateId
	 * @param callback
	 */
	void deleteArchivedPfx(DSSUser profile, String certificateId, DSSDeletePfxCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_ARCHIVE_DELETE;

		String requestBody = JsonRequests.buildPfxDeleteRequest(certificateId);

		// get authentication header
		String authHeader = calculateAuthHeader(profile, null, requestBody, transactionData, null, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, requestBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, new DeletePfxCallbackAdapter(DSSNetworkManager.this, callback));
			}
		});
	}

	void setCertificateFriendlyName(DSSUser profile, String certificateId, String friendlyName, DSSNetworkCallback callback )
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_FRIENDLY_NAME;
		String postBody = JsonRequests.buildFriendlyNameRequest(certificateId, friendlyName);
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, callback);
			}
		});
	}

	/**
	 * Sends request to delete certificate
	 * @param profile
	 * @param certificateId
	 * @param comment
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void deleteCertificate(DSSUser profile, String certificateId, String comment, DSSNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_DELETE;
		String postBody = JsonRequests.buildCertificateDeleteRequest(certificateId, comment);
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, callback);
			}
		});
	}


	/**
	 * Sends request to hold certificate
	 * @param profile
	 * @param certificateId
	 * @param duration
	 * @param holdTime
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void holdCertificate(DSSUser profile, String certificateId, long duration, long holdTime, DSSNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_HOLD;
		String postBody = JsonRequests.buildHoldRequest(certificateId, duration, holdTime);

		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, callback);
			}
		});
	}

	/**
	 * Sends request to revoke a certificate
	 * @param profile
	 * @param certificateId
	 * @param reason
	 * @param deleteTime
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void revokeCertificate(DSSUser profile, String certificateId, DSSCertificatesManager.RevokeReason reason, long deleteTime,
						   DSSNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_REVOKE;
		String postBody = JsonRequests.buildRevokeRequest(certificateId, reason, deleteTime);

		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, callback);
			}
		});
	}


	/**
	 * Sends request to unhold a certificate
	 * @param profile
	 * @param certificateId
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void unholdCertificate(DSSUser profile, String certificateId, DSSNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_UNHOLD;
		String postBody = JsonRequests.buildUnholdRequest(certificateId);
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, callback);
			}
		});
	}

	/**
	 * Installs certificate which is already issued by CA, completes certificate request
	 * @param profile
	 * @param certificateId
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void installCertificate(DSSUser profile, String certificateId, DSSCertificateNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATE_INSTALL;
		String postBody = JsonRequests.buildCertificateInstallRequest(certificateId, false);

		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSCertificate(), callback);
			}
		});

	}

	/**
	 * Updates device info.
	 * @param profile
	 * @param tokenInfo
	 * @param poiTag
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void updateDeviceInfo(DSSUser profile, PushNotificationData tokenInfo, String poiTag, DSSUserCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.DEVICE_UPDATE;
		String postBody = JsonRequests.buildDeviceRegistrationRequest(tokenInfo, poiTag);

		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverSuccess(netResponse, task, new DeviceTokenSaveCallback(DSSNetworkManager.this, tokenInfo,callback,profile));
			}
		});
	}

	/**
	 * Retrieves list of all devices of a user
	 * @param profile
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void getDevices(DSSUser profile, DSSDevicesNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.DEVICES;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if(checkResponse(netResponse, task, callback))
				{
					parseDevices(netResponse.body,callback);
				}
			}
		});
	}

	/**
	 * Retrieves the devices bound to the key id of the profile
	 * @param profile
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void getDeviceByKid(DSSUser profile, DSSDevicesNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.DEVICE_BY_KID;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, null, profile.myDssKeyId);

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if(checkResponse(netResponse, task, callback))
				{
					parseDevices(netResponse.body,callback);
				}
			}
		});
	}

	/**
	 * Retrieves and returns List of all certificates of a user
	 * @param profile
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void getCertificates(DSSUser profile, DSSCertificatesNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.CERTIFICATES;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if(checkResponse(netResponse, task, callback))
				{
					parseCertificates(netResponse.body,callback);
				}
			}
		});

	}

	/**
	 * Requests information about supported API versions by the server.
	 *
	 * @param serviceUrl endpoint URL
	 */
	void getApiVersions(String serviceUrl, MyDss.DSSEndpoint endpoint, final DSSAPIVersionsCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.API_VERSIONS;

		// open new https connection
		connection = openConfiguredConnection(serviceUrl, transactionData, null, null, endpoint.name());

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if (checkResponse(netResponse, task, callback))
				{
					try
					{
						String apiSupportedVersions = (String)netResponse.headers.get("api-supported-versions");
						if(null == apiSupportedVersions)
						{
							finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
						}
						else
						{
							DssLog.info("NetworkManager","Supported api versions by server: " + apiSupportedVersions);
							// Versions are split on ", " only, so a header using other separators
							// yields one element.
							String[] elements = apiSupportedVersions.split(", ");
							finishWithSuccess(callback, elements);
						}
					}
					catch (Exception e)
					{
						DssLog.error("NetworkManager", "Failed to check supported API versions", e);
						finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
					}
				}
			}
		});
	}

	/**
	 * Retrieves and returns List of all operations awaiting signature on server
	 * @param profile
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void getOperations(DSSUser profile, DSSOperationsManager.OperationType opType, String opId, String clientId, final DSSOperationsNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.OPERATIONS;

		String queryString = "";
		// Type and opId are combined when both are set. clientId is used only when neither is
		// given.
		if (null != opId && null != opType)
		{
			queryString = "?type=" + opType.name() + "&opid=" + opId;
		}
		else if (null != opType)
		{
			queryString = "?type=" + opType.name();
		}
		else if (null != opId)
		{
			queryString = "?opid=" + opId;
		}
		else if (null != clientId)
		{
			queryString = "?clientid=" + clientId;
		}


		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, null, queryString);

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if(checkResponse(netResponse, task, callback))
				{
					parseOperations(netResponse.body,callback);
				}
			}
		});
	}

	/**
	 * Gets information for list of operations awaiting signatures on server
	 * @param profile
	 * @param interval
	 * @param opId - only operation of given id will be retrieved
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void getOperationsInfo(DSSUser profile, long interval, String opId, final DSSOperationsInfoCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.OPERATIONS_INFO;

		String queryString = "";
		// An interval of 0 means no interval filter.
		if (interval != 0 && opId != null)
		{
			queryString = "?interval=" + interval + "&opid=" + opId;
		}
		else if (interval != 0)
		{
			queryString = "?interval=" + interval;
		}
		else if (opId != null)
		{
			queryString = "?opid=" + opId;
		}

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, null, queryString);

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if(checkResponse(netResponse, task, callback))
				{
					parseOperationInfos(netResponse.body, callback);
				}
			}
		});
	}

	/**
	 * Get life history of a user's operations
	 * @param profile user's profile
	 * @param history_chunk_size number of records to download
	 * @param bookmark the tail of the history from which the history is loaded
	 * @param opCodes operations types for getting
	 * @param callback callback that handles successful or failed result of the request
	 */
	void getOperationsHistory(DSSUser profile, int history_chunk_size, int bookmark, int[] opCodes,
							  final DSSOperationsHistoryCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.HISTORY;

		StringBuilder queryString = new StringBuilder("?");

		queryString.append("count=").append(history_chunk_size).append("&bookmark=").append(bookmark);

		// Operation codes are sent as one comma-separated list, for example {1,5} becomes
		// "&OperationCodes=1,5".
		if(null != opCodes && opCodes.length > 0)
		{
			queryString.append("&OperationCodes=");
			for(int i = 0 ; i < opCodes.length ; i++)
			{
				queryString.append(opCodes[i]);
				if(i != opCodes.length - 1)
				{
					queryString.append(',');
				}
			}
		}

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, null, queryString.toString());

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSOperationsHistory(), callback);
			}
		});
	}

	/**
	 * Builds an approve request for the operation and, unless signing offline, sends it to the server
	 * @param profile
	 * @param operation
	 * @param confirmedInstanceIds
	 * @param declinedInstanceIds
	 * @param signMode
	 * @param keysSource
	 * @param callback
	 */
	void approveOperation(final DSSUser profile,
						  DSSOperation operation,
						  List<String> confirmedInstanceIds,
						  List<String> declinedInstanceIds,
						  final DSSOperationsManager.SignMode signMode,
						  final KeysSource keysSource,
						  final DSSApproveRequestNetworkCallback callback)
	{
		DSSOperationsManager.ApproveRequest.Builder builder =
				new DSSOperationsManager.ApproveRequest.Builder().operationId(operation.operationId);
		if (confirmedInstanceIds!=null)
			builder.confirmedDocuments(documentsById(operation, confirmedInstanceIds));
		if (declinedInstanceIds!=null)
			builder.declinedDocuments(documentsById(operation, declinedInstanceIds));
		HashMap<String,String> parameters = new HashMap<>();
		// A key behind a PIN gets it as the pinCode parameter.
		if (keysSource instanceof KeysSourcePinAccessible)
			parameters.put("pinCode", ((KeysSourcePinAccessible) keysSource).getPin());
		// Auto-sign approval is sent as a parameter only for the Aware and Enabled states.
		if ((operation.autoSignState == DSSOperation.AutoSignState.Aware) ||
			(operation.autoSignState == DSSOperation.AutoSignState.Enabled))
		{
			String autoSignForbiddenKey = "AutoSignApproved";
			String autoSignForbiddenValue = "true";
			parameters.put(autoSignForbiddenKey, autoSignForbiddenValue);
		}
		if (!parameters.isEmpty())
			builder.parameters(parameters);

		final DSSOperationsManager.ApproveRequest r = builder.build(profile);
		// A build error, offline signing and online failure all end in finishWithResult. The
		// caller inspects offlineError and onlineConfirmationResult on the request.
		if (r.offlineError!=null)
		{
			DssLog.error("NetworkManager", "Got error while building approve request: "+r.offlineError.getMessage());
			finishWithResult(callback,r);
			return;
		}

		if (signMode == DSSOperationsManager.SignMode.Offline)
		{
			DssLog.info("NetworkManager", "Signing offline, request will not be sent to a server");
			finishWithResult(callback,r);
			return;
		}

		confirmOperation(profile, r, new DSSNetworkCallback() {

			@Override
			public void success()
			{
				DssLog.info("NetworkManager", "Successfully confirmed operation");
				finishWithResult(callback,r);
			}

			@Override
			public void error(DSSNetworkError error)
			{
				DssLog.error("NetworkManager", "Got an error when sending ApproveRequest: "+error.getMessage());
				r.onlineConfirmationResult = error;
				finishWithResult(callback,r);
			}
		});
	}

	/** The operation's documents whose ids are listed. */
	private static List<DSSOperation.DSSDocument> documentsById(DSSOperation operation, List<String> ids)
	{
		List<DSSOperation.DSSDocument> documents = new ArrayList<>();
		for (DSSOperation.DSSDocument document : operation.getDocuments())
			if (ids.contains(document.id))
				documents.add(document);
		return documents;
	}

	void confirmOperation(DSSUser profile, final DSSOperationsManager.ApproveRequest request, DSSNetworkCallback callback)
	{

		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		String postBody = request.toRequestJSON(true);
		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.OPERATIONS_CONFIRM;
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		// add listener to receive response
		executeRequest(callback, connection, postBody, new ResponseHandler() {
			@Override
			public void onResponse(NetResponse netResponse, AsyncTask task) {
				deliverSuccess(netResponse,task,callback);
			}
		});
	}

	/**
	 * Retrieves and returns signatures from server
	 * @param profile
	 * @param request
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void signOperation(DSSUser profile, DSSOperationsManager.ApproveRequest request, DSSSignResultNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.OPERATIONS_SIGN;

		String postBody = request.toRequestJSON(false);

		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if(checkResponse(netResponse, task, callback))
				{
					parseSignResults(netResponse.body,callback);
				}
			}
		});

	}

	/**
	 * Requests signed PDF preview from trusted server
	 * @param profile
	 * @param contentId
	 * @param callback callback that handles successful or failed result of the request.
	 */
	void getDocumentPreview(DSSUser profile, String contentId, DSSPDFNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData;
		transactionData = ApiEndpoint.DOCUMENT_PREVIEW;
		String pdfName = contentId + ".pdf";
		String queryParam = contentId;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		File localFile;
		Context context = _MyDssCore.getContext();
		if(context == null)
		{
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_GENERAL));
			return;
		}
		// the file is saved in the cache of the application
		File downloadsFolder = new File(context.getCacheDir(), _MyDssCore.downloadedDocsDir);
		localFile = new File(downloadsFolder, pdfName);

		// open new https connection
		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, null, queryParam);

		downloadToFile(connection, localFile, false, callback);
	}

	/**
	 * Downloads document with no restrictions on content by server service API
	 * @param profile
	 * @param contentId
	 */
	void downloadDocumentContent(DSSUser profile, String contentId, boolean doResume, DSSGetDocumentBinaryDataCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.DOCUMENT_CONTENT;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		String pdfName = contentId + _MyDssCore.docExtension;
		String queryParam = contentId;

		File localFile;
		Context context = _MyDssCore.getContext();
		if(context == null)
		{
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_GENERAL));
			return;
		}
		// the file is saved in the cache of the application
		File downloadsFolder = new File(context.getCacheDir(), _MyDssCore.downloadedDocsDir);
		localFile = new File(downloadsFolder, pdfName);

		// The resume offset is the current length of the part file. Without resume, the download
		// starts at 0.
		long offset = 0;
		if (doResume)
		{
			File lf = getDownloadFile(localFile);
			if (lf.exists())
			{
				offset = lf.length();
				DssLog.info("NetworkManager", "File has been created later, continues download with offset "+offset);

			}
			else
			{
				DssLog.info("NetworkManager", "New file download started");
			}
		}

		// open new https connection
		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, null, queryParam, offset);

		downloadToFile(connection, localFile, doResume, callback);
	}

	/**
	 * Gets document info - document field of DSSOperation instance - from server
	 * @param profile
	 * @param contentId
	 * @param callback
	 */
	void getDocumentInfo(DSSUser profile, String contentId, DSSDocumentNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.DOCUMENT_INFO;
		String queryParam = contentId;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, null, queryParam);

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			@Override
			public void onResponse(NetResponse response, AsyncTask task)
			{
				deliverParsedResult(response, task, new DSSOperation.DSSDocument(), callback);
			}
		});

	}

	/**
	 * Uploads single document to trusted server
	 * @param profile
	 * @param path
	 * @param docName
	 * @param docId
	 * @param docData
	 */
	void uploadDocument(DSSUser profile,
						String path,
						String docName,
						String docId,
						byte[] docData,
						final DSSDocumentIdNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		String docInfo = JsonRequests.buildDocumentUploadRequest(path, docName, docId);

		ApiEndpoint transactionData = ApiEndpoint.DOCUMENT_UPLOAD;
		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		HashMap<String,String> docHeader = new HashMap<>();
		docHeader.put("MDAG-UPLOAD", docInfo);

		// open new https connection
		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, docHeader);

		executeRequest(callback, connection, docData, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if (checkResponse(netResponse, task, callback))
				{
					try
					{
						JSONObject json = new JSONObject(netResponse.body);
						finishWithSuccess(callback,json.getString("docId"));
					}
					catch (Exception e)
					{
						DssLog.error("NetworkManager", "Failed to get document id from response " + netResponse.body);
						finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
					}
				}
			}
		});

	}

	/**
	 * Downloads raw binary file of signed document page from a trusted server
	 * @param profile
	 * @param contentId
	 * @param page
	 * @param scale
	 */
	void getRawPdf(DSSUser profile, String contentId, int page, int scale, DSSPDFNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.DOCUMENT_RAW_PDF;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		String pdfName = contentId + "_" + scale + "_" + page + ".pdf";
		File localFile;
		Context context = _MyDssCore.getContext();
		if(context == null)
		{
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_GENERAL));
			return;
		}
		// the file is saved in the cache of the application
		File downloadsFolder = new File(context.getCacheDir(), _MyDssCore.downloadedDocsDir);
		localFile = new File(downloadsFolder, pdfName);

		connection = openConfiguredConnection(profile.serviceUrl, transactionData, authHeader, null, contentId, page, scale);

		downloadToFile(connection, localFile, false, callback);
	}

	void getPolicy(String serviceUrl, DSSPolicyNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = ApiEndpoint.POLICY;

		// open new https connection
		connection = openConfiguredConnection(serviceUrl, transactionData, null, null);

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSParams(), callback);
			}
		});

	}

	void getPolicySignServer(DSSUser profile, boolean extended, DSSPolicySignServerNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		ApiEndpoint transactionData = (extended) ? ApiEndpoint.POLICY_SIGN_SERVER_EXTENDED : ApiEndpoint.POLICY_SIGN_SERVER;

		// get authentication header
		String authHeader = createAuthHeader(profile, null, null, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		executeRequest(callback, connection, null, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSSignServerParams(), callback);
			}
		});
	}

	void startOperationSign(DSSUser profile, final DSSOperationsManager.ApproveRequest request, final DSSOperationsNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		String postBody = request.toRequestJSON(false);

		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, ApiEndpoint.OPERATIONS_SIGN, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, ApiEndpoint.OPERATIONS_SIGN_EX, authHeader);

		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				deliverParsedResult(netResponse, task, new DSSOperation(), callback);
			}
		});
	}

	void confirmOperationEx(DSSUser profile, final DSSOperationsManager.ApproveRequest request, DSSSignResultNetworkCallback callback)
	{
		HttpsURLConnection connection;

		if (!ensureSslReady(callback))
			return;

		String postBody = request.toRequestJSON(true);
		// get transport transaction data
		ApiEndpoint transactionData = ApiEndpoint.OPERATIONS_CONFIRM_EX;
		// get authentication header
		String authHeader = createAuthHeader(profile, null, postBody, transactionData, callback);
		if (null==authHeader)
			return;

		// open new https connection
		connection = openConnection(profile.serviceUrl, transactionData, authHeader);

		// add listener to receive response
		executeRequest(callback, connection, postBody, new ResponseHandler()
		{
			@Override
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if (checkResponse(netResponse, task, callback))
				{
					parseSignResults(netResponse.body, callback);
				}
			}
		});
	}

	/**
	 * verify there is no internet connection
	 *
	 * @return true if no active network connection exists; false if it exists or the check could not be done
	 */
	private boolean isOffline()
	{
		boolean offline = false;
		try
		{
			Context context = _MyDssCore.getContext();

			if(context == null) {
				DssLog.error("NetworkManager","Context is null, cannot check internet connection");
				return false;
			}
			ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if (networkInfo == null || !networkInfo.isConnectedOrConnecting())
				offline = true;
		}
		catch (Exception ignored)
		{
			offline = false;
			DssLog.error("NetworkManager","Got exception while trying to check for internet connection");
		}
		return offline;
	}

	/**
	 * Ensures HTTPS connection is available for sending requests by loading root certificate. Immediately
	 * finishes with error if the provider can't load it for any reason.
	 *
	 * @param callback DSSAnyCallback callback that handles successful or failed result of the request.
	 * @return <tt>true</tt> if the provider is ready to send requests or <tt>false</tt> otherwise
	 */
	private boolean ensureSslReady(DSSAnyCallback callback)
	{
		// Returns false after reporting the error to the callback. Callers must return at once
		// without calling the callback again.
		String rootCertificate = _MyDssCore.getRootCertificate();
		Context context = _MyDssCore.getContext();
		if (context == null)
		{
			DssLog.error("NetworkManager","App context is lost");
			CallbackInvoker.finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_GENERAL));
			return false;
		}
		if (rootCertificate == null)
		{
			DssLog.error("NetworkManager","Root certificates are not available");
			CallbackInvoker.finishWithError(callback, new DSSNetworkError(101, context.getString(R.string.dsssdk_internal_error_no_root_certificate_found)));
			return false;
		}
		// The SSL context is created lazily, the first time any request needs it. A failed load is
		// retried on the next request.
		if (!__tls_GostNetworkProvider.getInstance().isSslContextReady())
		{
			DssLog.info("NetworkManager","SSL-context is not available yet, trying to init a new one");
			if (__tls_GostNetworkProvider.getInstance().loadRootCertificates(rootCertificate))
			{
				DssLog.debug("NetworkManager","Successfully initialized SSL-context");
				return true;
			}

			DssLog.error("NetworkManager","Failed to init SSL-context, error code = "+__tls_GostNetworkProvider.getInstance().getErrorCode());
			CallbackInvoker.finishWithError(callback, new DSSNetworkError(101, __tls_GostNetworkProvider.getInstance().getErrorMessage()));
			return false;
		}
		DssLog.debug("NetworkManager","SSL-context is ready");
		return true;
	}

	/**
	 * Marks the task finished unless it was cancelled. It returns true only when the task is not
	 * cancelled and the response has no error. On error, the callback has already been told.
	 */
	private boolean checkResponse(NetResponse netResponse, AsyncTask task, DSSAnyCallback callback)
	{
		if (task.isCancelled())
		{
			DssLog.info("NetworkManager","Task has been cancelled, will not process response");
			return false;
		}
		// finish is called before the error check, so a failed response still closes the task.
		task.finish();

		if (netResponse.error != null)
		{
			finishWithError(callback,netResponse.error);
			return false;
		}
		return true;
	}

	/**
	 * A helper for deserializing DSS Entities (with importation serialized JSON from server to client-side
	 * object). Invokes one of {@link #finishWithResult} or {@link #finishWithError}
	 * methods for the specified callback to notify the caller.
	 *
	 * @param netResponse received NetResponse
	 * @param task used AsyncTask
	 * @param result ApiImportable-descendant object to be deserialized from JSON
	 * @param callback DSSAnyCallback to report data or error to the caller
	 */
	private void deliverParsedResult(NetResponse netResponse, AsyncTask task, ApiImportable result, DSSAnyCallback callback)
	{
		if (task.isCancelled())
		{
			DssLog.info("NetworkManager","Task has been cancelled, will not process response");
			return;
		}
		task.finish();

		if (netResponse.error != null)
		{
			finishWithError(callback,netResponse.error);
		}
		else
		{
			ApiImportable r = result.importFromAPI(netResponse.body);
			if (!r.imported)
			{
				finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
			}
			else
			{
				finishWithResult(callback, result);
			}
		}
	}

	private void deliverSuccess(NetResponse netResponse, AsyncTask task, DSSNetworkCallback callback)
	{
		if (task.isCancelled())
		{
			DssLog.info("NetworkManager","Task has been cancelled, will not process response");
			return;
		}
		task.finish();

		if (netResponse.error != null)
		{
			finishWithError(callback,netResponse.error);
		}
		else
		{
			finishWithSuccess(callback);
		}
	}

	private String createAuthHeader(DSSUser profile,
									DSSUser.ImportResult importResult,
									String content,
									ApiEndpoint transactionData,
									DSSAnyCallback callback)
	{
		return calculateAuthHeader(profile, importResult, content, transactionData, null, callback);
	}

	private String calculateAuthHeader(DSSUser profile,
									   DSSUser.ImportResult importResult,
									   String content,
									   ApiEndpoint transactionData,
									   byte[] salt,
									   DSSAnyCallback callback)
	{
		DssLog.invoked("NetworkManager","Calculating HMAC");

		boolean canCalcHmac;
		long keyHandle = 0;
		// The transaction's keyMode decides which key signs the request. KEY_INIT requires
		// importResult to be non-null, and the other keyed modes require a profile. Any other mode
		// skips the check and signs with handle 0.
		if (transactionData.keyMode == AuthKind.KEY_AUTH)
		{
			canCalcHmac = KeyHandles.hasHandle(profile.getHandleAuth());
			keyHandle = KeyHandles.getHandleValue(profile.handleAuth);
		}
		else if (transactionData.keyMode == AuthKind.KEY_CONF)
		{
			canCalcHmac = profile.isReadyToSign();
			keyHandle = KeyHandles.getHandleValue(profile.handleHmac);
		}
		else if (transactionData.keyMode == AuthKind.KEY_INIT)
		{
			keyHandle = importResult.handle;
			canCalcHmac = keyHandle != 0;
		}
		else
		{
			canCalcHmac = true;
		}

		if (!canCalcHmac)
		{
			DssLog.error("NetworkManager", "Required key for calculating HMAC is not available");
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_USER_NOT_READY_TO_SIGN));
			return null;
		}

		// random nonce
		byte[] nonce;
		// When a salt is given, it replaces the random nonce and is sent back as the third field
		// of the header. The archive and export calls pass the same salt so that both requests
		// carry the same nonce.
		if (salt == null)
		{
			nonce = new byte[32];
			int error = DSSNativeLibraryWrapper.genNonce(nonce);
			if (0 != error)
			{
				DssLog.error("NetworkManager", "Failed to acquire nonce");
				finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_FAILED_TO_GET_HMAC));
				return null;
			}
		}
		else
		{
			nonce = salt;
		}

		// The HMAC input is built by concatenating hex strings in a fixed order: kid, then
		// fingerprint (only when fingerprintSet), then body, then nonce, then time bucket.
		// Changing this order or the encoding breaks authentication against the server.
		StringBuilder accumulator = new StringBuilder();

		//kid
		byte[] b = (profile == null ? importResult.label : profile.myDssKeyId).getBytes(StandardCharsets.UTF_8);
		String kidHex = ByteUtils.toHexString(b);
		DssLog.verbose("NetworkManager","kid hex = "+kidHex);
		accumulator.append(kidHex);

		if (profile!=null && profile.fingerprintSet)
		{
			//device fingerprint
			byte[] fp;
			if (profile.encryptedFingerprint == null)
			{
				fp = _MyDssCore.getInstance().getDeviceFingerprint().getBytes(StandardCharsets.UTF_8);
			}
			else
			{
				fp = Base64Utils.decode(profile.encryptedFingerprint, profile.rawFingerprintLength);
				if (fp==null)
				{
					DssLog.error("NetworkManager", "Failed to decode device fingerprint");
					finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_INVALID_DEVICE_FINGERPRINT));
					return null;
				}
			}

			String fingerprintHex = ByteUtils.toHexString(fp);
			DssLog.verbose("NetworkManager","Device fingerprint added");
			accumulator.append(fingerprintHex);
		}

		//body in hex
		if ((content != null) && (!content.equals("{}")))
		{
			byte[] bb = content.getBytes(StandardCharsets.UTF_8);
			String bodyHex = ByteUtils.toHexString(bb);
			DssLog.verbose("NetworkManager","Body hex = "+bodyHex);
			accumulator.append(bodyHex);
		}

		//nonce in hex
		String nonceHex = ByteUtils.toHexString(nonce);
		DssLog.verbose("NetworkManager","Nonce hex = "+nonceHex);
		accumulator.append(nonceHex);

		//time interval in hex
		int codeExpiration = (profile == null ? 180 : profile.codeExpirationInterval);
		// The HMAC input includes the current time bucket, so it changes every codeExpiration
		// seconds (180 when there is no profile). For example, a time of 1,700,000,000,000 ms with
		// 180 gives the bucket 9444444. The bucket's decimal digits are hex-encoded and the server
		// must compute the same bucket. A codeExpiration of zero would throw ArithmeticException
		// here.
		long timeInterval = _MyDssCore.getCurrentTime()/1000/(long)codeExpiration;
		DssLog.verbose("NetworkManager","Calculated time interval: "+timeInterval);
		String timeIntervalString = "" + timeInterval;
		byte[] tib = timeIntervalString.getBytes(StandardCharsets.UTF_8);
		String timeIntervalHex = ByteUtils.toHexString(tib);
		DssLog.verbose("NetworkManager","Time hex = "+timeIntervalHex);
		accumulator.append(timeIntervalHex);

		String requestHex = accumulator.toString();
		DssLog.verbose("NetworkManager","Request hex length = "+requestHex.length());

		// calculate hmac with blob
		byte[] hmac = new byte[32];
		Arrays.fill(hmac, (byte)0x00);
		int error = DSSUser.generateHMAC(keyHandle, ByteUtils.hexToBytes(requestHex), hmac);
		if (error !=0)
		{
			DssLog.error("NetworkManager","HMAC is null, error code = "+error);
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_FAILED_TO_GET_HMAC));
			return null;
		}

		// The header has the form "myDSS <kid>:<base64 hmac>:<base64 nonce>". The kid is the
		// import label during registration and the profile key id otherwise.
		return String.format("myDSS %1$s:%2$s:%3$s", (profile==null ? importResult.label : profile.myDssKeyId), ByteUtils.encodeBase64(hmac), ByteUtils.encodeBase64(nonce));
	}

	private HttpsURLConnection openConnection(String endpoint, ApiEndpoint transactionData, String authHeader)
	{
		return openConfiguredConnection(endpoint, transactionData, authHeader, null);
	}

	/**
	 * Returns null on bad parameters or setup failure. executeRequest turns a null connection into
	 * error 101 instead of throwing.
	 */
	private HttpsURLConnection openConfiguredConnection(String endpoint, ApiEndpoint transactionData, String authHeader, HashMap<String,String> extraHeaders, Object... args)
	{
		if (endpoint==null || transactionData==null)
		{
			DssLog.error("NetworkManager", "Invalid params for creating a connection");
			return null;
		}

		// A trailing slash is added so that "host/api" and "host/api/" give the same address.
		if (!endpoint.endsWith("/"))
			endpoint += "/";
		String versionPath = (transactionData.apiVersion == null ? "" : "v" + transactionData.apiVersion + "/");
		// Path arguments are inserted with String.format into the transaction's path template. The
		// number and types of args must match the template's placeholders.
		String path = (args==null || args.length==0) ? transactionData.path :  String.format(transactionData.path, args);
		String address = endpoint + versionPath + path;

		DssLog.info("NetworkManager", transactionData.httpMethod+" at "+address+"; auth = "+(authHeader == null ? "none" : "set"));

		// network level setup
		HttpsURLConnection urlConnection = __tls_GostNetworkProvider.getInstance().openConnection2(address);
		if (urlConnection == null)
		{
			DssLog.error("NetworkManager","Failed to get connection from TLSGostNetworkProvider");
			return null;
		}

		// common http setup
		try
		{
			urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
			urlConnection.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");
			// "Connection: close" disables keep-alive, so each request opens a fresh TLS
			// connection.
			urlConnection.setRequestProperty("Connection", "close");
			DssLog.verbose("NetworkManager","Allowed timeout: "+timeoutMillis);
			urlConnection.setConnectTimeout(timeoutMillis);
			urlConnection.setReadTimeout(timeoutMillis);
			urlConnection.setRequestMethod(transactionData.httpMethod);

			if (transactionData.contentType != null)
				urlConnection.setRequestProperty("Content-Type", transactionData.contentType);
			if (authHeader != null)
				urlConnection.setRequestProperty("Authorization", authHeader);
			if (extraHeaders!=null)
			{
				Set<String> keys = extraHeaders.keySet();
				for (String key: keys)
					urlConnection.setRequestProperty(key, extraHeaders.get(key));
			}
		}
		catch (ProtocolException e)
		{
			DssLog.error("NetworkManager","Failed to config connection", e);
			return null;
		}

		return urlConnection;
	}

	@SuppressWarnings("deprecation")
	private void executeRequest(final DSSAnyCallback callback, HttpsURLConnection connection, Object params, final ResponseHandler responseHandler)
	{
		final AsyncTask NEW_TASK = new AsyncTask();
		CallbackInvoker.notifyTaskCreated(callback,NEW_TASK);

		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				DssLog.verbose("NetworkManager","Started a network connection thread");

				NetResponse netResponse = new NetResponse();
				int responseCode = 0;

				HttpsURLConnection urlConnection = connection; // default value

				InputStream stream;

				try
				{
					if (null==urlConnection)
					{
						DssLog.error("NetworkManager","Connection is null, quitting");
						// Error 101 carries the TLS provider's message only when the provider
						// reports a non-zero error code.
						if (0 == __tls_GostNetworkProvider.getInstance().getErrorCode())
							netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_BUILDING_CONNECTION);
						else
							netResponse.error = new DSSNetworkError(101,
									new DSSNetworkError(DSSNetworkError.DSS_ERROR_BUILDING_CONNECTION).getMessage() + ":\n" +__tls_GostNetworkProvider.getInstance().getErrorMessage());
						return;
					}

					//write params
					boolean responseSuccessCode;
					// The offline check runs on the worker thread right before connecting. When
					// the context is missing, isOffline reports online, and the connection attempt
					// decides the outcome.
					if (isOffline())
					{
						netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_NO_CONNECTION);
						return;
					}
					urlConnection.setDoOutput(params != null && !(params instanceof File));   // a body is written below
					urlConnection.connect();

					// Cancellation is checked before writing and again before reading. A cancelled
					// task returns with no error, and its handler then drops the response.
					if (NEW_TASK.isCancelled()) {
						DssLog.warning("NetworkManager","Task was cancelled, output stream will not be opened");
						return;
					}
					DataOutputStream stream1 = null;
					// A File parameter is not a body to upload. It marks a resumed download
					// target, so nothing is written to the output stream for it.
					if (params != null && !(params instanceof File))
					{
						OutputStream urlConnectionOutputStream = urlConnection.getOutputStream();
						stream1 = new DataOutputStream(urlConnectionOutputStream);
						NEW_TASK.setOutputStream(stream1);

						if (params instanceof String)
						{
							DssLog.debug("NetworkManager","Sending body: "+(String)params);
							BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream1, StandardCharsets.UTF_8));
							writer.write((String)params);
							// Closing the writer also closes stream1. The later flush and close
							// calls on stream1 are expected to tolerate an already closed stream.
							writer.close();
						}
						else if (params instanceof byte[])
						{
							byte[] data = (byte[])params;
							DssLog.debug("NetworkManager","Sending content: "+data.length+" bytes");

							stream1.write(data);
						}

						stream1.flush();
						NEW_TASK.setOutputStream(null);
						stream1.close();
					}
					responseCode = urlConnection.getResponseCode();
					String responseMessage = urlConnection.getResponseMessage();
					String contentType = urlConnection.getHeaderField("Content-Type");

					DssLog.info("NetworkManager","Connection result: "+responseCode+" "+responseMessage);
					DssLog.debug("NetworkManager","Cipher suite: "+urlConnection.getCipherSuite());
					DssLog.debug("NetworkManager","Response content type: "+contentType);

					// collect and log http info
					netResponse.code = responseCode;
					netResponse.reasonPhrase = responseMessage;
					netResponse.headers = new HashMap<>();

					// fill header map
					Map<String, List<String>> headers = urlConnection.getHeaderFields();
					Set<String> headerKeys = headers.keySet();
					for (String key : headerKeys) {
						netResponse.headers.put(key, urlConnection.getHeaderField(key));
					}

					if (NEW_TASK.isCancelled()) {
						DssLog.warning("NetworkManager","Task was cancelled, input stream will not be opened");
						return;
					}
					// Besides 2xx, the redirect codes 301, 302, 303, 307 and 308 count as success
					// and are read from the input stream. Every other code, including 1xx, goes to
					// the error stream.
					responseSuccessCode = (responseCode >= HttpsURLConnection.HTTP_OK &&
							((responseCode < 300) ||
									(responseCode == HttpsURLConnection.HTTP_MOVED_PERM || responseCode == HttpsURLConnection.HTTP_MOVED_TEMP || responseCode == HttpsURLConnection.HTTP_SEE_OTHER || responseCode == 307 || responseCode == 308)));

					String deleteFileMessage = "Failed to delete downloading file";
					if (!responseSuccessCode)
					{
						DssLog.debug("NetworkManager","Reading response from error stream");
						stream = urlConnection.getErrorStream();
					}
					else
					{
						DssLog.debug("NetworkManager","Reading response from input stream");
						try
						{
							stream = urlConnection.getInputStream();
						}
						catch (IOException e)
						{
							DssLog.error("NetworkManager","Failed to get input stream",e);
							netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_FAILED_TO_READ_INPUT_STREAM);
							return;
						}
					}

					if (null == stream)
					{
						DssLog.error("NetworkManager",(responseSuccessCode ? "Input" : "Error")+" stream is null");
						netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_FAILED_TO_READ_INPUT_STREAM);
						return;
					}

					NEW_TASK.setInputStream(stream);
					// Only an application/octet-stream response is written to a file. Any other
					// content type is read whole into body, even for download requests.
					boolean isDownload = "application/octet-stream".equals(contentType);
					Context context = _MyDssCore.getContext();
					if(context == null)
					{
						netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_GENERAL);
						return;
					}

					// A failed or non-binary response to a resumed download deletes the part file,
					// so the next resume starts from offset 0.
					if (!isDownload || !responseSuccessCode)
					{
						// a failed resumed download drops its partially downloaded file
						if (isDownload && params instanceof File)
						{
							File partFile = getDownloadFile((File)params);
							try
							{
								if (!partFile.delete())
								{
									DssLog.warning("NetworkManager", deleteFileMessage);
								}
							}
							catch (SecurityException se)
							{
								DssLog.error("NetworkManager", deleteFileMessage, se);
							}
						}

						Scanner scanner = new Scanner(stream).useDelimiter("\\A");
						netResponse.body = scanner.hasNext() ? scanner.next() : "";
						DssLog.verbose("NetworkManager", " -- Response:");
						if (netResponse.body.length() < 2048)
							DssLog.verbose("NetworkManager", netResponse.body);
						else
							DssLog.verbose("NetworkManager", "Response too long");
					}
					else
					{
						File file = null;
						boolean saveFile;
						FileOutputStream fileOutputStream = null;
						// the file of a resumed download is removed only after an unexpected failure
						boolean deleteFile = true;
						try
						{
							File fd = new File(context.getCacheDir(), _MyDssCore.downloadedDocsDir);
							if (!fd.exists() && !fd.mkdir())
							{
								DssLog.error("NetworkManager", "Cannot write to designated area");
								netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_FAILED_TO_SAVE_FILE);
								return;
							}

							String name;
							if (params instanceof File)
							{
								File df = getDownloadFile((File)params);
								name = df.getName();
								saveFile = true;
							}
							else
							{
								name = UUID.randomUUID().toString()+_MyDssCore.docExtension;
								saveFile = false;
							}
							file = new File(fd, name);
							DssLog.info("NetworkManager", "File to save data in: "+file.getAbsolutePath());
							// A newly created file is opened without append, even when resuming,
							// because it has no earlier bytes to keep. An existing part file is
							// appended to only when a File was passed in.
							if (!file.exists())
							{
								if (!file.createNewFile())
								{
									DssLog.error("NetworkManager", "Cannot write to designated file");
									netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_FAILED_TO_SAVE_FILE);
									return;
								}
								saveFile = false;
							}
							// The offset requested on the connection must equal the length of this
							// part file. Otherwise the appended bytes would not line up.
							fileOutputStream = new FileOutputStream(file, saveFile);

							byte[] data = new byte[4096];
							int len;
							int total = 0;
							// getContentLength returns -1 when the length is unknown, and progress
							// reports pass that value through. The running total is an int, so
							// files over 2 GB would overflow it.
							int totalLength = urlConnection.getContentLength();
							while ((len = stream.read(data)) != -1)
							{
								DssLog.verbose("NetworkManager", "Adding " + len + " bytes to file");
								total += len;
								responseHandler.onProgress(total, totalLength);
								fileOutputStream.write(data, 0, len);
							}
							netResponse.file = file;
							deleteFile = false;
						}
						catch (SocketTimeoutException e)
						{
							deleteFile = false;
							DssLog.error("NetworkManager", "Reached connection timeout while download file " + e.getMessage(), e);
							netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_REACHED_TIMEOUT);
						}
						catch (SocketException e)
						{
							deleteFile = false;
							DssLog.error("NetworkManager", "Got exception while download file " + e.getMessage(), e);
							netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_SERVER_NOT_AVAILABLE);
						}
						catch (Exception e)
						{
							DssLog.error("NetworkManager", "Caught exception reading output from file: ", e);
							netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_FAILED_TO_SAVE_FILE);
						}
						finally
						{
							if (fileOutputStream != null)
							{
								try
								{
									fileOutputStream.close();
									if (params instanceof File)
									{
										if (deleteFile)
										{
											try
											{
												if (!file.delete())
												{
													DssLog.warning("NetworkManager", "Failed to delete temp file");
												}
											}
											catch (SecurityException se)
											{
												DssLog.error("NetworkManager", "Failed to delete temp file", se);
											}
										}
										else if (netResponse.error != null)
										{
											DssLog.info("NetworkManager", "Downloading file "+file.getName()+" was been interrupted");
										}
									}
								}
								catch (Exception e)
								{
									DssLog.info("NetworkManager", "Failed to close file: " + e);
								}
							}
						}
					}

					NEW_TASK.setInputStream(null);
					stream.close();

					if (!responseSuccessCode)
					{
						// Only 400 and 401 keep the server's reason and body in the error. 404
						// maps to code 4, and every other failure maps to a generic 3.
						if ((responseCode == HttpsURLConnection.HTTP_BAD_REQUEST) || (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED))
						{
							netResponse.error = new DSSNetworkError(12, responseCode, netResponse.reasonPhrase, netResponse.body);
						}
						else if (responseCode == HttpsURLConnection.HTTP_NOT_FOUND)
						{
							netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_URL_NOT_FOUND);
						}
						else
						{
							netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_GENERAL);
						}
					}
				}
				catch (SSLHandshakeException e)
				{
					DssLog.error("NetworkManager","Failed SSL handshake "+e.getMessage(),e);
					netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_SSL_HANDSHAKE_FAILED);
				}
				catch (SocketTimeoutException e)
				{
					DssLog.error("NetworkManager","Reached connection timeout "+e.getMessage(),e);
					netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_REACHED_TIMEOUT);
				}
				catch (FileNotFoundException e)
				{
					DssLog.error("NetworkManager","File not found "+e.getMessage(),e);
					netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_URL_NOT_FOUND);
				}
				catch (SSLException e)
				{
					DssLog.error("NetworkManager","Got SSL exception: "+e.getMessage(),e);
					netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_ERROR_SSL_CONNECTION_PROBLEM);
				}
				catch (ConnectException e)
				{
					DssLog.error("NetworkManager","Got ConnectException "+e.getMessage(),e);
					netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_SERVER_NOT_AVAILABLE);
				}
				catch (SocketException e)
				{
					DssLog.error("NetworkManager","Got SocketException "+e.getMessage(),e);
					netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_SERVER_NOT_AVAILABLE);
				}
				catch (Exception e)
				{
					DssLog.error("NetworkManager","Caught unexpected exception: "+e.getMessage(),e);
					netResponse.error = new DSSNetworkError(DSSNetworkError.DSS_IS_ERROR_GENERAL);
				}
				finally
				{
					if (urlConnection != null)
					{
						urlConnection.disconnect();
					}
					DssLog.debug("NetworkManager","Returning response "+netResponse);
					responseHandler.onResponse(netResponse, NEW_TASK);
				}
			}
		});
		t.start();
	}

	private void parseDevices(String jsonString, DSSDevicesNetworkCallback callback)
	{
		try
		{
			JSONObject json = new JSONObject(jsonString);
			JSONArray jsArray = json.getJSONArray("devices");

			List<DSSDevice> devices = new ArrayList<>();
			for (int i = 0; i < jsArray.length(); i++)
			{
				JSONObject jsonObject = jsArray.getJSONObject(i);
				String json2 = jsonObject.toString();
				DSSDevice device = new DSSDevice();
				ApiImportable r = device.importFromAPI(json2);
				// Entries that fail to import are logged and skipped, so the result may be shorter
				// than the server list. A missing array fails the whole call with error 12.
				if (!r.imported)
				{
					DssLog.error("NetworkManager", "Failed to import device from "+json2);
				}
				else
				{
					devices.add((DSSDevice) r);
				}
			}

			DSSDevice[] array = new DSSDevice[devices.size()];
			devices.toArray(array);
			finishWithSuccess(callback,array);
		}
		catch (Exception e)
		{
			DssLog.error("NetworkManager", "Failed to read devices list", e);
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
		}
	}

	private void parseCertificates(String jsonString, DSSCertificatesNetworkCallback callback)
	{
		try
		{
			JSONObject json = new JSONObject(jsonString);
			JSONArray jsArray = json.getJSONArray("certificates");

			List<DSSCertificate> certs = new ArrayList<>();
			for (int i = 0; i < jsArray.length(); i++)
			{
				JSONObject jsonObject = jsArray.getJSONObject(i);
				String json2 = jsonObject.toString();
				DSSCertificate cert = new DSSCertificate();
				ApiImportable r = cert.importFromAPI(json2);
				if (!r.imported)
				{
					DssLog.error("NetworkManager", "Failed to import certificate from "+json2);
				}
				else
				{
					certs.add((DSSCertificate) r);
				}
			}

			// Every certificate request that already has an issued certificate passes its request
			// id to the matching Crt entry. This happens only when that entry has no request id
			// yet. The work is quadratic in the list size.
			for (DSSCertificate req: certs)
			{
				// for such certificate we need to create relation to corresponding request
				if ((req.type == DSSCertificate.Type.Req) && (req.dssCertificateRequestId != null) && (req.dssCertificateId != null))
				{
					DssLog.verbose("NetworkManager", "Request "+req.dssCertificateRequestId+" has related certificate "+req.dssCertificateId);

					for (DSSCertificate crt : certs)
					{
						if (crt.type != DSSCertificate.Type.Crt)
							continue;
						if ((crt.dssCertificateRequestId != null) && (!crt.dssCertificateRequestId.isEmpty()))
							continue;
						if (req.dssCertificateId.equals(crt.dssCertificateId))
						{
							crt.dssCertificateRequestId = req.dssCertificateRequestId;
							DssLog.verbose("NetworkManager","For certificate "+crt.dssCertificateId+" related request id "+req.dssCertificateRequestId+" has been successfully set");
						}
					}
				}
			}

			DSSCertificate[] array = new DSSCertificate[certs.size()];
			certs.toArray(array);
			finishWithSuccess(callback,array);
		}
		catch (Exception e)
		{
			DssLog.error("NetworkManager", "Failed to read certificates list", e);
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
		}
	}

	/**
	 * Extracts and deserializes list of operations from server response
	 * @param jsonString response JSON
	 * @param callback callback to pass extracted data to
	 */
	private void parseOperations(String jsonString, DSSOperationsNetworkCallback callback)
	{
		try
		{
			JSONObject json = new JSONObject(jsonString);
			JSONArray jsArray = json.getJSONArray("operations");

			List<DSSOperation> ops = new ArrayList<>();
			for (int i = 0; i < jsArray.length(); i++)
			{
				JSONObject jsonObject = jsArray.getJSONObject(i);
				String json2 = jsonObject.toString();
				DSSOperation op = new DSSOperation();
				ApiImportable r = op.importFromAPI(json2);
				if (!r.imported)
				{
					DssLog.error("NetworkManager", "Failed to import operation from "+json2);
				}
				else
				{
					ops.add((DSSOperation) r);
				}
			}

			DSSOperation[] array = new DSSOperation[ops.size()];
			ops.toArray(array);
			finishWithSuccess(callback, array);
		}
		catch (Exception e)
		{
			DssLog.error("NetworkManager", "Failed to read operations list", e);
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
		}
	}

	private void parseOperationInfos(String jsonString, DSSOperationsInfoCallback callback)
	{
		try
		{
			JSONObject json = new JSONObject(jsonString);
			JSONArray jsArray = json.getJSONArray("operations");

			List<DSSOperationInfo> ops = new ArrayList<>();
			for (int i = 0; i < jsArray.length(); i++)
			{
				JSONObject jsonObject = jsArray.getJSONObject(i);
				String json2 = jsonObject.toString();
				DSSOperationInfo opInfo = new DSSOperationInfo();
				ApiImportable r = opInfo.importFromAPI(json2);
				if (!r.imported)
				{
					DssLog.error("NetworkManager", "Failed to import operation info from "+json2);
				}
				else
				{
					ops.add((DSSOperationInfo) r);
				}
			}

			DSSOperationInfo[] array = new DSSOperationInfo[ops.size()];
			ops.toArray(array);
			finishWithSuccess(callback, array);
		}
		catch (Exception e)
		{
			DssLog.error("NetworkManager", "Failed to read operations info", e);
			finishWithError(callback, new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
		}
	}

	/**
	 * Extracts and deserializes list of signatures from server response
	 * @param jsonString response JSON
	 * @param callback callback to pass extracted data to
	 */
	private void parseSignResults(String jsonString, DSSSignResultNetworkCallback callback)
	{
		try
		{
			JSONObject json = new JSONObject(jsonString);
			JSONArray jsArray = json.getJSONArray("results");

			List<DSSOperationsManager.SignResults> res = new ArrayList<>();

			for (int i=0; i<jsArray.length(); i++)
			{
				JSONObject jsonObject = jsArray.getJSONObject(i);
				String json2 = jsonObject.toString();
				DSSOperationsManager.SignResults sr = new DSSOperationsManager.SignResults();
				ApiImportable r = sr.importFromAPI(json2);
				if (!r.imported)
				{
					DssLog.error("NetworkManager","Failed to import sign result from "+json2);
				}
				else
				{
					res.add((DSSOperationsManager.SignResults) r);
				}
			}
			DSSOperationsManager.SignResults[] array = new DSSOperationsManager.SignResults[res.size()];
			res.toArray(array);
			finishWithSuccess(callback, array);
		}
		catch (Exception e)
		{
			DssLog.error("NetworkManager", "Failed to read sign results", e);
			finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
		}
	}

	/**
	 * Constructs a file name to download data.
	 * Extracts ID from the final file name and tries to find a temporary part file with the same ID
	 * in the same directory. Generates new part file name if the temporary part wasn't found
	 *
	 * @param f the final (target) file
	 * @return an actual part file
	 */
	File getDownloadFile(File f)
	{
		// The document id is taken from the target file name. The first part file in the folder
		// whose name starts with this id is reused, which makes resuming possible.
		String id = (String) DSSOperationsManagerNonQual.parseDocumentFileName(f).first;
		String pf = f.getName()+_MyDssCore.partExtension;
		// This throws NullPointerException if the target file has no parent directory.
		String names[] = Objects.requireNonNull(f.getParentFile()).list();
		if (names!=null)
		{
			for (String name : names)
			{
				if (name.startsWith(id) && name.endsWith(_MyDssCore.partExtension))
				{
					pf = name;
					break;
				}
			}
		}

		DssLog.debug("NetworkManager", "Downloading file name for doc: "+pf);
		return new File(f.getParentFile(), pf);
	}

	/**
	 * Retrieves data from server and places it to the specified file.
	 *
	 * @param connection ready for use connection instance
	 * @param destinationFile the final file to store data at
	 * @param resume download mode (resume or not)
	 * @param callback data and error sink
	 */
	private void downloadToFile(HttpsURLConnection connection,
								final File destinationFile,
								final boolean resume,
								final DSSDocumentDataReceiver callback)
	{
		// Executes request preparing a temporary file for downloading and passes it to the final callback
		// in cases of success or error
		executeRequest(callback, connection, resume ? destinationFile : null, new ResponseHandler()
		{
			@Override
			public void onResponse(NetResponse netResponse, AsyncTask task)
			{
				if (checkResponse(netResponse, task, callback))
				{
					// a temporary file downloaded - rename it to the final file name if possible
					if (netResponse.file != null)
					{
						try
						{
							// If an old target cannot be deleted, the data stays in the part file,
							// and that file is what gets returned.
							if (destinationFile.exists() && !destinationFile.delete())
							{
								// we cannot rename file, but anyway we can read our document from temp file
								DssLog.warning("NetworkManager", "Cannot rename downloaded file, keeping temporary name");
							}
							else // ok
							{
								boolean success = netResponse.file.renameTo(destinationFile);
								DssLog.info("NetworkManager", "Temporary file "+netResponse.file.getName()+" was renamed to: "+destinationFile.getName()+": "+success);
								if (success)
									netResponse.file = destinationFile;
							}

							// finish with appropriate data depending on callback type
							if (callback instanceof DSSGetDocumentBinaryDataCallback)
								finishWithSuccess((DSSGetDocumentBinaryDataCallback)callback, netResponse.file);
							else if (callback instanceof DSSPDFNetworkCallback)
							{
								int cpdssPageCount = 0;
								String size = (String) netResponse.headers.get("CPDSS-TotalPageCount");
								if (size!=null)
								{
									// A non-numeric page count header throws here and is reported
									// as error 12.
									cpdssPageCount = Integer.parseInt(size);
									DssLog.info("NetworkManager", "Downloaded file contains "+cpdssPageCount+" pages");
								}
								finishWithSuccess((DSSPDFNetworkCallback)callback, netResponse.file, cpdssPageCount);
							}
							else if (callback != null)
							{
								DssLog.warning("NetworkManager", "Wrong callback for file: " + callback.getClass().getSimpleName());
							}
						}
						catch (Exception e)
						{
							DssLog.error("NetworkManager", "Caught exception after downloading a file", e);
							finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
						}
					}
					else // netResponse.file == null
					{
						finishWithError(callback,new DSSNetworkError(DSSNetworkError.DSS_ERROR_CANNOT_PARSE_RESPONSE));
					}
				}
			}

			@Override
			public void onProgress(int downloaded, int length)
			{
				notifyAboutChange(callback, downloaded, length);
			}
		});
	}

	/**
	 * This drops the singleton. The next getInstance creates a new manager, and requests already
	 * running keep the old one.
	 */
	static void destroy()
	{
		instance = null;
	}

	private interface ResponseHandler
	{
		void onResponse(NetResponse response, AsyncTask task);
		/**
		 * By default, progress is only logged. Downloads override this to notify the callback.
		 */
		default void onProgress(int downloaded, int length)
		{
			DssLog.verbose("NetworkManager", "Loading data: " + downloaded+"/"+length+ " bytes");
		}
	}
}
