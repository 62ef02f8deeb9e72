/*
 * Stand-in for the Paycontrol signing server, which the tech.brisavik SDK reaches at a key's pc_external_url
 * (core/HttpNetworkInteractor, NetworkInteractorV3..V5). It can't be had here. It serves what the SDK calls:
 * GET health_check/ ({"pc_api_version"}) and, under {url}/jsonrequest_vN/{system}/users/{user}, the key
 * registration (PATCH on the user path; a JVM's HttpURLConnection sends it as POST), transactions/get_list,
 * transactions/{id}/get_data, get_binary_data, confirm and decline, and events.
 * Keys are issued here (issueKey): the key content is the HMAC key followed by the auth key, handed out raw
 * (key_content) or as the activation blob under an activation code (encrypted_key_content); the keys carry no
 * flags. Every user call must carry PC-Authorization = hex HMAC-SHA256(auth key, SHA-256(body)). A confirm code
 * and a decline code are hex HMAC-SHA256(HMAC key, signed data), the confirm signature is SHA256withECDSA (DER,
 * hex) over the same data with the public key that the registration sent; the signed data is the text TLV (0x11,
 * its length counting the binary data and the decline reason too), the binary data, the decline reason, the user
 * id TLV (0x12) and the time window TLV (0x14, seconds / 30). Transactions are added by the one running the
 * server (addTransaction). Errors are {"answer":{"result":{"error_code","error_message"}}} with the SDK's
 * service codes: 208 unknown user, 231 unknown transaction, 232 already confirmed or declined, 244 wrong confirm
 * or decline code (401), 276 no public key registered, 278 wrong signature, 283 bad request, 288 wrong
 * PC-Authorization (401), 289 no such call (404).
 * For the autosigner and the key's other calls it also serves scoring/android (the scoring settings),
 * transactions/get_autoconfirm_list and {id}/autoconfirm (a
 * transaction added by addAutoSignTransaction, signed like a confirmation with the autosign key that the
 * registration sent as autosign_public_key) and pki/get_certificate_status (a certificate issued by
 * issueCertificate).
 * Also, for the SDK's operations, login, backup and key renewal: operations/get_list, operations/{id}/get_data and
 * operations/{id}/process (operations added by addOperation, each transaction checked as a confirm or decline);
 * {url}login/client/getTransactionId, the login service a login JSON (addLogin) names, which hands out a
 * transaction of the login whose signed data has the login's pulp after the binary data; remote/templates (a key's
 * codeword) and, without PC-Authorization, jsonrequest_vN/remote/{system}/users/{user}/update, which for the
 * codeword issues the user a new key activated by the user id (290 no codeword, 291 wrong one); key/renew/challenge,
 * key/renew/response (HMAC, and signature if a public key is registered, over the challenge and the nonce, as a
 * transaction's; the new key comes activated by the hex HMAC of the user id under the old HMAC key) and
 * key/renew/register (the new public key, signed by the old one). 310 unknown operation, 311 transaction not in it.
 */
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

public final class SigningServer {
    /** The API version that health_check/ reports. */
    public static final int API_VERSION = 5;
    private static final Pattern USER_CALL = Pattern.compile(".*/jsonrequest_v\\d+/([^/]+)/users/([^/]+)/?(.*)");
    private static final Pattern MORE_CALLS = Pattern.compile(
            "operations/get_list|operations/[^/]+/(get_data|process)|remote/templates|key/renew/(challenge|response|register)");
    private static final Pattern REMOTE_UPDATE = Pattern.compile(".*/jsonrequest_v\\d+/remote/([^/]+)/users/([^/]+)/update");
    private static final Pattern TRANSACTION = Pattern.compile("transactions/([^/]+)/(get_data|get_binary_data|confirm|decline)");
    private static final Pattern AUTOCONFIRM = Pattern.compile("transactions/([^/]+)/autoconfirm");
    private static final int CODE_INTERVAL = 30;
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String baseUrl;
    /** The last body and the last PC-Authorization header received on each path. */
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    public final Map<String, String> authorizations = new ConcurrentHashMap<>();
    /** The bodies received on events, in order (safe to read while the server runs). */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final Map<String, Key> keys = new HashMap<>();                       // system/user -> key
    private final Map<String, Transaction> transactions = new LinkedHashMap<>(); // id -> transaction

    private static final class Key {
        byte[] hmacKey;
        byte[] authKey;
        byte[] publicKey;
        byte[] autoSignPublicKey;
        byte[] certificate;
    }

