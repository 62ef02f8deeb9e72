package api

import api.dto.IncrementAttributesRequest
import api.dto.LicenseActivationRequest
import api.dto.LicenseActivationResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The online licence server (configs.online_license.web_api_url): activates this device for the
 * licence and counts the uses of its meter attributes.
 */
interface OnlineApi {
    /**
     * The reply comes back as a raw Response, so HTTP error codes are not thrown and the caller
     * must check isSuccessful.
     */
    @POST("v3/activations")
    suspend fun activateLicense(@Body request: LicenseActivationRequest): Response<LicenseActivationResponse>

    /**
     * appId fills the activationId path segment, so it must be the activation's id.
     */
    @POST("v3/activations/{activationId}/meter-attributes/{meterAttributeId}/increment")
    suspend fun incrementUsageMeterAttribute(
        @Path("activationId") appId: String,
        @Path("meterAttributeId") meterAttributeId: String,
        @Body request: IncrementAttributesRequest,
    ): Response<Unit>
}
