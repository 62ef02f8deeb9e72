/*
 * Gson maps a meter record with its use counts, and the meter's name can pick an Int scope code
 * from ScopeType.
 */
package api.dto

import com.google.gson.annotations.SerializedName

data class MeterAttribute(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("allowedUses") val allowedUses: Int,
    @SerializedName("totalUses") val totalUses: Int,
    @SerializedName("floating") val floating: Boolean?
) {

    // Scope type whose name equals this meter's upper-cased name, or 0 when none matches.
    fun findTypeByName(): Int {
        // Stays 0 when the name is null or no scope name matches.
        var type = 0
        for (scopeType in ScopeType.values()) {
            // Only the meter name is upper-cased, and the break keeps the first match.
            if (ScopeType.nameOf(scopeType) == this.name?.uppercase()) {
                type = scopeType
                break
            }
        }
        return type
    }
}
