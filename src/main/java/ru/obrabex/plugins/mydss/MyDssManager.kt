/*
 * Wraps the asynchronous MyDSS SDK calls for initialization, user accounts, policy parameters,
 * operations, document upload and signing, and certificates. Each call forwards its outcome to a
 * MyDssResultCallback, and SDK error objects become message strings through getErrorMessage. The
 * class keeps two cached lists, operations and certificates, and only getOperationList and
 * listCertificates fill them. confirmOperation searches the operations cache, and the certificate
 * checks, request signing and installation search the certificate cache. Those calls must
 * therefore follow a successful listing, or they report a "not found" error without reaching the
 * SDK.
 */
package ru.obrabex.plugins.mydss

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import ru.obrabex.plugins.mydss.extensions.getErrorMessage
import ru.zaltevio.mydss.sdk.v2.DSSCertificate
import ru.zaltevio.mydss.sdk.v2.DSSCertificatesManager
import ru.zaltevio.mydss.sdk.v2.DSSCertificatesManagerNonQual
import ru.zaltevio.mydss.sdk.v2.DSSOperation
import ru.zaltevio.mydss.sdk.v2.DSSOperationsManager
import ru.zaltevio.mydss.sdk.v2.DSSParams
import ru.zaltevio.mydss.sdk.v2.DSSPolicyManager
import ru.zaltevio.mydss.sdk.v2.DSSSignServerParams
import ru.zaltevio.mydss.sdk.v2.DSSUser
import ru.zaltevio.mydss.sdk.v2.DSSUsersManager
import ru.zaltevio.mydss.sdk.v2.KeyInfo
import ru.zaltevio.mydss.sdk.v2.KeysSource
import ru.zaltevio.mydss.sdk.v2.MyDss
import ru.zaltevio.mydss.sdk.v2.PushNotificationData
import ru.zaltevio.mydss.sdk.v2.utils.DSSApproveRequestNetworkCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSCertificatesNetworkCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSDocumentIdNetworkCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSError
import ru.zaltevio.mydss.sdk.v2.utils.DSSInitCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError
import ru.zaltevio.mydss.sdk.v2.utils.DSSOperationsNetworkCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicyNetworkCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSPolicySignServerNetworkCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignCertificateRequestCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSSignResultNetworkCallback
import ru.zaltevio.mydss.sdk.v2.utils.DSSUserCallback

/**
 * Класс предназначен для взаимодействия с MyDSS SDK
 */
class MyDssManager {
    /**
     * Last list delivered by getOperationList, replaced as a whole on each success. It is empty
     * until the first success, and a failed fetch leaves the previous contents in place.
     */
    private var dssOperations: List<DSSOperation> = listOf()
    /**
     * Last list delivered by listCertificates. It holds both issued certificates (Type.Crt) and
     * certificate requests (Type.Req), which the two private finders tell apart.
     */
    private var dssCertificates: List<DSSCertificate> = listOf()

