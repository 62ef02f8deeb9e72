/*
 * Exposes a MyDSS SDK wrapper to a Capacitor web layer as the plugin "MyDSS". Most plugin methods
 * read their arguments from the PluginCall, look up the stored DSSUser through the getDSSUser
 * extension, and pass the work to one shared MyDssManager with an anonymous MyDssResultCallback.
 * That callback turns a success into a resolved call, usually with the result converted by
 * toJSObject, and turns an error message into a rejection. pluginInitialize must run before the
 * other calls, and it applies the custom SDK appearance once initialization succeeds. A few
 * methods (listDSSUsers, isReadyToSign, deleteDSSUser) answer at once from the SDK's user storage
 * without the manager.
 */
package ru.obrabex.plugins.mydss

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import ru.obrabex.plugins.mydss.extensions.getDSSUser
import ru.obrabex.plugins.mydss.extensions.rejectWithLog
import ru.obrabex.plugins.mydss.extensions.resolveWithLog
import ru.obrabex.plugins.mydss.extensions.toJSObject
import ru.zaltevio.mydss.sdk.v2.DSSCertificate
import ru.zaltevio.mydss.sdk.v2.DSSOperation
import ru.zaltevio.mydss.sdk.v2.DSSOperationsManager
import ru.zaltevio.mydss.sdk.v2.DSSParams
import ru.zaltevio.mydss.sdk.v2.DSSSignServerParams
import ru.zaltevio.mydss.sdk.v2.DSSUser
import ru.zaltevio.mydss.sdk.v2.DSSUsersManager
import ru.zaltevio.mydss.sdk.v2.MyDss
import ru.zaltevio.mydss.sdk.v2.PushNotificationData

@CapacitorPlugin(name = "MyDSS")
class MyDSSPlugin : Plugin() {

    companion object {
        /**
         * A public constant in the companion object, so code outside the class can read it as
         * MyDSSPlugin.TAG without an instance.
         */
        const val TAG = "MyDSSSDKPlugin"
    }

    /**
     * One manager per plugin instance, shared by every plugin method below; all SDK work that
     * reports through callbacks goes through it.
     */
    private val myDssManager = MyDssManager()

    @PluginMethod
    fun pluginInitialize(call: PluginCall) {
        try {
            // The !! operators turn a missing "logLevel" or "rootCertificateType" into a
            // NullPointerException, and valueOf throws IllegalArgumentException for a name that is
            // not an enum constant; both land in the catch below as a missing-parameters
            // rejection.
            val logLevel = call.getInt("logLevel")!!
            val rootCertificateType = MyDss.RootCertificateType.valueOf(call.getString("rootCertificateType")!!)

            // Initialization is posted to the UI thread, so the surrounding try/catch covers only
            // the argument parsing above; code in this block runs later, outside that try.
            bridge.activity.runOnUiThread {
                val context = bridge.activity.applicationContext

                myDssManager.pluginInitialize(context, rootCertificateType, logLevel, object : MyDssResultCallback<Unit> {
                    override fun success(result: Unit) {
                        // The appearance is set only after the SDK reports success, because
                        // setCustomAppearance does nothing while MyDss.getAppearance() is still
                        // null. It runs before the call is resolved.
                        setCustomAppearance()
                        call.resolveWithLog("MyDSS SDK was initialized")
                    }

                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                })
            }
        } catch (e: Exception) {
            // The message is fixed, so a bad enum name and a missing argument produce the same
            // rejection.
            call.rejectWithLog("Переданы не все параметры для метода pluginInitialize")
        }
    }

