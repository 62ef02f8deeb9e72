/*
 * Checks a parsed license payload against the app's package name and the current time, throwing
 * LicenseException at the first failed rule and returning normally otherwise. A payload with an
 * online license only needs license_key and product_id present and skips every other check.
 * Otherwise features and expires must be present. Next, either an SHA512withRSA signature over the
 * package name is verified with the payload's master key, or, when both are absent, the package
 * name must be listed in appIds. Expiry is checked last.
 */
package license

import android.os.Build
import app.json.decodeBase64
import app.json.decodePemPublicKey
import app.logging.Logger
import com.zenmebex.liveness.sdk.core.OzLivenessSDK
import com.zenmebex.liveness.sdk.exceptions.LicenseException
import com.zenmebex.liveness.sdk.security.model.LicensePayload
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Date

internal object LicenseVerifier {

    /**
     * location only adds " at <location>" to error messages; base64Decode decodes the PEM body of
     * the master key and can be swapped by callers.
     */
    fun verify(payload : LicensePayload, packageName : String, location : String?, signature : String?, base64Decode : (String) -> ByteArray = Base64Decoder.BASE64_DECODE) {
        val onlineLicense = payload.configs?.onlineLicense
        if (onlineLicense != null) {
            if (onlineLicense.licenseKey == null) {
                throw LicenseException("License error. Cannot parse license${location?.let { " at $it" } ?: ""}, invalid format (license_key)")
            }
            if (onlineLicense.productId == null) {
                throw LicenseException("License error. Cannot parse license${location?.let { " at $it" } ?: ""}, invalid format (product_id)")
            }
            // Online licenses return here, so they never reach the signature, appIds or expiry
            // checks.
            return
        }
        if (payload.features == null) {
            throw LicenseException("License error. Cannot parse license${location?.let { " at $it" } ?: ""}, invalid format")
        }
        if (payload.expires == null) {
            throw LicenseException("License error. Cannot parse license${location?.let { " at $it" } ?: ""}, invalid format")
        }
        val masterKey = payload.configs?.masterLicenceKey

        // The signature path needs both values non-empty; appIds is used only when the signature
        // is null or empty and the key is null; any other mix throws below, e.g. signature "abc"
        // with key null throws "no public key found".
        if (!(signature.isNullOrEmpty() || masterKey.isNullOrEmpty())) {
            // Any exception from key parsing or verification is captured here and turned into a
            // LicenseException below.
            val verifySignatureResult = runCatching {
                val sig = Signature.getInstance("SHA512withRSA")
                val rsaKeyFactory = KeyFactory.getInstance("RSA")
                val pemPublicKey = masterKey.decodePemPublicKey()
                val publicKeyBytes = base64Decode(pemPublicKey)
                val x509KeySpec = X509EncodedKeySpec(publicKeyBytes)
                val publicKey = rsaKeyFactory.generatePublic(x509KeySpec)
                sig.initVerify(publicKey)
                // The signed data is the package name's bytes, so the signature binds the license
                // to one app.
                sig.update(packageName.toByteArray())
                // The signature itself is decoded with decodeBase64 directly, not with the
                // injected base64Decode.
                sig.verify(signature.decodeBase64())
            }
            verifySignatureResult.onFailure {
                Logger.logMessage(OzLivenessSDK.LOG_TAG, it.message.toString())

                // Key-format failures are reported as a missing valid key; any other failure as
                // possible compromise.
                val errorMessage = if (it is IllegalArgumentException || it is InvalidKeySpecException) {
                    "The license is invalid: no valid public key found. Please contact us."
                } else {
                    "The license might be compromised. Please contact us."
                }
                throw LicenseException(errorMessage)
            }
            verifySignatureResult.onSuccess {
                // A signature that decodes but does not match also rejects the license.
                if (!it) {
                    throw LicenseException("The license might be compromised. Please contact us.")
                }
            }
        } else if (signature.isNullOrEmpty() && masterKey == null) {
            // Entries are trimmed before comparing, so " com.a " matches "com.a"; a null appIds
            // list always fails.
            if (payload.appIds?.map { it.trim() }
                    ?.contains(packageName) != true) {
                throw LicenseException(
                    "License error. Bundle $packageName is not in the list allowed by license (" +
                            "${payload.appIds?.joinToString()})"
                )
            }
        } else {
            if (signature.isNullOrEmpty()) {
                throw LicenseException("The license check failed: no signature found.")
            } else if (masterKey.isNullOrEmpty()) {
                throw LicenseException("The license is invalid: no public key found. Please contact us.")
            }
        }

        // Both branches give the current time in epoch milliseconds.
        if ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Instant.now().toEpochMilli()
            } else {
                System.currentTimeMillis()
            }) - payload.expires.toFloat() * 1000 > 0.0f) {
            throw LicenseException(
                "License error. Current date ${Date()} is later than license " +
                        "expiration date ${Date(payload.expires.toLong() * 1000)}"
            )
        }
    }
}