    /**
     * Passes the context, root certificate type and log level straight to MyDss.init and reports
     * only success or failure to the caller.
     */
    fun pluginInitialize(
        context: Context,
        certificateType: MyDss.RootCertificateType,
        logLevel: Int,
        callback: MyDssResultCallback<Unit>
    ) {
        MyDss.init(
            context,
            certificateType,
            logLevel,
            object : DSSInitCallback {
                // The MyDss instance handed over here is not stored. The caller only receives
                // Unit.
                override fun success(myDss: MyDss) {
                    callback.success(Unit)
                }

                override fun error(error: DSSError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Forwards every argument unchanged. The local DSSError and the DSSNetworkError both end in
     * callback.error with a plain message, so the caller cannot tell them apart.
     */
    fun createDSSUser(
        externalId: String?,
        alias: String?,
        name: String,
        serviceUrl: String,
        deviceName: String,
        pushData: PushNotificationData?,
        requirePassword: Boolean,
        callback: MyDssResultCallback<DSSUser>
    ) {
        DSSUsersManager.createDSSUser(
            externalId,
            alias,
            name,
            serviceUrl,
            deviceName,
            pushData,
            requirePassword,
            object : DSSUserCallback {
                override fun success(user: DSSUser) {
                    callback.success(user)
                }

                override fun error(error: DSSError) {
                    callback.error(error.getErrorMessage())
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Создание пользователя с инициализирующим QR-кодом
     */
    fun createDSSUserWithInitQR(
        externalId: String?,
        alias: String?,
        name: String,
        deviceName: String,
        pushData: PushNotificationData?,
        requirePassword: Boolean,
        callback: MyDssResultCallback<DSSUser>
    ) {
        // Unlike createDSSUser, no service URL is passed here. A literal null fills the argument
        // position after requirePassword.
        DSSUsersManager.createDSSUserWithInitQR(
            externalId,
            alias,
            name,
            deviceName,
            pushData,
            requirePassword,
            null,
            object : DSSUserCallback {
                override fun success(user: DSSUser) {
                    callback.success(user)
                }

                override fun error(error: DSSError) {
                    callback.error(error.getErrorMessage())
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Проверить статус учетной записи
     */
    fun updateStatus(
        user: DSSUser,
        callback: MyDssResultCallback<DSSUser>
    ) {
        // The caller receives the DSSUser object that the SDK delivers, not the object passed in.
        // The inner parameter named user shadows the outer one.
        DSSUsersManager.updateStatus(
            user,
            object : DSSUserCallback {
                override fun success(user: DSSUser) {
                    callback.success(user)
                }

                override fun error(error: DSSError) {
                    callback.error(error.getErrorMessage())
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Принять изменения в учетной записи
     */
    fun acceptAccountChanges(
        user: DSSUser,
        callback: MyDssResultCallback<DSSUser>
    ) {
        // Same pattern as updateStatus: the caller receives the user object from the SDK callback.
        DSSUsersManager.acceptAccountChanges(
            user,
            object : DSSUserCallback {
                override fun success(user: DSSUser) {
                    callback.success(user)
                }

                override fun error(error: DSSError) {
                    callback.error(error.getErrorMessage())
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Получить параметры DSS
     */
    fun getDSSParams(
        user: DSSUser,
        callback: MyDssResultCallback<DSSParams>
    ) {
        // This SDK callback has only a network error path, so no DSSError branch exists here.
        DSSPolicyManager.getDSSParams(
            user,
            object : DSSPolicyNetworkCallback {
                override fun success(dssParams: DSSParams) {
                    callback.success(dssParams)
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }


    /**
     * Получить параметры сервера подписи
     */
    fun getDSSSignServerParams(
        user: DSSUser,
        callback: MyDssResultCallback<DSSSignServerParams>
    ) {
        // Delegates to DSSPolicyManager.getDSSSignParams. The result type is DSSSignServerParams.
        DSSPolicyManager.getDSSSignParams(
            user,
            object : DSSPolicySignServerNetworkCallback {
                override fun success(dssParams: DSSSignServerParams) {
                    callback.success(dssParams)
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    fun submitPassword(
        user: DSSUser,
        callback: MyDssResultCallback<DSSUser>
    ) {
        // Forwards the user object from the SDK callback on success. Both error kinds collapse
        // into one message string.
        DSSUsersManager.submitPassword(
            user,
            object : DSSUserCallback {
                override fun success(user: DSSUser) {
                    callback.success(user)
                }

                override fun error(error: DSSError) {
                    callback.error(error.getErrorMessage())
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            })
    }

    /**
     * A null operationType or operationId is passed to the SDK as is.
     */
    fun getOperationList(
        user: DSSUser,
        operationType: DSSOperationsManager.OperationType?,
        operationId: String?,
        callback: MyDssResultCallback<List<DSSOperation>>
    ) {
        DSSOperationsManager.getOperationsList(
            user,
            operationType,
            operationId,
            object : DSSOperationsNetworkCallback {
                override fun success(dssOperationsList: Array<DSSOperation>) {
                    // The array is copied into a list and cached before the caller is notified. A
                    // confirmOperation issued from inside the success callback therefore already
                    // finds the new operations.
                    val list = dssOperationsList.toList()
                    dssOperations = list
                    callback.success(list)
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Confirmation needs the DSSOperation object itself, so the transaction id is looked up by
     * operationId in the cache filled by getOperationList.
     */
    fun confirmOperation(
        user: DSSUser,
        transactionId: String,
        callback: MyDssResultCallback<Unit>
    ) {
        val dssOperation = dssOperations.find { it.operationId == transactionId }

        // An unknown id, or a call made before any successful listing, fails here without a
        // network request.
        if (dssOperation == null) {
            callback.error("Operations not found")
            return
        }

        // Always confirms in online sign mode, with both boolean flags set to true.
        DSSOperationsManager.confirmOperation(
            user,
            dssOperation,
            DSSOperationsManager.SignMode.Online,
            true,
            true,
            object: DSSApproveRequestNetworkCallback {
                override fun success(approveRequest: DSSOperationsManager.ApproveRequest) {
                    callback.success(Unit)
                }

                // Picks the message in a fixed order: the offline error first, then the online
                // confirmation result, then a literal fallback. For example, with no offline error
                // and an online result present, the online result's message is reported.
                override fun error(approveRequest: DSSOperationsManager.ApproveRequest) {
                    val offlineError = approveRequest.getOfflineError()
                    var errorMessage = offlineError?.getErrorMessage()

                    if (errorMessage == null) {
                        val onlineError = approveRequest.getOnlineConfirmationResult()
                        errorMessage = if (onlineError != null) {
                            onlineError.getErrorMessage()
                        } else {
                            "confirmOperationError"
                        }
                    }

                    callback.error(errorMessage)
                }
            }
        )
    }

    /**
     * Reads the whole content behind the URI into memory, then uploads the bytes and reports the
     * document id returned by the server.
     */
    fun uploadDocument(
        user: DSSUser,
        title: String,
        fileUri: String,
        contentResolver: ContentResolver,
        callback: MyDssResultCallback<String>
    ) {
        val buffer = ByteArrayOutputStream()
        var inputStream: InputStream? = null
        try {
            // openInputStream may return null. The !! on the next line then throws
            // NullPointerException, which the catch below turns into callback.error.
            inputStream = contentResolver.openInputStream(Uri.parse(fileUri))
            val data = ByteArray(4096)
            var read: Int
            // read returns -1 at end of stream. Each pass appends only the bytes actually read,
            // for example 4096, 4096, then 1200 for a 9392-byte file.
            while (inputStream!!.read(data).also { read = it } != -1) {
                buffer.write(data, 0, read)
            }

            // The upload call sits inside the try, so any exception it throws synchronously also
            // reaches the catch block.
            DSSOperationsManager.uploadDocument(
                user,
                title,
                null,
                null,
                buffer.toByteArray(),
                object: DSSDocumentIdNetworkCallback {
                    override fun success(documentId: String) {
                        callback.success(documentId)
                    }

                    override fun error(error: DSSNetworkError) {
                        callback.error(error.getErrorMessage())
                    }
                }
            )
        } catch (error: Exception) {
            // Falls back to an empty string when the exception carries no message.
            callback.error(error.message ?: "")
        } finally {
            // Runs after uploadDocument returns. The payload was already copied out by
            // toByteArray, so closing the buffer does not affect the upload.
            try {
                buffer.close()
            } catch (ioException: IOException) {
                Log.w("MyDSSSDKPlugin", "Caught exception while closing input stream", ioException)
            }
            try {
                inputStream?.close()
            } catch (ioException: IOException) {
                Log.w("MyDSSSDKPlugin", "Caught exception while closing output stream", ioException)
            }
        }
    }

    fun signDocuments(
        user: DSSUser,
        docIdList: ArrayList<String>,
        signTemplateId: String,
        certId: String,
        callback: MyDssResultCallback<Unit>
    ) {
        // SignParams is built from the template id and certificate id. The same parameters apply
        // to every document id in the list.
        val signParams = DSSOperationsManager.SignParams(signTemplateId, certId)
        DSSOperationsManager.signDocuments(user, docIdList, signParams,
            object: DSSSignResultNetworkCallback {
                // The per-document SignResults array is not passed on, so the caller only learns
                // that the call succeeded.
                override fun success(resultList: Array<DSSOperationsManager.SignResults>) {
                    callback.success(Unit)
                }

                override fun error(error: DSSError) {
                    callback.error(error.getErrorMessage())
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Fills the certificate cache that the lookups below depend on.
     */
    fun listCertificates(user: DSSUser, callback: MyDssResultCallback<List<DSSCertificate>>) {
        DSSCertificatesManager.listCertificates(user,
            object: DSSCertificatesNetworkCallback {
                override fun success(dssCertificates: Array<DSSCertificate>) {
                    val list = dssCertificates.toList()
                    // The qualifier is required because the callback parameter has the same name
                    // as the field.
                    this@MyDssManager.dssCertificates = list
                    callback.success(list)
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Runs synchronously and reports its result on the calling thread. Only issued certificates
     * (Type.Crt) from the cache are considered.
     */
    fun isCertificateAccessibleOnThisDevice(
        user: DSSUser,
        certId: String,
        callback: MyDssResultCallback<Boolean>
    ) {
        val certificate = findCertificateById(certId)

        if (certificate == null) {
            callback.error("Certificate not found")
            return
        }

        // The SDK answer is returned immediately, with no network callback involved.
        val result = DSSCertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, certificate)
        callback.success(result)
    }

    /**
     * Same lookup and synchronous reporting as isCertificateAccessibleOnThisDevice.
     */
    fun isCertificateInstalled(
        user: DSSUser,
        certId: String,
        callback: MyDssResultCallback<Boolean>
    ) {
        val certificate = findCertificateById(certId)

        if (certificate == null) {
            callback.error("Certificate not found")
            return
        }

        val result = DSSCertificatesManagerNonQual.isCertificateInstalled(user, certificate)
        callback.success(result)
    }

    /**
     * Works on a certificate request, not an issued certificate. The rid is matched against
     * dssCertificateRequestId among Type.Req entries in the cache.
     */
    fun signCertificateRequest(user: DSSUser, rid: String, callback: MyDssResultCallback<Unit>) {
        val certificate = findRequestCertificateByRid(rid)

        if (certificate == null) {
            callback.error("Certificate not found")
            return
        }

        // The keys source identifier is derived from a KeyInfo built on the user's dssUserId.
        val keySourceIdentifier = KeyInfo(user.dssUserId).keysSourceIdentifier

        DSSCertificatesManagerNonQual.signCertificateRequest(user, certificate, keySourceIdentifier,
            object : DSSSignCertificateRequestCallback {
                // The returned user, certificate and keys source are discarded. The caller gets
                // Unit only.
                override fun success(
                    user: DSSUser,
                    certificate: DSSCertificate,
                    keysSource: KeysSource
                ) {
                    callback.success(Unit)
                }

                // The keysSource argument, which may be null, is ignored on both error paths.
                override fun error(error: DSSError, keysSource: KeysSource?) {
                    callback.error(error.getErrorMessage())
                }

                override fun error(error: DSSNetworkError, keysSource: KeysSource?) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Accepts only an issued certificate found in the cache by dssCertificateId. The result is
     * reported through the SDK's user callback, whose user object is dropped.
     */
    fun installCertificate(
        user: DSSUser,
        certId: String,
        callback: MyDssResultCallback<Unit>
    ) {
        val certificate = findCertificateById(certId)

        if (certificate == null) {
            callback.error("Certificate not found")
            return
        }

        DSSCertificatesManagerNonQual.installCertificate(user, certificate,
            object: DSSUserCallback {
                override fun success(user: DSSUser) {
                    callback.success(Unit)
                }

                override fun error(error: DSSError) {
                    callback.error(error.getErrorMessage())
                }

                override fun error(error: DSSNetworkError) {
                    callback.error(error.getErrorMessage())
                }
            }
        )
    }

    /**
     * Returns the first cached entry of type Crt whose dssCertificateId equals certId, or null
     * when the cache is empty or has no match.
     */
    private fun findCertificateById(certId: String): DSSCertificate? {
        return dssCertificates.find { it.type == DSSCertificate.Type.Crt && it.dssCertificateId == certId }
    }

    /**
     * Returns the first cached entry of type Req whose dssCertificateRequestId equals rid, or null
     * when none matches.
     */
    private fun findRequestCertificateByRid(rid: String): DSSCertificate? {
        return dssCertificates.find { it.type == DSSCertificate.Type.Req && it.dssCertificateRequestId == rid }
    }
}
