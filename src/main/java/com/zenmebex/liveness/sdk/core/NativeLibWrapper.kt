/*
 * Kotlin front end to the oz_native library: it decrypts bundled model assets into TensorFlow Lite
 * interpreters, checks license signatures and activation JWTs, detects virtual environments and
 * copies or resamples image planes. The external functions need loadNativeLibrary to have run
 * first. loadModel also needs OzLivenessSDK's context to be set, as it reads that context's
 * assets.
 */
package com.zenmebex.liveness.sdk.core

import android.content.res.AssetManager
import android.os.Build
import android.util.Base64
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import app.json.decodePemPublicKey
import auth.jwt.verifyToken
import license.LicenseData
import org.tensorflow.lite.Interpreter
import java.io.File
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec

object NativeLibWrapper {

    @JvmStatic
    fun loadNativeLibrary() {
        System.loadLibrary("oz_native")
    }

    fun loadModel(filename: String): Interpreter {
        val context = OzLivenessSDK.requireContext
        val assetManager = context.assets
        return decryptAsset(assetManager, filename)
    }

    fun verifyActivationToken(activationToken: String, publicKey: String?) {
        // A supplied PEM key is decoded; with none, the key string comes from native code. Either
        // way the string is Base64-decoded and parsed as an X.509 RSA public key.
        val token = publicKey?.decodePemPublicKey() ?: getJWTToken()

        val publicKeyByteArray = Base64.decode(token, Base64.DEFAULT)

        val publicKeyObject = X509EncodedKeySpec(publicKeyByteArray)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKeyObjectGenerated = keyFactory.generatePublic(publicKeyObject)

        // On API 26 and later the auth0 verifier checks the RS256 signature while skipping the
        // issued-at claim; older versions use verifyToken instead. The method returns Unit, so a
        // failed check can only surface as an exception.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val algorithm = Algorithm.RSA256(publicKeyObjectGenerated as RSAPublicKey, null)
            val verifier = JWT.require(algorithm)
                .ignoreIssuedAt()
                .build()
            verifier.verify(activationToken)
        } else {
            verifyToken(activationToken, publicKeyObjectGenerated as RSAPublicKey)
        }
    }

    /**
     *  Checks that [sign] is a valid signature of [message] made with [key].
     */
    private external fun isLicenseValid(key: ByteArray, message: ByteArray, sign: ByteArray): Boolean

    private external fun isVirtualEnvironmentDetected(filePath: String): Boolean

    private external fun encryptByteArray(byteArray: ByteArray, key: Int): ByteArray

    private external fun decryptByteArray(byteArray: ByteArray, key: Int): ByteArray

    private external fun decryptAsset(assetManager: AssetManager, filename: String): Interpreter

    private external fun getJWTToken(): String

    /**
     * Copies one image plane from a byte array into a ByteBuffer; source and target each have
     * their own row and pixel strides, and the Boolean comes straight from native code.
     */
    external fun copyPlane(
        from: ByteArray,
        fromOffset: Int,
        fromRowStride: Int,
        fromPixelStride: Int,
        to: ByteBuffer,
        toRowStride: Int,
        toPixelStride: Int,
        width: Int,
        height: Int
    ): Boolean

    external fun putPairsSwapped(
        to: ByteBuffer,
        position: Int,
        from: ByteArray,
        offset: Int,
        count: Int
    ): Boolean

    external fun extractPlaneCropped(
        from: ByteBuffer,
        fromRowStride: Int,
        fromPixelStride: Int,
        fromLeft: Int,
        fromTop: Int,
        fromRight: Int,
        fromBottom: Int,
        to: ByteArray,
        toOffset: Int,
        toPixelStride: Int,
        toShift: Int
    ): Boolean

    external fun sampleNV12(
        to: ByteArray,
        from: ByteArray,
        width: Int,
        height: Int,
        sample: Int
    ): Boolean

    /**
     * Hands the absolute path of the given directory to the native check.
     */
    fun isVirtualEnvironment(filesDir: File) =
        isVirtualEnvironmentDetected(filesDir.absolutePath)

    /**
     * Each license string is turned into bytes with Kotlin's default UTF-8 charset before the
     * native signature check.
     */
    fun checkLicense(license: LicenseData): Boolean {
        val key = license.key.toByteArray()
        val message = license.message.toByteArray()
        val sign = license.sign.toByteArray()
        return isLicenseValid(key, message, sign)
    }

    /**
     * The Int passed to the native routine selects a variant: 0 for encryptData and decryptData, 1
     * for encryptDataType1.
     */
    fun encryptData(data: ByteArray) = encryptByteArray(data, 0)
    fun encryptDataType1(data: ByteArray) = encryptByteArray(data, 1)

    fun decryptData(data: ByteArray) = decryptByteArray(data, 0)
}
