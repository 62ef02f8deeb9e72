/*
 * Bridges a Capacitor web layer to the PayControl SDK, its KYC module and the OzLivenessSDK
 * liveness camera, resolving or rejecting each PluginCall from manager callbacks or activity
 * results. A KYC flow starts with initPCeKYC or getRequiredSources, which fill mediaSourceFiles
 * with the required media types. createMediaSource then opens either the liveness activity (smile
 * or scan video) or the photo camera, and the result handlers store the captured file against its
 * type. uploadMedia sends the whole map, reports progress as events, and deletes the temporary
 * directories. Every error path through callReject also emits an "errorChange" event before
 * rejecting.
 */
package ru.obrabex.plugins.paycontrol

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.iceteck.silicompressorr.SiliCompressor
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.core.StatusListener
import com.zenmebex.liveness.sdk.core.model.OzAbstractMedia
import com.zenmebex.liveness.sdk.core.model.OzAction
import com.zenmebex.liveness.sdk.customization.AntiScamCustomization
import com.zenmebex.liveness.sdk.customization.BackgroundCustomization
import com.zenmebex.liveness.sdk.customization.Color
import com.zenmebex.liveness.sdk.customization.ToolbarCustomization
import com.zenmebex.liveness.sdk.customization.VersionLabelCustomization
import com.zenmebex.liveness.sdk.exceptions.OzException
import com.zenmebex.liveness.sdk.security.LicenseSource
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.obrabex.plugins.paycontrol.extensions.getTransactionListForAction
import ru.obrabex.plugins.paycontrol.managers.KycManager
import ru.obrabex.plugins.paycontrol.managers.TransactionManager
import ru.obrabex.plugins.paycontrol.managers.UserManager
import ru.obrabex.plugins.paycontrol.models.Action
import ru.obrabex.plugins.paycontrol.models.KycSessionResult
import ru.obrabex.plugins.paycontrol.models.OCRResult
import ru.obrabex.plugins.paycontrol.models.PCUserResult
import ru.obrabex.plugins.paycontrol.models.RequiredSourcesResult
import ru.obrabex.plugins.paycontrol.models.TransactionInfo
import ru.obrabex.plugins.paycontrol.models.UploadMediaResult
import ru.obrabex.plugins.paycontrol.models.UserRegistrationDto
import ru.obrabex.plugins.paycontrol.models.VerificationResult
import ru.obrabex.plugins.paycontrol.models.VerifiersResult
import ru.obrabex.plugins.paycontrol.models.toJSObject
import tech.brisavik.kyc.KYC
import tech.brisavik.kyc.KYCSession
import tech.brisavik.sdk.core.PCSDK
import tech.brisavik.sdk.core.PCUser
import tech.brisavik.sdk.core.PCUsersManager

/**
 * Declares the camera permission under the alias "CAMERA", which getPermissionState and
 * requestPermissionForAlias look up by that name.
 */
@CapacitorPlugin(name = "Paycontrol",
        permissions = [
            Permission(strings = [Manifest.permission.CAMERA], alias = "CAMERA")
        ]
)
class PaycontrolPlugin : Plugin() {

    /**
     * Created in load; mKYC is initialised from it, so it must exist before mKYC is set up.
     */
    lateinit var payControl: PCSDK
    lateinit var mKYC: KYC

    /**
     * Set only by a successful getPCUser; pcUserRegistration rejects with "Not PCUser" while it is
     * still null.
     */
    private var pcUser: PCUser? = null
    /**
     * Directory for compressed liveness videos, set by compressVideo and emptied and removed by
     * removeDirectory after a successful upload.
     */
    private var reserveVideoFile: File? = null

    private val userManager = UserManager()
    private val kycManager = KycManager()

