/*
 * Checks an RS256 JWT against a given RSA public key and throws if the check fails. The Android
 * JWT library parses the token, and the result is wrapped as the Java library's DecodedJWT. That
 * is handed to a verifier whose custom algorithm recomputes SHA256withRSA over the raw header and
 * payload segments. The verifier also applies its usual time-claim checks, with issued-at skipped.
 */
package auth.jwt

import android.util.Base64
import com.auth0.android.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.auth0.jwt.interfaces.Claim
import com.auth0.jwt.interfaces.DecodedJWT
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.util.Date

fun verifyToken(token: String, publicKey: RSAPublicKey) {
    // Split the JWT into its components
    val jwtParts = token.split(".")

    // Create an instance of the Android JWT library for parsing and claims handling
    val androidJwt = JWT(token)

    // Create a DecodedJWT as it is required by the java library
    val decodedJWT = object : DecodedJWT {
        override fun getType() = androidJwt.header["typ"] as String?
        override fun getContentType(): String? = null
        // The key id is read from a payload claim named key, not from the header.
        override fun getKeyId() = androidJwt.getClaim("key").asString()
        override fun getAlgorithm() = androidJwt.header["alg"] as String?
        override fun getToken() = token // The full JWT string
        // The segments stay in their Base64url form, and verify below checks exactly these
        // strings, not the decoded JSON.
        override fun getHeader() = jwtParts[0] // Header part of the JWT
        override fun getPayload() = jwtParts[1] // Payload part of the JWT
        override fun getSignature() = jwtParts[2] // Signature part of the JWT
        override fun getIssuer() = androidJwt.issuer
        override fun getSubject() = androidJwt.subject
        override fun getAudience() = androidJwt.audience
        override fun getExpiresAt() = androidJwt.expiresAt
        override fun getNotBefore() = androidJwt.notBefore
        override fun getIssuedAt() = androidJwt.issuedAt
        override fun getId() = androidJwt.id

        // Each claim name maps to an adapter built by getClaim, so values are read from the
        // Android claim only when asked for.
        override fun getClaims(): Map<String, com.auth0.jwt.interfaces.Claim> =
            androidJwt.claims.keys.associateWith { getClaim(it) }.toMutableMap()

        // Adapts the Android claim to the Java Claim interface, forwarding each typed read one to
        // one.
        override fun getClaim(name: String): com.auth0.jwt.interfaces.Claim {
            val androidClaim = androidJwt.getClaim(name)
            return object : Claim {
                override fun isNull() = androidClaim == null
                override fun asString(): String? = androidClaim.asString()
                override fun asInt(): Int? = androidClaim.asInt()
                override fun asLong(): Long? = androidClaim.asLong()
                override fun asDouble(): Double? = androidClaim.asDouble()
                override fun asBoolean(): Boolean? = androidClaim.asBoolean()
                override fun <T : Any?> `as`(type: Class<T>?): T = androidClaim.asObject(type)
                override fun <T : Any?> asArray(type: Class<T>?): Array<T> = androidClaim.asArray(type)
                override fun <T : Any?> asList(type: Class<T>?): List<T> = androidClaim.asList(type)
                override fun asDate(): Date? = androidClaim.asDate()
                override fun asMap(): Map<String, Any>? = mutableMapOf()
            }
        }

        override fun getHeaderClaim(name: String?): com.auth0.jwt.interfaces.Claim? = null
    }

    // sign returns an empty array because only verification runs here, and the name RS256 must
    // match the token's alg header.
    com.auth0.jwt.JWT.require(object : Algorithm("RS256", "SHA256withRSA") {
        @Deprecated("Deprecated in Java", ReplaceWith("byteArrayOf()"))
        override fun sign(contentBytes: ByteArray?) = byteArrayOf()

        // The jwt argument is not used, because the captured decodedJWT supplies the header,
        // payload and signature.
        override fun verify(jwt: DecodedJWT?) {
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey)
            signature.update(decodedJWT.header.toByteArray())
            // The signing input is the header, a dot byte and then the payload, exactly as the
            // segments appear in the token.
            signature.update('.'.code.toByte())
            signature.update(decodedJWT.payload.toByteArray())
            // The signature segment is Base64url, hence URL_SAFE, and a mismatch throws
            // IllegalStateException out of verifyToken.
            if (!signature.verify(Base64.decode(decodedJWT.signature, Base64.URL_SAFE))) {
                throw IllegalStateException("Verification failed")
            }
        }
    }).ignoreIssuedAt().build().verify(decodedJWT)
}
