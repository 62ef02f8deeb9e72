package com.zenmebex.liveness.sdk.security

/**
Possible locations for license file
 */
sealed class LicenseSource {
    /**
     * Contains raw `Int` resource identifier for valid license asset
     */
    data class LicenseAssetId(val id: Int) : LicenseSource()

    /**
     * Contains path to a license file
     */
    data class LicenseFilePath(val path: String) : LicenseSource()
}
