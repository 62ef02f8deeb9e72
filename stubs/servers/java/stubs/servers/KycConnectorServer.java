/*
 * Stand-in for the KYC connector that the tech.brisavik KYC SDK calls (kyc/KYCConnectorApi.java, at the URL that
 * initPCeKYC's dataUrl gives). It can't be had here. It serves what the SDK calls: create_session (keeps the
 * session's EC public key), {sid}/get_challenge, get_session_status, get_status_history, get_required_sources,
 * upload_source (multipart part "file"; the file is kept), get_ocr_results, user_ocr_decision/approve|decline,
 * get_verifiers, verifiers/{esia|fns|astral_platform|sberid}/start_validation?session_id= and get_pckey.
 * Every call but create_session and get_challenge must carry PC-Salt and PC-Signature, a SHA256withECDSA
 * signature over challenge || salt with the session's key, the challenge being any that get_challenge issued for
 * the session and that has not expired; an upload signs the file's bytes instead.
 * Recognising a document and verifying at ESIA, SberID, the tax service or Astral can't be had either. Once every
 * required source has arrived, OCR "reads" the fields of ocrFields (set by the one running the server): with none
 * set, or an empty file among the sources, OCR fails with reason 812. Approving the OCR lets a verifier start,
 * which passes at once; the ESIA url and the SberID redirectUrl name this server and are not served. Then
 * get_pckey hands out a key issued by the signing server stand-in, activated by the session id.
 * Answers are {"answer":{"result":{"error_code":0,...},...}}; errors carry error_code 601 unknown session,
 * 602 bad request, 603 wrong signature (HTTP 401), 604 not in this session status, 607 challenge not found.
 */
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KycConnectorServer {
    private static final Pattern SESSION_CALL = Pattern.compile(".*/([^/]+)/(get_challenge|get_session_status|get_status_history"
            + "|get_required_sources|upload_source|get_ocr_results|get_verifiers|get_pckey|user_ocr_decision/(approve|decline))");
    private static final Pattern VALIDATION = Pattern.compile(".*/verifiers/(esia|fns|astral_platform|sberid)/start_validation");
    private static final int CREATED = 1, READY_TO_CHECK = 2, ANALYSING = 3, OCR_IN_PROGRESS = 7, OCR_FAILED = 8,
            OCR_SUCCESS = 9, OCR_APPROVED_BY_USER = 10, OCR_REJECTED_BY_USER = 11, REQUESTING_VERIFIER = 12,
            VERIFYING_OCR_RESULTS = 13, VERIFICATION_SUCCESS = 16, PCKEY_READY = 22, FINISHED = 24;
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String baseUrl;
    /** What a new session requires, by MediaSourceType name; the one running the server may change it. */
    public final List<String> requiredSources = Collections.synchronizedList(
            new ArrayList<>(List.of("PHOTO_PASSPORT_PAGES_2_3", "PHOTO_SELFIE")));
    /** The fields that OCR "reads" from the uploaded document; empty makes OCR fail. */
    public final Map<String, String> ocrFields = Collections.synchronizedMap(new LinkedHashMap<>(Map.of(
            "surname", "Ivanov", "name", "Ivan", "birth_date", "01.01.1990", "series_number", "4500 123456")));
    /** The verifiers that get_verifiers lists, by Verifier name. */
    public final List<String> verifiers = Collections.synchronizedList(new ArrayList<>(List.of("ESIA", "SBER_ID", "FNS")));

    private final HttpServer server;
    private final SigningServer signing;
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String created = Instant.now().toString();
        String updated = created;
        String systemId;
        PublicKey publicKey;
        JsonElement deviceInfo;
        JsonElement appExtra;
        List<String> required;
        int status;
        final JsonArray history = new JsonArray();
        final Map<byte[], Long> challenges = new HashMap<>();   // each challenge issued, with its validity
        final Map<String, byte[]> uploads = new LinkedHashMap<>();
        JsonObject ocr;
        JsonObject verifier;
        String pcKey;
    }

    private KycConnectorServer(HttpServer server, SigningServer signing) {
        this.server = server;
        this.signing = signing;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port); its keys are issued by the signing stand-in. */
    public static KycConnectorServer start(int port, SigningServer signing) throws IOException {
        KycConnectorServer s = new KycConnectorServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), signing);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Standalone: {@code KycConnectorServer [port [signing server port]]}; prints both addresses. */
    public static void main(String[] args) throws IOException {
        SigningServer signing = SigningServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0, signing).baseUrl + " " + signing.baseUrl);
    }

    /** The files uploaded to the session, by source type. */
    public synchronized Map<String, byte[]> uploads(String sessionId) {
        Session s = sessions.get(sessionId);
        return s == null ? Map.of() : new LinkedHashMap<>(s.uploads);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject answer = new JsonObject();
            if (path.endsWith("/create_session") && ex.getRequestMethod().equals("POST")) {
                JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                if (!request.has("system_id") || !request.has("public_key")) {
                    SigningServer.error(ex, 400, 602, "system_id and public_key are required");
                    return;
                }
                Session s = new Session();
                s.systemId = request.get("system_id").getAsString();
                s.publicKey = KeyFactory.getInstance("EC").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(request.get("public_key").getAsString())));
                s.deviceInfo = request.get("device_info");
                s.appExtra = request.get("app_extra");
                s.required = new ArrayList<>(requiredSources);
                sessions.put(s.id, s);
                moveTo(s, CREATED, 0);
                JsonObject created = new JsonObject();
                created.addProperty("kyc_session_id", s.id);
                created.addProperty("analyser_type", "stand-in");
                created.add("required_sources", strings(s.required));
                answer.add("session_created", created);
                reply(ex, answer);
                return;
            }
            Matcher call = SESSION_CALL.matcher(path);
            Matcher validation = VALIDATION.matcher(path);
            String sessionId = call.matches() ? call.group(1)
                    : validation.matches() ? queryParameter(ex, "session_id") : null;
            if (sessionId == null) {
                SigningServer.error(ex, 404, 602, "No such call: " + ex.getRequestMethod() + " " + path);
                return;
            }
            Session s = sessions.get(sessionId);
            if (s == null) {
                SigningServer.error(ex, 400, 601, "No session " + sessionId);
                return;
            }
            if (call.matches() && call.group(2).equals("get_challenge")) {
                byte[] issued = new byte[32];
                RANDOM.nextBytes(issued);
                long validity = System.currentTimeMillis() / 1000 + 300;
                s.challenges.put(issued, validity);
                JsonObject challenge = new JsonObject();
                challenge.addProperty("challenge", Base64.getEncoder().encodeToString(issued));
                challenge.addProperty("validity", validity);
                answer.add("challenge", challenge);
            } else if (call.matches() && call.group(2).equals("upload_source")) {
                if (!upload(ex, s, body)) return;
            } else {
                s.challenges.values().removeIf(validity -> validity < System.currentTimeMillis() / 1000);
                if (s.challenges.isEmpty()) {
                    SigningServer.error(ex, 400, 607, "Challenge not found");
                    return;
                }
                byte[] salt = Base64.getDecoder().decode(String.valueOf(ex.getRequestHeaders().getFirst("PC-Salt")));
                boolean signed = false;
                for (byte[] issued : s.challenges.keySet()) {
                    signed |= verify(s, SigningServer.concat(issued, salt), ex.getRequestHeaders().getFirst("PC-Signature"));
                }
                if (!signed) {
                    SigningServer.error(ex, 401, 603, "PC-Signature does not match the challenge and salt");
                    return;
                }
                if (validation.matches() ? !startValidation(ex, s, validation.group(1), answer) : !sessionCall(ex, s, call, answer)) return;
            }
            reply(ex, answer);
        } catch (RuntimeException | GeneralSecurityException e) {
            SigningServer.error(ex, 400, 602, "Bad request: " + e);
        }
    }

    /** Answers a signed session call into answer; false when it has already answered with an error. */
    private boolean sessionCall(HttpExchange ex, Session s, Matcher call, JsonObject answer) throws IOException {
        switch (call.group(2)) {
            case "get_session_status":
                JsonObject status = new JsonObject();
                status.addProperty("status", s.status);
                status.add("device_info", s.deviceInfo);
                status.add("app_extra", s.appExtra);
                status.addProperty("pc_system_id", s.systemId);
                status.addProperty("created_at", s.created);
                status.addProperty("updated_at", s.updated);
                if (s.status >= OCR_FAILED) {
                    JsonObject results = new JsonObject();
                    results.addProperty("ocr", s.ocr == null ? "FAILED" : "SUCCESS");
                    status.add("analyses_results", results);
                }
                status.add("verifier", s.verifier);
                answer.add("session_status", status);
                return true;
            case "get_status_history":
                answer.add("status_history", s.history);
                return true;
            case "get_required_sources":
                answer.add("required_sources", strings(s.required));
                return true;
            case "get_verifiers":
                answer.add("verifiers", strings(verifiers));
                return true;
            case "get_ocr_results":
                if (s.ocr == null) return wrongStatus(ex, s, "OCR has no results");
                JsonObject ocr = new JsonObject();
                ocr.add("field_texts", s.ocr);
                answer.add("ocrResults", ocr);
                return true;
            case "get_pckey":
                if (s.status != PCKEY_READY && s.status != FINISHED) return wrongStatus(ex, s, "The key is not ready");
                if (s.pcKey == null) {
                    JsonElement id = s.appExtra != null && s.appExtra.isJsonObject() ? s.appExtra.getAsJsonObject().get("id") : null;
                    s.pcKey = signing.issueKey(s.systemId, id != null ? id.getAsString() : s.id, s.id, null);
                    moveTo(s, FINISHED, 0);
                }
                JsonObject key = JsonParser.parseString(s.pcKey).getAsJsonObject();
                answer.add("pc_key", key);
                return true;
            default: // user_ocr_decision/approve|decline
                if (s.status != OCR_SUCCESS) return wrongStatus(ex, s, "No OCR results to decide on");
                moveTo(s, call.group(3).equals("approve") ? OCR_APPROVED_BY_USER : OCR_REJECTED_BY_USER, 0);
                return true;
        }
    }

    /** The verifier passes at once; ESIA and SberID get the credentials that the SDK reads. */
    private boolean startValidation(HttpExchange ex, Session s, String pathName, JsonObject answer) throws IOException {
        String name = pathName.equals("sberid") ? "SBER_ID" : pathName.toUpperCase();
        if (!verifiers.contains(name)) {
            SigningServer.error(ex, 400, 602, "Verifier " + name + " is not available");
            return false;
        }
        if (s.status != OCR_APPROVED_BY_USER) return wrongStatus(ex, s, "The OCR results are not approved");
        String signIn = baseUrl + "verifiers/" + pathName + "/signin?session_id=" + s.id;
        if (name.equals("ESIA")) {
            JsonObject esia = new JsonObject();
            esia.addProperty("url", signIn);
            answer.add("esia_credentials", esia);
        } else if (name.equals("SBER_ID")) {
            JsonObject sber = new JsonObject();
            sber.addProperty("redirectUrl", signIn);
            sber.addProperty("state", UUID.randomUUID().toString());
            sber.addProperty("clientId", "kyc-stand-in");
            byte[] codeChallenge = new byte[32];
            RANDOM.nextBytes(codeChallenge);
            sber.addProperty("codeChallenge", Base64.getUrlEncoder().withoutPadding().encodeToString(codeChallenge));
            sber.addProperty("codeChallengeMethod", "S256");
            sber.addProperty("nonce", UUID.randomUUID().toString());
            answer.add("sber_credentials", sber);
        }
        s.verifier = new JsonObject();
        s.verifier.addProperty("name", name);
        moveTo(s, REQUESTING_VERIFIER, 0);
        moveTo(s, VERIFYING_OCR_RESULTS, 0);
        moveTo(s, VERIFICATION_SUCCESS, 0);
        s.verifier.addProperty("verifier_status", "VERIFICATION_SUCCESS");
        moveTo(s, PCKEY_READY, 0);
        return true;
    }

    /** Keeps a signed upload of a required source; once all have arrived, OCR runs. */
    private boolean upload(HttpExchange ex, Session s, byte[] body) throws IOException, GeneralSecurityException {
        String type = ex.getRequestHeaders().getFirst("PC-Source-Type");
        AnalysisServer.Part file = null;
        for (AnalysisServer.Part p : AnalysisServer.multipart(ex, body)) {
            if (p.name.equals("file")) file = p;
        }
        if (file == null || type == null || !s.required.contains(type)) {
            SigningServer.error(ex, 400, 602, "A file of a required source type is needed");
            return false;
        }
        if (!verify(s, file.data, ex.getRequestHeaders().getFirst("PC-Signature"))) {
            SigningServer.error(ex, 401, 603, "PC-Signature does not match the file");
            return false;
        }
        s.uploads.put(type, file.data);
        if (s.status == CREATED && s.uploads.keySet().containsAll(s.required)) {
            moveTo(s, READY_TO_CHECK, 0);
            moveTo(s, ANALYSING, 0);
            moveTo(s, OCR_IN_PROGRESS, 0);
            if (ocrFields.isEmpty() || s.uploads.values().stream().anyMatch(data -> data.length == 0)) {
                moveTo(s, OCR_FAILED, 812);
            } else {
                s.ocr = new JsonObject();
                ocrFields.forEach(s.ocr::addProperty);
                moveTo(s, OCR_SUCCESS, 0);
            }
        }
        return true;
    }

    private boolean wrongStatus(HttpExchange ex, Session s, String message) throws IOException {
        SigningServer.error(ex, 400, 604, message + " in session status " + s.status);
        return false;
    }

    private static boolean verify(Session s, byte[] data, String signature) throws GeneralSecurityException {
        if (signature == null) return false;
        Signature ecdsa = Signature.getInstance("SHA256withECDSA");
        ecdsa.initVerify(s.publicKey);
        ecdsa.update(data);
        try {
            return ecdsa.verify(Base64.getDecoder().decode(signature));
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    private static void moveTo(Session s, int status, int reason) {
        s.status = status;
        s.updated = Instant.now().toString();
        JsonObject item = new JsonObject();
        item.addProperty("status", status);
        item.addProperty("reason", reason);
        item.addProperty("timestamp", s.updated);
        s.history.add(item);
    }

    private static JsonArray strings(List<String> values) {
        JsonArray out = new JsonArray();
        synchronized (values) {
            values.forEach(out::add);
        }
        return out;
    }

    private static String queryParameter(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void reply(HttpExchange ex, JsonObject answer) throws IOException {
        answer.add("result", SigningServer.result(0, "OK"));
        JsonObject out = new JsonObject();
        out.add("answer", answer);
        AnalysisServer.send(ex, 200, out);
    }
}
