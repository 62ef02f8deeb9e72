/*
 * Defines the Gson mapping for JSON replies whose payload is wrapped in a top-level "answer"
 * object. Answer gathers every payload shape the code knows as optional fields: session creation,
 * challenge, result, credentials, status and history. A given reply fills only the keys it
 * carries. The nested classes are populated by reflection and read through getters. Nothing here
 * validates or converts values beyond what Gson does from the declared field types.
 */
package tech.brisavik.kyc;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Root of the reply. A body without an "answer" key leaves answer null, so callers must check it
 * before reaching any nested getter.
 */
class KYCResponse {

    @SerializedName("answer")
    private Answer answer;

    Answer getAnswer() {
        return answer;
    }

    /**
     * Any key missing from a reply leaves its field null. So each getter here may return null, and
     * callers test the one they expect.
     */
    static class Answer {
        @SerializedName("session_created")
        private SessionResponse sessionResponse;

        /**
         * These stay plain strings, unlike SessionResponse.requiredSources, which Gson turns into
         * MediaSourceType constants.
         */
        @SerializedName("required_sources")
        private List<String> requiredSourcesResponse;

        @SerializedName("challenge")
        private ChallengeResponse challengeResponse;

        /**
         * Maps typed as Object receive Gson's generic tree: nested objects become maps, arrays
         * become lists and every JSON number becomes a Double. For example, a value 3 reads back
         * as 3.0.
         */
        @SerializedName("ocrResults")
        private Map<String, Object> ocrResults;

        @SerializedName("result")
        private Result result;

        @SerializedName("verifiers")
        private List<String> verifiers;

        @SerializedName("sber_credentials")
        private SberCredentials sberCredentials;

        @SerializedName("esia_credentials")
        private EsiaCredentials esiaCredentials;

        @SerializedName("pc_key")
        private Map<String, Object> pcKey;

        @SerializedName("session_status")
        private StatusResponse statusResponse;

        @SerializedName("status_history")
        private List<StatusHistoryItemResponse> statusHistoryItemsResponse;

        /**
         * Error details. error_code is an int, so a reply lacking it reads as 0 rather than null,
         * while a missing error_message reads as null.
         */
        static class Result {
            @SerializedName("error_code")
            private int errorCode;

            @SerializedName("error_message")
            private String errorMessage;

            int getErrorCode() {
                return errorCode;
            }

            String getErrorMessage() {
                return errorMessage;
            }
        }

        ChallengeResponse getChallengeResponse() {
            return challengeResponse;
        }

        public EsiaCredentials getEsiaCredentials() {
            return esiaCredentials;
        }

        Map<String, Object> getOcrResults() {
            return ocrResults;
        }

        public Map<String, Object> getPcKey() {
            return pcKey;
        }

        List<String> getRequiredSourcesResponse() {
            return requiredSourcesResponse;
        }

        Result getResult() {
            return result;
        }

        public SberCredentials getSberCredentials() {
            return sberCredentials;
        }

        SessionResponse getSessionResponse() {
            return sessionResponse;
        }

        List<StatusHistoryItemResponse> getStatusHistoryItemsResponse() {
            return statusHistoryItemsResponse;
        }

        StatusResponse getStatusResponse() {
            return statusResponse;
        }

        List<String> getVerifiers() {
            return verifiers;
        }
    }

    /**
     * The challenge arrives as a string and its validity as an int. The fields are
     * package-private, so same-package code can read them directly as well as through the getters.
     */
    static class ChallengeResponse {
        @SerializedName("challenge")
        String challenge;
        @SerializedName("validity")
        int challengeValidity;

        String getChallenge() {
            return challenge;
        }

        int getChallengeValidity() {
            return challengeValidity;
        }
    }

    static class EsiaCredentials {

        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }

    static class SberCredentials {

        @SerializedName("redirectUrl")
        private String redirectUrl;

        @SerializedName("state")
        private String state;

        @SerializedName("clientId")
        private String clientId;

        @SerializedName("codeChallenge")
        private String codeChallenge;

        @SerializedName("codeChallengeMethod")
        private String codeChallengeMethod;

        @SerializedName("nonce")
        private String nonce;

        public String getClientId() {
            return clientId;
        }

        public String getCodeChallenge() {
            return codeChallenge;
        }

        public String getCodeChallengeMethod() {
            return codeChallengeMethod;
        }

        public String getNonce() {
            return nonce;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public String getState() {
            return state;
        }
    }

    /**
     * Gson maps each required_sources string to the MediaSourceType constant with the same name,
     * for example "PHOTO_SELFIE" to PHOTO_SELFIE. The names sent must therefore match the enum
     * exactly.
     */
    static class SessionResponse {
        @SerializedName("kyc_session_id")
        String sessionId;
        @SerializedName("analyser_type")
        String analyzerType;
        @SerializedName("required_sources")
        List<KYCSession.MediaSourceType> requiredSources;

        String getAnalyzerType() {
            return analyzerType;
        }

        List<KYCSession.MediaSourceType> getRequiredSources() {
            return requiredSources;
        }

        String getSessionId() {
            return sessionId;
        }
    }

    /**
     * Snapshot of a session's server-side state. status is the raw integer code, and created_at
     * and updated_at stay unparsed strings.
     */
    static class StatusResponse {
        @SerializedName("status")
        private int status;
        @SerializedName("device_info")
        private Map<String, Object> deviceInfo;
        @SerializedName("analyses_results")
        private Map<String, Object> analysesResults;
        @SerializedName("app_extra")
        private Map<String, Object> appExtra;
        @SerializedName("pc_system_id")
        private String pcSystemId;
        @SerializedName("created_at")
        private String createdAt;
        @SerializedName("updated_at")
        private String updatedAt;
        @SerializedName("verifier")
        private VerifierStatus verifierStatus;

        Map<String, Object> getAnalysesResults() {
            return analysesResults;
        }

        Map<String, Object> getAppExtra() {
            return appExtra;
        }

        String getCreatedAt() {
            return createdAt;
        }

        Map<String, Object> getDeviceInfo() {
            return deviceInfo;
        }

        String getPcSystemId() {
            return pcSystemId;
        }

        int getStatus() {
            return status;
        }

        String getUpdatedAt() {
            return updatedAt;
        }

        VerifierStatus getVerifierStatus() {
            return verifierStatus;
        }

        /**
         * The verifier's name and verifier_status are kept as strings here, not converted to the
         * KYCSession.Verifier or KYCSession.VerifierStatus enums.
         */
        static class VerifierStatus {
            @SerializedName("name")
            private String name;

            @SerializedName("verifier_status")
            private String status;

            String getName() {
                return name;
            }

            String getStatus() {
                return status;
            }
        }
    }

    /**
     * One entry of status_history: status and reason as raw ints, and the timestamp as an unparsed
     * string.
     */
    static class StatusHistoryItemResponse {
        @SerializedName("status")
        int status;
        @SerializedName("reason")
        int reason;
        @SerializedName("timestamp")
        String time;

        public int getReason() {
            return reason;
        }

        int getStatus() {
            return status;
        }

        String getTime() {
            return time;
        }
    }
}