    /**
     * Keys are the media types the current KYC session requires; a null value means that type has
     * not been captured yet. initPCeKYC and getRequiredSources replace the map, which drops any
     * files captured before.
     */
    private var mediaSourceFiles: HashMap<KYCSession.MediaSourceType, File?> = hashMapOf()
    private var imageFilePath: String = ""
    /**
     * Index 0 is passed to requestPermissionForAlias and must match the alias in the plugin
     * annotation.
     */
    private val aliases = arrayOf("CAMERA")
    /**
     * Compared against file sizes in kilobytes (length / 1024), so the limit is 9216 KB: a
     * 10,000,000-byte file gives 9765 KB and is compressed, while a 9,000,000-byte file gives 8789
     * KB and is kept as is.
     */
    private val maxMediaFileSizeMb = 1024L * 9

    override fun load() {
        super.load()

        // PCSDK must be initialised before KYC.init receives it.
        payControl = PCSDK().apply { init(this@PaycontrolPlugin.context) }
        mKYC = KYC.getInstance().apply { init(payControl) }

        try {
            // The license is read from a raw resource found by name; exceptions thrown by init are
            // caught and ignored, so a failed init does not stop the plugin from loading.
            OzLivenessSDK.init(
                bridge.context,
                listOf(LicenseSource.LicenseAssetId(activity.resources.getIdentifier("forensics", "raw", activity.packageName))),
                object : StatusListener<LicensePayload> {
                    override fun onStatusChanged(status: String?) {}

                    override fun onSuccess(payload: LicensePayload) {
                        // The custom UI is applied only after the license loads successfully; on a
                        // license error the default look stays.
                        setOZCustomization();
                    }

                    override fun onError(exception: OzException) {
                        Log.e("", exception.message ?: "OzLicenseError")
                    }

                })
        } catch (e: Exception) {

        }


    }

    @PluginMethod
    fun showTransparentView(call: PluginCall) {
        // The result callback resolves the call whatever result code the activity returns.
        startActivityForResult(
            call, Intent(this.bridge.context, TransparentActivity::class.java), "showTransparentViewResult"
        )
    }

    @ActivityCallback
    fun showTransparentViewResult(call: PluginCall, result: ActivityResult) {
        call.resolve()
    }

    @PluginMethod
    fun initPCeKYC(call: PluginCall) {
        val urlKyc: String? = call.getString("dataUrl")
        val systemIdKyc: String? = call.getString("dataSystemId")
        val typeKyc: String? = call.getString("dataUser")

        // All three session parameters are required; if any is missing the call is rejected
        // without contacting the manager.
        if (urlKyc != null && systemIdKyc != null && typeKyc != null) {
            kycManager.startSession(urlKyc, systemIdKyc, typeKyc, object : PCResultCallback<KycSessionResult> {
                override fun success(session: KycSessionResult) {
                    mediaSourceFiles = hashMapOf()
                    // Each required type is added with a null value, which later makes it appear
                    // in "mediaSourceNext" until a file is stored for it.
                    session.mediaSource.map { mediaSourceFiles[it] = null }
                    call.resolve(session.getResult())
                }

                override fun error(message: String?, code: Int) {
                    callReject(message, call)
                }
            })
        } else {
            callReject("initPCeKYC error", call)
        }
    }

    @PluginMethod
    fun getVerifiers(call: PluginCall) {
        kycManager.getVerifiers(object : PCResultCallback<VerifiersResult> {
            override fun success(data: VerifiersResult) {
                call.resolve(data.getResult())
            }

            override fun error(message: String?, code: Int) {
                callReject(message, call)
            }
        })
    }

    @PluginMethod
    fun startVerification(call: PluginCall) {
        val verification = call.getString("verification")
        if (verification == null) {
            callReject("verification error", call)
            return
        }
        kycManager.startVerification(verification, object : PCResultCallback<VerificationResult> {
            override fun success(data: VerificationResult) {
                call.resolve(data.getResult())
            }

            override fun error(message: String?, code: Int) {
                callReject(message, call)
            }
        })
    }

