/*
 * Retrofit interface for the KYC service endpoints, resolved against the base URL the client is
 * built with. Every call returns a Call of the shared KYCResponse envelope. Session creation posts
 * a JSON body. Most session calls carry the session id as a path segment, while the
 * start_validation calls pass it as a session_id query parameter. Every method except
 * createSession and getChallenge attaches a caller-supplied header map to the request.
 */
package tech.brisavik.kyc;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface KYCConnectorApi {
    @POST("create_session")
    Call<KYCResponse> createSession(@Body KYCRequest.SessionRequest body);

    /**
     * Declining is a GET with no body, keyed only by the session id in the path.
     */
    @GET("{session_id}/verification_declined")
    Call<KYCResponse> declineSession(@Path("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_challenge")
    Call<KYCResponse> getChallenge(@Path("session_id") String sessionId);

    @GET("{session_id}/get_ocr_results")
    Call<KYCResponse> getOCRResults(@Path("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_pckey")
    Call<KYCResponse> getPCKey(@Path("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_required_sources")
    Call<KYCResponse> getRequiredSources(@Path("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_session_status")
    Call<KYCResponse> getSessionStatus(@Path("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_status_history")
    Call<KYCResponse> getStatusHistory(@Path("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("{session_id}/get_verifiers")
    Call<KYCResponse> getVerifiers(@Path("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    /**
     * The caller fills the decision segment with a literal string; the request manager passes
     * approve or decline.
     */
    @POST("{session_id}/user_ocr_decision/{decision}")
    Call<KYCResponse> handleOCRResults(@Path("session_id") String sessionId, @Path("decision") String decision, @HeaderMap HashMap<String, String> headers);

    @GET("verifiers/esia/start_validation")
    Call<KYCResponse> startValidationViaESIA(@Query("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("verifiers/fns/start_validation")
    Call<KYCResponse> startValidationViaFNS(@Query("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("verifiers/astral_platform/start_validation")
    Call<KYCResponse> startValidationViaKalugaAstral(@Query("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    @GET("verifiers/sberid/start_validation")
    Call<KYCResponse> startValidationViaSberID(@Query("session_id") String sessionId, @HeaderMap HashMap<String, String> headers);

    /**
     * Each part in the list becomes one form part of the multipart body, and the header map is
     * added alongside.
     */
    @Multipart()
    @POST("{session_id}/upload_source")
    Call<KYCResponse> uploadSource(@Path("session_id") String sessionId, @HeaderMap HashMap<String, String> headers, @Part List<MultipartBody.Part> files);
}
