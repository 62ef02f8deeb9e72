/*
 * Unchecked error whose message is supplied by the caller and kept non-null.
 */
package com.zenmebex.liveness.sdk.exceptions

class LicenseException(override val message: String) : RuntimeException(message)