    @PluginMethod
    fun createMediaSource(call: PluginCall) {
        val mediaType = call.getString("mediaType")
        if (mediaType == null) {
            callReject("createMediaSource error", call)
            return
        }
        // valueOf throws for a name that is not a MediaSourceType constant; runCatching turns that
        // into a rejection with the exception message.
        kotlin.runCatching {
            val mediaSource = KYCSession.MediaSourceType.valueOf(mediaType)
            // Only types listed by the current session are accepted, so a session must be started
            // or refreshed first.
            if (!mediaSourceFiles.keys.contains(mediaSource)) {
                callReject("Wrong mediaType", call)
                return@runCatching
            }
            // The two liveness types open the liveness activity with a single action; every other
            // type is captured as a photo.
            when (mediaSource) {
                KYCSession.MediaSourceType.VIDEO_LIVENESS_SMILE -> createVideoSource(
                    OzAction.Smile,
                    call
                )

                KYCSession.MediaSourceType.VIDEO_LIVENESS_SCAN -> createVideoSource(
                    OzAction.Scan,
                    call
                )

                else -> callTakePicture(call)
            }
        }.onFailure {
            callReject(it.message, call)
        }
    }

    @PluginMethod
    fun uploadMedia(call: PluginCall) {

        // The whole map is passed, including types whose value is still null.
        kycManager.uploadAllMedia(
            mediaSourceFiles,
            object : PCResultUploadFilesCallback<UploadMediaResult> {
                override fun success(data: UploadMediaResult) {
                    // On success the map is cleared and the temporary image and video directories
                    // are deleted, so any later capture needs a new session or getRequiredSources
                    // call.
                    mediaSourceFiles.clear()
                    File(context.applicationInfo.dataDir, "app_image").let { removeDirectory(it) }
                    call.resolve(data.getResult())
                }

                override fun error(message: String?, code: Int) {
                    callReject(message, call)
                }

                override fun sendPluginResult(result: UploadMediaResult) {
                    // Progress updates go out as "uploadMediaProgressChange" events while the call
                    // stays pending until success or error.
                    notifyListeners("uploadMediaProgressChange", result.getResult(), true)
                }
            })
    }

    @PluginMethod
    fun getSessionStatus(call: PluginCall) {
        kycManager.getSessionStatus(object : PCResultCallback<KycSessionResult> {
            override fun success(data: KycSessionResult) {
                call.resolve(data.getResult())
            }

            override fun error(message: String?, code: Int) {
                callReject(message, call)
            }

        })
    }

    @PluginMethod
    fun getRequiredSources(call: PluginCall) {
        kycManager.getRequiredSources(object : PCResultCallback<RequiredSourcesResult> {

            override fun success(data: RequiredSourcesResult) {
                mediaSourceFiles = hashMapOf()
                data.mediaSource.map { mediaSourceFiles[it] = null }
                call.resolve(data.getResult())
            }

            override fun error(message: String?, code: Int) {
                callReject(message, call)
            }
        })
    }

    @PluginMethod
    fun approveOCRResults(call: PluginCall) {
        val accept = call.getBoolean("isApprove")

        if (accept == null) {
            callReject("approveOCRResults error", call)
            return
        }
        kycManager.approveOCRResults(accept, object : PCResultCallback<String> {
            override fun success(data: String) {
                call.resolve()
            }

            override fun error(message: String?, code: Int) {
                callReject(message, call)
            }
        })
    }

    @PluginMethod
    fun getOCRResults(call: PluginCall) {
        kycManager.getOCRResults(object : PCResultCallback<OCRResult> {
            override fun success(data: OCRResult) {
                call.resolve(data.getResult())
            }

            override fun error(message: String?, code: Int) {
                callReject(message, call)
            }
        })
    }

    @PluginMethod
    fun pcUserRegistration(call: PluginCall) {
        val keyName = call.getString("keyName")
        val keyPassword = call.getString("storePassword")
        pcUser?.let {
            // keyName and storePassword are asserted non-null, so a missing value throws instead
            // of rejecting.
            userManager.registerUser(it, keyName!!, keyPassword!!, call)
        } ?: callReject("Not PCUser", call)
    }

    @PluginMethod
    fun userRegistration(call: PluginCall) {
        val userRegistrationModel = call.getObject("userRegistrationModel")


        // Runs with the JSObject as receiver, so each getString reads a field of
        // userRegistrationModel.
        val dto = with(userRegistrationModel) {
            val keysJson = getString("userKeysJson")
            val password = getString("keyPassword")
            val keyName = getString("toStoreFriendlyKeyName")
            val keyPassword = getString("storeKeyPassword")

            UserRegistrationDto(keysJson, password, keyName, keyPassword)
        }

        userManager.registerUser(dto, call)
    }