    @PluginMethod
    fun createDSSUser(call: PluginCall) {
        try {
            // externalId and alias may be absent and are passed on as null; name, url, deviceName
            // and isPasswordRequired are required through !!.
            val externalId = call.getString("externalId")
            val alias = call.getString("alias")
            val name = call.getString("name")!!
            val url = call.getString("url")!!
            val deviceName = call.getString("deviceName")!!
            val isPasswordRequired = call.getBoolean("isPasswordRequired")!!

            val deviceToken = call.getString("deviceToken")
            val osType = call.getInt("osType")

            // Push data is built only when both the token and the OS type are present. For
            // example, a token with no "osType" gives null, and the user is registered without
            // push data.
            val pushNotificationData = if (deviceToken != null && osType != null) {
                PushNotificationData(deviceToken, osType)
            } else null

            // The try block also wraps this manager call, so any exception it throws synchronously
            // is reported as the missing-parameters message as well.
            myDssManager.createDSSUser(
                externalId = externalId,
                alias = alias,
                name = name,
                serviceUrl = url,
                deviceName = deviceName,
                pushData = pushNotificationData,
                requirePassword = isPasswordRequired,
                callback = object : MyDssResultCallback<DSSUser> {
                    override fun success(result: DSSUser) {
                        call.resolveWithLog("User was registered", result.toJSObject())
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода createDSSUser")
        }
    }

    @PluginMethod
    fun createDSSUserWithInitQR(call: PluginCall) {
        try {
            val externalId = call.getString("externalId")
            val alias = call.getString("alias")
            val name = call.getString("name")!!
            val deviceName = call.getString("deviceName")!!
            val isPasswordRequired = call.getBoolean("isPasswordRequired")!!

            val osType = call.getInt("osType")
            val deviceToken = call.getString("deviceToken")

            // Same rule as in createDSSUser: push data is set only when both the token and the OS
            // type were supplied.
            val pushNotificationData = if (deviceToken != null && osType != null) {
                PushNotificationData(deviceToken, osType)
            } else null

            myDssManager.createDSSUserWithInitQR(
                externalId = externalId,
                alias = alias,
                name = name,
                deviceName = deviceName,
                pushData = pushNotificationData,
                requirePassword = isPasswordRequired,
                callback = object : MyDssResultCallback<DSSUser> {
                    override fun success(result: DSSUser) {
                        call.resolveWithLog("User was registered", result.toJSObject())
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода createDSSUserWithInitQR")
        }
    }

    @PluginMethod
    fun listDSSUsers(call: PluginCall) {
        // Reads the SDK's stored users right away, with no callback, and resolves under
        // "userList". An empty storage gives an empty array, not a rejection.
        val userList = DSSUsersManager.listStorage()
        val result = JSArray(userList.map { it.toJSObject() })
        call.resolve(JSObject().put("userList", result))
    }

    @PluginMethod
    fun updateStatus(call: PluginCall) {
        // When getDSSUser yields null, the method returns here without resolving or rejecting the
        // call itself. Every method that starts this way follows the same pattern.
        val user = call.getDSSUser() ?: return
        myDssManager.updateStatus(
            user = user,
            callback = object : MyDssResultCallback<DSSUser> {
                override fun success(result: DSSUser) {
                    call.resolveWithLog("User was updated", result.toJSObject())
                }
                override fun error(message: String) {
                    call.rejectWithLog(message)
                }
            }
        )
    }

    @PluginMethod
    fun acceptAccountChanges(call: PluginCall) {
        // Passes the stored user to the manager; on success the call is resolved with the user
        // object the callback returns, converted by toJSObject.
        val user = call.getDSSUser() ?: return
        myDssManager.acceptAccountChanges(
            user = user,
            callback = object : MyDssResultCallback<DSSUser> {
                override fun success(result: DSSUser) {
                    call.resolveWithLog("Account was verified", result.toJSObject())
                }
                override fun error(message: String) {
                    call.rejectWithLog(message)
                }
            }
        )
    }

    @PluginMethod
    fun isReadyToSign(call: PluginCall) {
        val user = call.getDSSUser() ?: return
        // Read straight from the stored user object with no server round trip.
        val isReadyToSign = user.isReadyToSign
        // The flag is sent as the string "true" or "false", not as a JSON boolean, so JavaScript
        // callers must compare strings.
        call.resolve(JSObject().put("result", isReadyToSign.toString()))
    }

    @PluginMethod
    fun submitPassword(call: PluginCall) {
        // Only the user is sent to the manager. The call carries no password value, so any
        // password entry happens inside the manager or the SDK.
        val user = call.getDSSUser() ?: return
        myDssManager.submitPassword(
            user = user,
            callback = object : MyDssResultCallback<DSSUser> {
                override fun success(result: DSSUser) {
                    call.resolveWithLog("Password was submited", result.toJSObject())
                }
                override fun error(message: String) {
                    call.rejectWithLog(message)
                }
            }
        )
    }

    @PluginMethod
    fun deleteDSSUser(call: PluginCall) {
        val user = call.getDSSUser() ?: return
        // Runs synchronously through DSSUsersManager, and the call is resolved right after it with
        // no result payload.
        DSSUsersManager.delete(user)
        call.resolveWithLog("User was deleted")
    }

    @PluginMethod
    fun getDSSParams(call: PluginCall) {
        val user = call.getDSSUser() ?: return
        myDssManager.getDSSParams(
            user = user,
            callback = object : MyDssResultCallback<DSSParams> {
                override fun success(result: DSSParams) {
                    // DSSParams is converted with toJSObject first, like the other results.
                    call.resolveWithLog("Server's policy was received", JSObject().put("result", result.toJSObject()))
                }
                override fun error(message: String) {
                    call.rejectWithLog(message)
                }
            }
        )
    }

    @PluginMethod
    fun getDSSSignServerParams(call: PluginCall) {
        val user = call.getDSSUser() ?: return
        myDssManager.getDSSSignServerParams(
            user = user,
            callback = object : MyDssResultCallback<DSSSignServerParams> {
                override fun success(result: DSSSignServerParams) {
                    // Handled the same way as getDSSParams: the converted object sits under
                    // "result".
                    call.resolveWithLog("Sign server's policy was received", JSObject().put("result", result.toJSObject()))
                }
                override fun error(message: String) {
                    call.rejectWithLog(message)
                }
            }
        )
    }

    @PluginMethod
    fun getOperationsList(call: PluginCall) {
        val user = call.getDSSUser() ?: return
        // The operation type filter is optional.
        val operationTypeString = call.getString("operationType")
        var operationType: DSSOperationsManager.OperationType? = null
        try {
            // A missing or unknown type name makes valueOf throw; the empty catch leaves
            // operationType null, so the manager gets no type filter. For example,
            // "operationType": "foo" behaves the same as omitting it.
            operationType = DSSOperationsManager.OperationType.valueOf(operationTypeString ?: "")
        } catch (e: Exception) { }
        // Passed on as given, including null when the key is missing.
        val operationsId = call.getString("operationId")

        myDssManager.getOperationList(
            user = user,
            operationType = operationType,
            operationId = operationsId,
            callback = object : MyDssResultCallback<List<DSSOperation>> {
                override fun success(result: List<DSSOperation>) {
                    // Each operation is converted separately, and the resulting array is returned
                    // under "operationList".
                    val jsArray = JSArray(result.map { it.toJSObject() })
                    call.resolveWithLog("Operations list was received", JSObject().put("operationList", jsArray))
                }
                override fun error(message: String) {
                    call.rejectWithLog(message)
                }
            }
        )
    }

    @PluginMethod
    fun confirmOperation(call: PluginCall) {
        try {
            // The user lookup sits inside the try here, but a null result still returns early
            // instead of reaching the catch.
            val user = call.getDSSUser() ?: return
            // A missing transactionId throws on !!, and the catch turns it into a rejection.
            val transactionId = call.getString("transactionId")!!

            myDssManager.confirmOperation(
                user = user,
                transactionId = transactionId,
                callback = object : MyDssResultCallback<Unit> {
                    override fun success(result: Unit) {
                        call.resolveWithLog("Operation was confirmed")
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода confirmOperation")
        }
    }

    @PluginMethod
    fun uploadDocument(call: PluginCall) {
        try {
            val user = call.getDSSUser() ?: return
            // A missing title becomes an empty string, while a missing filePath throws and is
            // rejected.
            val title = call.getString("title") ?: ""
            val filePath = call.getString("filePath")!!
            // The activity's ContentResolver is passed on with the path string as fileUri, so the
            // manager can read the file through it.
            val contentResolver = activity.contentResolver

            myDssManager.uploadDocument(
                user = user,
                title = title,
                fileUri = filePath,
                contentResolver = contentResolver,
                callback = object : MyDssResultCallback<String> {
                    override fun success(result: String) {
                        // The manager's String result is returned under "result".
                        call.resolveWithLog("Document was uploaded", JSObject().put("result", result))
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода uploadDocument")
        }
    }

    @PluginMethod
    fun signDocuments(call: PluginCall) {
        try {
            val user = call.getDSSUser() ?: return
            // The JS array is copied element by element into an ArrayList of strings. A missing
            // "documentsID" throws on !!, and an error while reading an element also ends in the
            // catch below.
            val documentsID = call.getArray("documentsID")!!.let { jsonArray ->
                val documentsID = ArrayList<String>()
                for (i in 0 until jsonArray.length()) {
                    documentsID.add(jsonArray.getString(i))
                }
                documentsID
            }
            // Both the template id and the certificate id are required; either one missing leads
            // to the same rejection.
            val signTemplateId = call.getString("signTemplateId")!!
            val certId = call.getString("certId")!!

            myDssManager.signDocuments(
                user = user,
                docIdList = documentsID,
                signTemplateId = signTemplateId,
                certId = certId,
                callback = object : MyDssResultCallback<Unit> {
                    override fun success(result: Unit) {
                        call.resolveWithLog("Documents was signed")
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода signDocuments")
        }
    }

    @PluginMethod
    fun listCertificates(call: PluginCall) {
        val user = call.getDSSUser() ?: return
        myDssManager.listCertificates(
            user = user,
            callback = object : MyDssResultCallback<List<DSSCertificate>> {
                override fun success(result: List<DSSCertificate>) {
                    // Each certificate is converted with toJSObject, and the array is returned
                    // under "certificateList".
                    val jsArray = JSArray(result.map { it.toJSObject() })
                    call.resolveWithLog("Certificates list was received", JSObject().put("certificateList", jsArray))
                }
                override fun error(message: String) {
                    call.rejectWithLog(message)
                }
            }
        )
    }

    @PluginMethod
    fun isCertificateAccessibleOnThisDevice(call: PluginCall) {
        try {
            val user = call.getDSSUser() ?: return
            // The certificate id is read from "cid" and passed to the manager as certId.
            val cid = call.getString("cid")!!
            myDssManager.isCertificateAccessibleOnThisDevice(
                user = user,
                certId = cid,
                callback = object : MyDssResultCallback<Boolean> {
                    override fun success(result: Boolean) {
                        // Resolved with the plain call.resolve, so this success is not logged the
                        // way the other results are; the Boolean is stored as a JSON boolean under
                        // "result".
                        call.resolve(JSObject().put("result", result))
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода isCertificateAccessibleOnThisDevice")
        }
    }

    @PluginMethod
    fun isCertificateInstalled(call: PluginCall) {
        try {
            val user = call.getDSSUser() ?: return
            val cid = call.getString("cid")!!

            myDssManager.isCertificateInstalled(
                user = user,
                certId = cid,
                callback = object : MyDssResultCallback<Boolean> {
                    override fun success(result: Boolean) {
                        // Also resolved without logging, and returns a JSON boolean under
                        // "result", unlike isReadyToSign, which returns a string.
                        call.resolve(JSObject().put("result", result))
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода isCertificateInstalled")
        }
    }

    @PluginMethod
    fun signCertificateRequest(call: PluginCall) {
        try {
            val user = call.getDSSUser() ?: return
            // The request id comes from the key "rid".
            val rid = call.getString("rid")!!

            myDssManager.signCertificateRequest(
                user = user,
                rid = rid,
                callback = object : MyDssResultCallback<Unit> {
                    override fun success(result: Unit) {
                        call.resolveWithLog("Certificate request was signed")
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода signCertificateRequest")
        }
    }

    @PluginMethod
    fun installCertificate(call: PluginCall) {
        try {
            val user = call.getDSSUser() ?: return
            val cid = call.getString("cid")!!

            myDssManager.installCertificate(
                user = user,
                certId = cid,
                callback = object : MyDssResultCallback<Unit> {
                    override fun success(result: Unit) {
                        // Success returns an empty string under "result", so callers get an object
                        // with that key even though the manager reports Unit.
                        call.resolveWithLog("Certificate was installed", JSObject().put("result", ""))
                    }
                    override fun error(message: String) {
                        call.rejectWithLog(message)
                    }
                }
            )
        } catch (e: Exception) {
            call.rejectWithLog("Переданы не все параметры для метода installCertificate")
        }
    }

    /**
     * Called from the initialization success callback. It changes the SDK's global appearance
     * object in place.
     */
    fun setCustomAppearance() {
        // Leaves the defaults unchanged when the SDK has no appearance object yet; because of this
        // check, the !! calls below cannot fail unless the value changes between reads.
        if (MyDss.getAppearance() == null) return

        /* Кнопка "Забыл пин-код" */
        MyDss.getAppearance()!!.buttons.forgotPIN.appearance.size = R.dimen.mydss_forgot_pin_size

        /* Изменить цвет кнопок */
        MyDss.getAppearance()!!.buttons.primary.backgroundColor = R.color.mydss_primary_blue
        // The pressed background uses the same color resource as the normal background, so
        // pressing does not change the primary button's color.
        MyDss.getAppearance()!!.buttons.primary.backgroundColorPressed = R.color.mydss_primary_blue
        // These fields get Android resource ids (R.color, R.dimen), not resolved color or size
        // values.
        MyDss.getAppearance()!!.buttons.secondary.appearance.color = R.color.mydss_primary_blue
    }
}
