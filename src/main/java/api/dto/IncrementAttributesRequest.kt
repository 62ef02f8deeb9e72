/*
 * Request body that asks for an attribute counter to grow by a given step for an activation,
 * product and account. It is a plain class rather than a data class, so equality, hashing and text
 * form are written out by hand over the same four fields.
 */
package api.dto

import com.google.gson.annotations.SerializedName

class IncrementAttributesRequest (
    @SerializedName("increment")
    val increment: Int,
    @SerializedName("activationId")
    val activationId: String,
    @SerializedName("productId")
    val productId: String,
    @SerializedName("accountId")
    val accountId: String
) {
    /**
     * Secondary constructor that fixes increment at 1. A call with only the three IDs therefore
     * means a single-step increment.
     */
    constructor(
        activationId: String,
        productId: String,
        accountId: String
    ) : this(
        increment = 1,
        activationId = activationId,
        productId = productId,
        accountId = accountId
    )

    /**
     * Two requests are equal only when all three IDs and the increment match. Reference identity
     * short-circuits to true.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IncrementAttributesRequest) return false
        if (activationId != other.activationId) return false
        if (productId != other.productId) return false
        if (accountId != other.accountId) return false
        return increment == other.increment
    }

    /**
     * Folds the fields with multiplier 31 in the order activationId, productId, accountId,
     * increment. It covers exactly the fields equals compares, so equal requests hash alike.
     */
    override fun hashCode(): Int {
        var result = activationId.hashCode()
        result = result * 31 + productId.hashCode()
        result = result * 31 + accountId.hashCode()
        return result * 31 + increment
    }

    /**
     * Lists increment last, even though the constructor declares it first.
     */
    override fun toString(): String =
        "IncrementAttributesRequest(activationId=$activationId, productId=$productId, accountId=$accountId, increment=$increment)"
}