    @PluginMethod
    fun getPCUser(call: PluginCall) {
        kycManager.getPCUser(object : PCResultCallback<PCUserResult> {
            override fun success(data: PCUserResult) {
                pcUser = data.pcUser
                call.resolve(data.getResult())
            }

            override fun error(message: String?, code: Int) {
                callReject(message, call)
            }
        })
    }

    @PluginMethod
    fun deleteUser(call: PluginCall) {

        val deleteUserModel = call.getObject("deleteUserModel")

        val userId = deleteUserModel.getString("pcUserId")?.let { userId ->
            userId
        } ?: run {
            // This rejects through call.reject directly, so unlike callReject no "errorChange"
            // event is emitted.
            call.reject("deleteUser error")
            return
        }

        val existStoredUser = userManager.getUserFromStorage(userId)

        // On a failed storage lookup, the lookup result itself answers the call through
        // sendCallback.
        if (!existStoredUser.isSuccess!!) {
            existStoredUser.sendCallback(call)
            return
        }

        val deletedUserResult = existStoredUser.data?.let {
            userManager.deleteUser(it)
        } ?: return

        call.resolve(
            JSObject().apply {
                // The result value is the data of the deletion result returned by
                // userManager.deleteUser.
                put("result", deletedUserResult.data)
            })
    }

    @PluginMethod
    fun closeSession(call: PluginCall) {
        kycManager.deleteAllRestoredSessions()
        call.resolve()
    }

    @PluginMethod
    fun checkInstalledKeys(call: PluginCall) {
        val userId = call.getString("pcUserId") ?: run {
            callReject("checkInstalledKeys() error", call)
            return
        }

        val user = userManager.getUserFromStorage(userId)

        val resolvable = user.isSuccess!!
        if (resolvable) {
            // Resolves with the stored user under "PCUser"; a failed lookup rejects through
            // callReject rather than sendCallback.
            val data = JSObject().apply { put("PCUser", user.data) }
            call.resolve(data)
        } else {
            callReject("userFromStorage error", call)
        }

    }

    @PluginMethod
    fun signTransactions(call: PluginCall) {
        // Plain transaction ids are used only when the richer list from
        // getTransactionListForAction is empty; each id becomes a TransactionInfo with a null
        // second field.
        val transactionIdList = call.getArray("transactionIdListForAction").toList<String>()
        val transactionListForAction = call.getTransactionListForAction()

        val userId = call.getString("pcUserId")
        val action = call.getString("action")
        val storagePassword = call.getString("storagePassword")


        // pcUserId, action and storagePassword are asserted non-null, so a missing value throws
        // rather than rejecting.
        val user = userManager.getUserFromStorage(userId!!)
        if (!user.isSuccess!!) {
            user.sendCallback(call)
            return
        }

        // Only "confirm" and "decline" are accepted; any other value throws from getActionFromDto.
        val actionFromString = action!!.getActionFromDto()

        val transactions = if (transactionListForAction.isEmpty()) {
            transactionIdList.map { TransactionInfo(it, null) }.toMutableList()
        } else {
            transactionListForAction
        }

        // Rejects when both sources are empty, for example an empty id array and no transaction
        // list.
        if (transactions.isEmpty()) {
            callReject("TransactionList is empty", call)
            return
        }

        TransactionManager().apply {
            // The error carries its own call, and that call is the one rejected.
            onError = { error -> callReject(error.message, error.call) }
            signTransactionList(user.data as PCUser, transactions, actionFromString, storagePassword!!, call)
        }
    }

    @PluginMethod
    fun getPhoto(call: PluginCall) {
        // Unlike createMediaSource, this path never requests the permission; it rejects unless
        // CAMERA is already granted.
        if (getPermissionState("CAMERA") != PermissionState.GRANTED) {
            callReject("Camera permission denied", call)
        } else {
            val intent = Intent(bridge.context, CameraActivity::class.java)
            startActivityForResult(call, intent, "getPhotoResult")
        }
    }