    private static final class Transaction {
        String owner;
        String text;
        byte[] binary;
        String state = "pending";
        boolean autoSign;
        byte[] pulp = new byte[0];
    }

    private SigningServer(HttpServer server) {
        this.server = server;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static SigningServer start(int port) throws IOException {
        SigningServer s = new SigningServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Standalone: {@code SigningServer [port]}. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl);
    }

    /**
     * Issues a key for the user, in the JSON form that PCUsersManager.importUser reads, with this server as its
     * pc_external_url. keyContent (HMAC key then auth key, 32 bytes each) may be null: random keys then.
     * Without an activation code the key content is handed out raw (an activated key), with one as the
     * activation blob that the code opens.
     */
    public synchronized String issueKey(String systemId, String userId, String activationCode, byte[] keyContent) {
        Key key = new Key();
        key.hmacKey = keyContent == null ? randomKey() : Arrays.copyOfRange(keyContent, 0, keyContent.length / 2);
        key.authKey = keyContent == null ? randomKey() : Arrays.copyOfRange(keyContent, keyContent.length / 2, keyContent.length);
        keys.put(systemId + "/" + userId, key);
        JsonObject json = new JsonObject();
        json.addProperty("system_id", systemId);
        json.addProperty("user_id", userId);
        json.addProperty("pc_external_url", baseUrl);
        json.addProperty("expiration_timestamp", LocalDate.now().plusYears(1).toString());
        Base64.Encoder b64 = Base64.getEncoder();
        if (activationCode == null) {
            json.addProperty("key_content", b64.encodeToString(concat(key.hmacKey, key.authKey)));
        } else {
            json.addProperty("encrypted_key_content", b64.encodeToString(concat(
                    encrypt(activationCode, userId, key.hmacKey), encrypt(activationCode, userId, key.authKey))));
        }
        return json.toString();
    }

    /** Adds a transaction for the key's user; binary may be null. Returns its id. */
    public synchronized String addTransaction(String systemId, String userId, String text, byte[] binary) {
        Transaction t = new Transaction();
        t.owner = systemId + "/" + userId;
        t.text = text;
        t.binary = binary;
        String id = UUID.randomUUID().toString();
        transactions.put(id, t);
        return id;
    }

    /** Adds a transaction that the key's autosign key may confirm (autosign_enabled). Returns its id. */
    public synchronized String addAutoSignTransaction(String systemId, String userId, String text) {
        String id = addTransaction(systemId, userId, text, null);
        transactions.get(id).autoSign = true;
        return id;
    }