    @PluginMethod
    fun listPCSUsers(call: PluginCall) {

        val userList = userManager.getUsersFromStorage()
        // Each stored user is converted with toJSObject and returned as an array under "userList".
        val usersJsObject = userList.map { it.toJSObject() }

        call.resolve(
            JSObject().apply {
                put("userList", JSArray(usersJsObject))
            }
        )
    }

    @ActivityCallback
    fun getPhotoResult(call: PluginCall, result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            callReject("Activity cancelled", call)
            return
        }
        val data = result.data!!
        // The activity reports its outcome in the "result" extra: "success" with "filePath", or
        // "failed" with "errorDetails" and "errorCode".
        if (data.hasExtra("result")) {
            when (data.getStringExtra("result")) {
                "success" -> {
                    val filePath: String = data.getStringExtra("filePath")!!

                    // Поворачиваем изображение согласно EXIF-ориентации
                    val exif = ExifInterface(filePath!!)
                    // A missing tag reads as ORIENTATION_NORMAL.
                    val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

                    val matrix = Matrix()

                    // Only the three rotation values change the matrix; any other orientation
                    // leaves it as identity, so the bitmap is copied unrotated.
                    when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                    }

                    val bmp = BitmapFactory.decodeFile(filePath)
                    // Applies the rotation to a full-size copy; with rotation by 90 or 270 the
                    // width and height swap.
                    val rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)

                    val byteArrayOutputStream = ByteArrayOutputStream()
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    val byteArray = byteArrayOutputStream.toByteArray()
                    // Re-encoded as JPEG at quality 100 and returned as a data URL, not as a file
                    // path.
                    val encoded: String? = Base64.encodeToString(byteArray, Base64.DEFAULT)
                    call.resolve(JSObject().apply {
                        put("dataUrl", "data:image/jpeg;base64,$encoded")
                    })

                }

                "failed" -> {
                    call.reject(data.getStringExtra("errorDetails"), data.getStringExtra("errorCode"))
                }