    /**
     * Issues the user a certificate of the stand-in CA (EC P-256) for the public key that the registration
     * sent, subject CN = user id, valid a year; pki/get_certificate_status hands it out. Returns its DER.
     */
    public synchronized byte[] issueCertificate(String systemId, String userId) throws GeneralSecurityException, IOException {
        Key key = keys.get(systemId + "/" + userId);
        AlgorithmIdentifier ecdsa = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(now));
        tbs.setSignature(ecdsa);
        tbs.setIssuer(new X500Name("CN=Signing server stand-in CA"));
        tbs.setSubject(new X500Name("CN=" + userId));
        tbs.setStartDate(new Time(new Date(now)));
        tbs.setEndDate(new Time(new Date(now + 365L * 24 * 3600 * 1000)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.publicKey));
        TBSCertificate t = tbs.generateTBSCertificate();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        // The CA key pair is generated anew for each certificate and then dropped, so issued
        // certificates do not chain to one lasting CA key, as a real CA's would.
        signature.initSign(generator.generateKeyPair().getPrivate());
        signature.update(t.getEncoded(ASN1Encoding.DER));
        key.certificate = new DERSequence(new ASN1Encodable[]{t, ecdsa, new DERBitString(signature.sign())}).getEncoded(ASN1Encoding.DER);
        return key.certificate;
    }

    /** "pending", "confirmed" or "declined"; null for an unknown id. */
    public synchronized String state(String transactionId) {
        Transaction t = transactions.get(transactionId);
        return t == null ? null : t.state;
    }

    private final Map<String, List<String>> operations = new LinkedHashMap<>(); // id -> its transaction ids
    private final Map<String, Transaction> logins = new HashMap<>();             // session id -> login (system, text, pulp)
    private final Map<String, String> codewords = new HashMap<>();               // system/user -> codeword
    private final Map<String, byte[]> challenges = new HashMap<>();              // system/user -> renewal challenge

    /** Adds an operation for the key's user, one new transaction per text. Returns its id. */
    public synchronized String addOperation(String systemId, String userId, String... texts) {
        List<String> ids = new ArrayList<>();
        for (String text : texts) ids.add(addTransaction(systemId, userId, text, null));
        String id = UUID.randomUUID().toString();
        operations.put(id, ids);
        return id;
    }

    /** A login to the system, valid for a minute, as the JSON that PCLogin.importFromJson reads. */
    public synchronized String addLogin(String systemId, String text) {
        Transaction login = new Transaction();
        login.owner = systemId;
        login.text = text;
        login.pulp = randomKey();
        String sid = UUID.randomUUID().toString();
        logins.put(sid, login);
        JsonObject json = new JsonObject();
        json.addProperty("type", "login");
        json.addProperty("sid", sid);
        json.addProperty("expires", System.currentTimeMillis() / 1000 + 60);
        json.addProperty("sysId", systemId);
        json.addProperty("loqUrl", baseUrl + "login");
        json.addProperty("pulp", Base64.getEncoder().encodeToString(login.pulp));
        return json.toString();
    }

    /** 32 random bytes; none ends with the SDK's padding marker 0x0B, which its decryption strips. */
    private static byte[] randomKey() {
        byte[] key = new byte[32];
        do {
            RANDOM.nextBytes(key);
        } while (key[31] == 0x0B);
        return key;
    }

    /** AES-256-ECB(key) || HMAC-SHA256(key), both under PBKDF2-HMAC-SHA256(code, user id, 2000). */
    private static byte[] encrypt(String code, String userId, byte[] key) {
        try {
            byte[] kek = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                    code.toCharArray(), userId.getBytes(StandardCharsets.UTF_8), 2000, 256)).getEncoded();
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "AES"));
            return concat(aes.doFinal(key), hmac(kek, key));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            bodies.put(path, new String(body, StandardCharsets.UTF_8));
            authorizations.put(path, String.valueOf(ex.getRequestHeaders().getFirst("PC-Authorization")));
            if (path.matches(".*/health_check/?") && ex.getRequestMethod().equals("GET")) {
                JsonObject out = new JsonObject();
                out.addProperty("pc_api_version", API_VERSION);
                AnalysisServer.send(ex, 200, out);
                return;
            }
            Matcher remote = REMOTE_UPDATE.matcher(path);
            if (path.endsWith("/login/client/getTransactionId") || remote.matches()) {
                loginOrRestore(ex, remote.matches() ? remote.group(1) + "/" + remote.group(2) : null, body);
                return;
            }
            Matcher user = USER_CALL.matcher(path);
            if (!user.matches()) {
                error(ex, 404, 289, "No such call: " + ex.getRequestMethod() + " " + path);
                return;
            }
            String owner = user.group(1) + "/" + user.group(2);
            Key key = keys.get(owner);
            if (key == null) {
                error(ex, 400, 208, "No key for user " + user.group(2) + " of system " + user.group(1));
                return;
            }
            String authorization = ex.getRequestHeaders().getFirst("PC-Authorization");
            if (authorization == null || !authorization.equalsIgnoreCase(hex(hmac(key.authKey, sha256(body))))) {
                error(ex, 401, 288, "PC-Authorization does not match the request");
                return;
            }
            userCall(ex, user.group(2), user.group(3), key, owner, body);
        } catch (RuntimeException | GeneralSecurityException e) {
            error(ex, 400, 283, "Bad request: " + e);
        }
    }

    private void userCall(HttpExchange ex, String userId, String call, Key key, String owner, byte[] body)
            throws IOException, GeneralSecurityException {
        JsonObject request = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = new JsonObject();
        Matcher m = TRANSACTION.matcher(call);
        if (keyServiceCall(ex, userId, call, key, owner, request)) return;
        if (call.isEmpty()) {
            if (request.has("public_key")) key.publicKey = HexFormat.of().parseHex(request.get("public_key").getAsString());
            if (request.has("autosign_public_key")) key.autoSignPublicKey = HexFormat.of().parseHex(request.get("autosign_public_key").getAsString());
        } else if (call.equals("transactions/get_list")) {
            JsonArray list = new JsonArray();
            transactions.forEach((id, t) -> {
                if (t.owner.equals(owner) && t.state.equals("pending")) list.add(id);
            });
            answer.add("transaction_list", list);
        } else if (call.equals("events")) {
            events.add(request);
        } else if (m.matches()) {
            Transaction t = transactions.get(m.group(1));
            if (t == null || !t.owner.equals(owner)) {
                error(ex, 400, 231, "No transaction " + m.group(1));
                return;
            }
            switch (m.group(2)) {
                case "get_data":
                    JsonObject data = new JsonObject();
                    data.addProperty("text", t.text);
                    data.addProperty("confirm_code_length", 6);
                    if (t.binary != null) data.addProperty("binary_data_url", m.group(1) + ".bin");
                    if (t.autoSign) data.addProperty("autosign_enabled", true);
                    answer.add("transaction_data", data);
                    break;
                case "get_binary_data":
                    if (t.binary == null) {
                        error(ex, 400, 231, "Transaction " + m.group(1) + " has no binary data");
                        return;
                    }
                    ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    ex.sendResponseHeaders(200, t.binary.length);
                    ex.getResponseBody().write(t.binary);
                    ex.close();
                    return;
                default:
                    if (!t.state.equals("pending")) {
                        error(ex, 400, 232, "Transaction " + m.group(1) + " is already " + t.state);
                        return;
                    }
                    boolean confirm = m.group(2).equals("confirm");
                    String reason = confirm ? "" : request.get("decline_reason").getAsString();
                    byte[] signed = signedData(key, userId, t, reason,
                            request.get(confirm ? "confirm_code" : "decline_code").getAsString());
                    if (signed == null) {
                        error(ex, 401, 244, "Wrong " + (confirm ? "confirm" : "decline") + " code");
                        return;
                    }
                    if (confirm && key.publicKey == null) {
                        error(ex, 400, 276, "No public key registered for the user");
                        return;
                    }
                    if (confirm && !verify(key.publicKey, signed, request.get("signature").getAsString())) {
                        error(ex, 400, 278, "Wrong signature");
                        return;
                    }
                    t.state = confirm ? "confirmed" : "declined";
            }
        } else if (MORE_CALLS.matcher(call).matches()) {
            if (!moreCalls(ex, userId, call, key, owner, request, answer)) return;
        } else {
            error(ex, 404, 289, "No such call: " + call);
            return;
        }
        answer.add("result", result(0, ""));
        JsonObject out = new JsonObject();
        out.add("answer", answer);
        AnalysisServer.send(ex, 200, out);
    }

    /**
     * The scoring settings (gib_sb: target_url, customer_id = the system), the autosign
     * list and autoconfirm (signature with the autosign key, a scoring session id given) and the certificate
     * status; false for any other call.
     */
    private boolean keyServiceCall(HttpExchange ex, String userId, String call, Key key, String owner, JsonObject request)
            throws IOException, GeneralSecurityException {
        JsonObject answer = new JsonObject();
        Matcher m = AUTOCONFIRM.matcher(call);
        if (call.equals("scoring/android")) {
            JsonObject gib = new JsonObject();
            gib.addProperty("target_url", baseUrl + "scoring");
            gib.addProperty("customer_id", owner.substring(0, owner.indexOf('/')));
            JsonObject settings = new JsonObject();
            settings.add("gib_sb", gib);
            answer.add("scoring_settings", settings);
        } else if (call.equals("transactions/get_autoconfirm_list")) {
            JsonArray list = new JsonArray();
            transactions.forEach((id, t) -> {
                if (t.owner.equals(owner) && t.autoSign && t.state.equals("pending")) list.add(id);
            });
            answer.add("transaction_list", list);
        } else if (m.matches()) {
            Transaction t = transactions.get(m.group(1));
            if (t == null || !t.owner.equals(owner) || !t.autoSign || !t.state.equals("pending")) {
                error(ex, 400, 231, "No pending autosign transaction " + m.group(1));
                return true;
            }
            if (key.autoSignPublicKey == null || !request.has("scoring_settings")) {
                error(ex, 400, 276, "No autosign key registered, or no scoring session");
                return true;
            }
            long now = System.currentTimeMillis() / 1000 / CODE_INTERVAL;
            boolean signed = false;
            for (long window = now + 1; window >= now - 2 && !signed; window--) {
                signed = verify(key.autoSignPublicKey, signedData(userId, t, "", window), request.get("signature").getAsString());
            }
            if (!signed) {
                error(ex, 400, 278, "Wrong signature");
                return true;
            }
            t.state = "confirmed";
        } else if (call.equals("pki/get_certificate_status")) {
            JsonObject status = new JsonObject();
            status.addProperty("status", key.certificate == null ? "UNDEFINED" : "CERT_ISSUED");
            if (key.certificate != null) status.addProperty("certificate", Base64.getEncoder().encodeToString(key.certificate));
            answer.add("certificate_status", status);
        } else {
            return false;
        }
        answer.add("result", result(0, ""));
        JsonObject out = new JsonObject();
        out.add("answer", answer);
        AnalysisServer.send(ex, 200, out);
        return true;
    }

    /** The signed data of a time window around now whose HMAC is the code, or null. */
    private static byte[] signedData(Key key, String userId, Transaction t, String reason, String code)
            throws GeneralSecurityException {
        long now = System.currentTimeMillis() / 1000 / CODE_INTERVAL;
        for (long window = now + 1; window >= now - 2; window--) {
            byte[] data = signedData(userId, t, reason, window);
            if (MessageDigest.isEqual(hmac(key.hmacKey, data), HexFormat.of().parseHex(code.toLowerCase()))) return data;
        }
        return null;
    }

    /** The signed data in a time window (seconds / 30). */
    private static byte[] signedData(String userId, Transaction t, String reason, long window) {
        byte[] text = t.text == null ? new byte[0] : t.text.getBytes(StandardCharsets.UTF_8);
        byte[] binary = concat(t.binary == null ? new byte[0] : t.binary, t.pulp);
        byte[] why = reason.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(0x11);
        head.writeBytes(ByteBuffer.allocate(4).putInt(text.length + binary.length + why.length).array());
        head.writeBytes(text);
        head.writeBytes(binary);
        head.writeBytes(why);
        head.writeBytes(tlv(0x12, userId.getBytes(StandardCharsets.UTF_8)));
        byte[] time = ByteBuffer.allocate(8).putLong(window).array();
        int first = 0;
        while (first < time.length - 1 && time[first] == 0) first++;
        return concat(head.toByteArray(), tlv(0x14, Arrays.copyOfRange(time, first, time.length)));
    }

    /** The login service's getTransactionId ({sessionId, userId}), or, with the owner, the restore by codeword. */
    private void loginOrRestore(HttpExchange ex, String owner, byte[] body) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject out = new JsonObject();
        if (owner == null) {
            Transaction login = logins.get(request.get("sessionId").getAsString());
            String userId = request.get("userId").getAsString();
            if (login == null || !keys.containsKey(login.owner + "/" + userId)) {
                error(ex, 400, 208, "No such login or no key of its system for user " + userId);
                return;
            }
            String id = addTransaction(login.owner, userId, login.text, null);
            transactions.get(id).pulp = login.pulp;
            out.addProperty("transactionId", id);
        } else {
            String codeword = codewords.get(owner);
            if (codeword == null || !codeword.equals(request.get("authorize_data").getAsString())) {
                error(ex, 401, codeword == null ? 290 : 291, codeword == null ? "No codeword registered" : "Wrong codeword");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.add("key_updated", newKey(owner, owner.substring(owner.indexOf('/') + 1)));
            answer.add("result", result(0, ""));
            out.add("answer", answer);
        }
        AnalysisServer.send(ex, 200, out);
    }

    /** {"key_json"}: a new key issued for the owner under the activation code. */
    private JsonObject newKey(String owner, String activationCode) {
        JsonObject updated = new JsonObject();
        updated.addProperty("key_json", issueKey(owner.substring(0, owner.indexOf('/')), owner.substring(owner.indexOf('/') + 1),
                activationCode, null));
        return updated;
    }

    /** Operations, the codeword and key renewal; false when an error has been answered. */
    private boolean moreCalls(HttpExchange ex, String userId, String call, Key key, String owner, JsonObject request,
            JsonObject answer) throws IOException, GeneralSecurityException {
        String[] part = call.split("/");
        if (call.equals("operations/get_list")) {
            JsonArray list = new JsonArray();
            operations.forEach((id, ids) -> {
                if (ids.stream().map(transactions::get).anyMatch(t -> t.owner.equals(owner) && t.state.equals("pending"))) list.add(id);
            });
            answer.add("operations_list", list);
        } else if (part[0].equals("operations")) {
            List<String> ids = operations.get(part[1]);
            if (ids == null || !transactions.get(ids.get(0)).owner.equals(owner)) {
                error(ex, 400, 310, "No operation " + part[1]);
                return false;
            }
            JsonArray list = new JsonArray();
            if (part[2].equals("get_data")) {
                for (String id : ids) {
                    JsonObject data = new JsonObject();
                    data.addProperty("text", transactions.get(id).text);
                    JsonObject tx = new JsonObject();
                    tx.addProperty("transaction_id", id);
                    tx.add("transaction_data", data);
                    list.add(tx);
                }
                JsonObject operation = new JsonObject();
                operation.add("transactions", list);
                answer.add("operation_data", operation);
                return true;
            }
            for (String action : new String[]{"confirm", "decline"}) {
                for (JsonElement item : request.has(action) ? request.getAsJsonArray(action) : new JsonArray()) {
                    JsonObject entry = item.getAsJsonObject();
                    String id = entry.get("transaction_id").getAsString();
                    int code = ids.contains(id) ? settle(key, userId, transactions.get(id), action.equals("confirm"), entry) : 311;
                    JsonObject processed = new JsonObject();
                    processed.addProperty("transaction_id", id);
                    processed.add("result", result(code, code == 0 ? "" : "Refused"));
                    list.add(processed);
                }
            }
            answer.add("operation_processed", list);
        } else if (call.equals("remote/templates")) {
            codewords.put(owner, request.get("template_value").getAsString());
        } else if (call.equals("key/renew/challenge")) {
            challenges.put(owner, randomKey());
            JsonObject challenge = new JsonObject();
            challenge.addProperty("challenge", hex(challenges.get(owner)));
            answer.add("renew_key_challenge", challenge);
        } else if (call.equals("key/renew/response")) {
            Transaction t = new Transaction();
            t.binary = concat(challenges.remove(owner), HexFormat.of().parseHex(request.get("salt").getAsString()));
            byte[] signed = signedData(key, userId, t, "", request.get("hmac").getAsString());
            if (signed == null || key.publicKey != null && !verify(key.publicKey, signed, request.get("signature").getAsString())) {
                error(ex, 401, signed == null ? 244 : 278, "Wrong renewal HMAC or signature");
                return false;
            }
            answer.add("key_updated", newKey(owner, hex(hmac(key.hmacKey, userId.getBytes(StandardCharsets.UTF_8)))));
            keys.get(owner).publicKey = key.publicKey;
        } else {
            byte[] publicKey = HexFormat.of().parseHex(request.get("public_key").getAsString());
            if (key.publicKey == null || !verify(key.publicKey, publicKey, request.get("public_key_signature").getAsString())) {
                error(ex, 400, 278, "The new public key is not signed by the old one");
                return false;
            }
            key.publicKey = publicKey;
        }
        return true;
    }

    /** Confirms or declines an operation's transaction: 0, or the service code of the refusal. */
    private static int settle(Key key, String userId, Transaction t, boolean confirm, JsonObject entry)
            throws GeneralSecurityException {
        byte[] signed = signedData(key, userId, t, confirm ? "" : entry.get("decline_reason").getAsString(),
                entry.get(confirm ? "confirm_code" : "decline_code").getAsString());
        int code = !t.state.equals("pending") ? 232 : signed == null ? 244 : !confirm ? 0 : key.publicKey == null ? 276
                : verify(key.publicKey, signed, entry.get("signature").getAsString()) ? 0 : 278;
        if (code == 0) t.state = confirm ? "confirmed" : "declined";
        return code;
    }

    private static boolean verify(byte[] publicKey, byte[] data, String signature) throws GeneralSecurityException {
        Signature ecdsa = Signature.getInstance("SHA256withECDSA");
        ecdsa.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        ecdsa.update(data);
        try {
            return ecdsa.verify(HexFormat.of().parseHex(signature.toLowerCase()));
        } catch (java.security.SignatureException e) {
            return false;
        }
    }

    private static byte[] tlv(int tag, byte[] value) {
        return concat(ByteBuffer.allocate(5).put((byte) tag).putInt(value.length).array(), value);
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] data) {
        return HexFormat.of().formatHex(data);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** {"error_code", "error_message"}, as both servers put it under "answer". */
    static JsonObject result(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("error_code", code);
        result.addProperty("error_message", message);
        return result;
    }

    /** An error answer: {"answer":{"result":{...}}}. */
    static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("result", result(code, message));
        JsonObject out = new JsonObject();
        out.add("answer", answer);
        AnalysisServer.send(ex, status, out);
    }
}