                else -> {
                    callReject("Photo error: " + data.getStringExtra("result"), call)
                }
            }
        }

    }

    /**
     * Throws IllegalStateException through error() for any string other than "confirm" or
     * "decline".
     */
    private fun String.getActionFromDto(): Action {
        return when (this) {
            "confirm" -> Action.Confirm
            "decline" -> Action.Decline
            else -> error("Unexpected value: $this")
        }
    }

    @PluginMethod
    fun getDeviceFingerprint(call: PluginCall) {
        // Resolves with the value from PCUsersManager.getFingerPrint under "fingerprint".
        val fingerPrint = PCUsersManager.getFingerPrint()
        call.resolve(
            JSObject().apply {
                put("fingerprint", fingerPrint)
            }
        )
    }


    @PluginMethod
    fun useMainCameraOzLiveness(call: PluginCall) {
        val useMainCamera = call.getBoolean("useMainCamera", false)
        // Writes to the SDK's shared config, so it affects every later liveness session, not just
        // one call.
        OzLivenessSDK.config.useMainCamera = useMainCamera ?: false
        call.resolve()
    }

    @ActivityCallback
    fun livenessResult(call: PluginCall, result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val error = OzLivenessSDK.getErrorFromIntent(result.data)
            if(error != null) {
                callReject(error, call)
            } else {
                // Only the first media item of the result is used, and it must be a video.
                val video = OzLivenessSDK.getResultFromIntent(result.data)?.get(0)
                if (video is OzAbstractMedia.OzVideo) {
                    // получение видеофайла
                    val file = File(video.videoPath)
                    // Videos under the 9216 KB limit are stored directly; larger ones are
                    // compressed on a background coroutine first.
                    if (file.length() / 1024 < maxMediaFileSizeMb) {
                        updateMediaFiles(call, file)
                    } else {
                        compressVideo(call, context, video.videoPath)
                    }
                } else callReject("Oz error", call)
            }
        } else {
            callReject("Activity cancelled", call)
        }
    }

    private fun compressVideo(call: PluginCall, context: Context, videoPath: String?) {
        // The directory lives under the app's private storage and is kept in a field so
        // removeDirectory can delete it after upload.
        reserveVideoFile = context.getDir("Videos", Context.MODE_PRIVATE)

        // The coroutine runs on the IO dispatcher, so the call is resolved or rejected from that
        // background thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Without a created or present directory the call is rejected, and so is a failed
                // compression.
                if (reserveVideoFile?.mkdirs() == true || (reserveVideoFile?.isDirectory == true)) {
                    val videoCompressor = SiliCompressor.with(context)
                    // The compressor writes a new file into the reserve directory and returns its
                    // path, which replaces the original video in the map.
                    val middleVideoFilePath = videoCompressor.compressVideo(
                        videoPath,
                        reserveVideoFile?.absolutePath.toString(),
                        800,
                        600,
                        0
                    )
                    val middleVideoFile = File(middleVideoFilePath)
                    updateMediaFiles(call, middleVideoFile)
                } else {
                    callReject("Video directory error", call)
                }
            } catch (e: Exception) {
                callReject(e.message, call)
            }
        }
    }

    @ActivityCallback
    fun takePictureResult(call: PluginCall, result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            callReject("Activity cancelled", call)
            return
        }
        val data = result.data!!
        if (data.hasExtra("result")) {
            when (data.getStringExtra("result")) {
                "success" -> {
                    val filePath: String = data.getStringExtra("filePath")!!

                    // Starts at quality 100 and drops by 10 on each pass, overwriting the same
                    // file each time.
                    var compressPercent = 100
                    var fileSizeKb: Long

                    // Пережимаем фото с шагом 10%, пока оно не уложится в лимит
                    do {
                        val file = File(filePath)
                        fileSizeKb = file.length() / 1024
                        // Example: a 12,000 KB photo is re-encoded at quality 90, then its new
                        // size is read; if it is now 8,000 KB it is stored and the callback
                        // returns.
                        if (fileSizeKb < maxMediaFileSizeMb) {
                            updateMediaFiles(call, file)
                            return
                        }
                        compressPercent -= 10
                        // Each pass decodes the file just written, so quality losses from earlier
                        // passes add up.
                        compressPhoto(filePath, compressPercent)
                    } while (fileSizeKb > maxMediaFileSizeMb)
                }

                "failed" -> {
                    call.reject(data.getStringExtra("errorDetails"), data.getStringExtra("errorCode"))
                }

                else -> {
                    callReject("Photo error: " + data.getStringExtra("result"), call)
                }
            }
        }

    }

    private fun compressPhoto(path: String, compressPercent: Int) {
        // Decodes the whole image and writes it back to the same path as JPEG, replacing the
        // original.
        val bmp = BitmapFactory.decodeFile(path)
        val out = FileOutputStream(path)
        bmp.compress(Bitmap.CompressFormat.JPEG, compressPercent, out)
        out.close()
    }

    private fun createVideoSource(type: OzAction, call: PluginCall) {
        // The liveness activity runs exactly one action per capture.
        val actionList = ArrayList<OzAction>().apply {
            add(type)
        }

        try {
            val intent = OzLivenessSDK.createStartIntent(actionList)
            // The outcome returns to livenessResult, which stores the video under the call's
            // mediaType.
            startActivityForResult(call, intent, "livenessResult")
        } catch (e: Exception) {
            callReject(e.message, call)
            Log.e("", "Error eKYC")
        }
    }


    private fun callTakePicture(call: PluginCall?): Intent? {
        var requestCamera = false
        // If CAMERA is not declared in the manifest, requestCamera stays false and takePicture
        // runs; it rejects the call unless permission is already granted.
        if (getPermissionState("CAMERA") !== PermissionState.GRANTED) {
            try {
                val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
                // The app's manifest is checked because a permission can only be requested if the
                // app declares it.
                val requestedPermissions = packageInfo.requestedPermissions
                if (requestedPermissions != null) {
                    for (i in requestedPermissions.indices) {
                        if (requestedPermissions[i] == Manifest.permission.CAMERA) {
                            requestCamera = true
                            break
                        }
                    }
                }
            } catch (ex: PackageManager.NameNotFoundException) {
                callReject(ex.message, call)
                Log.d("", "NameNotFoundException")
            }
            if (requestCamera) {
                // The permission result comes back to takePicture, which opens the camera if
                // access was granted and rejects the call otherwise.
                requestPermissionForAlias(aliases[0], call, "takePicture")
                return null
            }
        }
        // Reached when the permission is already granted or is not declared; in the latter case
        // takePicture rejects.
        takePicture(call)
        return null
    }

    @PermissionCallback
    private fun takePicture(call: PluginCall?) {
        if (getPermissionState("CAMERA") == PermissionState.GRANTED) {

            val intent = Intent(bridge.context, CameraActivity::class.java)
            // Asks the camera activity to draw a frame; getPhoto does not set this extra.
            intent.putExtra("withFrame", true)
            startActivityForResult(call, intent, "takePictureResult")

        } else {
            callReject("Camera permission denied", call)
        }
    }

    private fun updateMediaFiles(call: PluginCall, file: File) {
        // The media type is read again from the same call that started the capture, so the file
        // lands under the type the caller asked for; a type absent from the map stores nothing.
        var mediatype = call.getString("mediaType")?.let { KYCSession.MediaSourceType.valueOf(it) }
        var mediaCall = mediaSourceFiles.entries
            .firstOrNull { it.key == mediatype }

        mediaCall?.setValue(file)

        // The types still without a file are returned as "mediaSourceNext"; an empty result means
        // every required source has been captured.
        var nextMediaSource = mediaSourceFiles.filter { it.value == null }
        call.resolve(
            JSObject().apply {
                put("mediaSourceNext", nextMediaSource)
            }
        )
    }

    private fun removeDirectory(folder: File) {
        // Clears the liveness SDK's own stored action videos as well as the plugin's directories.
        OzLivenessSDK.clearActionVideos()
        if (folder.isDirectory) {
            // Deletes only the direct children, then the folder; delete fails on a folder that
            // still has contents.
            folder.listFiles()?.forEach { it.delete() }
            folder.delete()
        }
        // reserveVideoFile is null until compressVideo has run once, so in that case this block
        // does nothing.
        if (reserveVideoFile?.isDirectory == true || reserveVideoFile?.mkdirs() == true) {
            reserveVideoFile?.listFiles()?.forEach { it.delete() }
            reserveVideoFile?.delete()
        }
    }

    /**
     * Public so listeners get every error as an "errorChange" event; with a null call only the
     * event is sent.
     */
    fun callReject(error: String?, call: PluginCall?) {
        notifyListeners("errorChange", JSObject().apply { put("error", error) }, true)
        call?.reject(error)
    }

    private fun setOZCustomization() {
        val white = Color.ColorInt(android.graphics.Color.WHITE)
        val black = Color.ColorInt(android.graphics.Color.BLACK)

        // The current customization is read first so that copy keeps every setting not replaced
        // below.
        val customization = OzLivenessSDK.config.customization 

        // Sets the on-screen hint text with its opacity and text colour.
        val antiScamCustomization = AntiScamCustomization(
            textMessage = "Снимите головной убор и солнцезащитные очки",
            backgroundOpacity = 12,
            textColor = black
        )

         val backgroundColorCustomization = BackgroundCustomization(
            backgroundColor = white,
            backgroundAlpha = 100
        )

        val toolbarCustomization = ToolbarCustomization(
            titleColor = black,
            closeButtonColor = black
        );

        val versionLabelCustomization = VersionLabelCustomization(
            textColor = black,
            textAlpha = 50
        );

        // Replaces only the toolbar, version label, background and anti-scam sections of the
        // existing config.
        OzLivenessSDK.config.customization = customization.copy(
            toolbarCustomization = toolbarCustomization,
            versionLabelCustomization = versionLabelCustomization,
            backgroundCustomization =  backgroundColorCustomization,
            antiScamCustomization = antiScamCustomization
        )
      }
}
