/*
 * Stand-in for the signing service that the MyDSS SDK calls (ru.zaltevio.mydss.sdk.v2.DSSNetworkManager, whose paths
 * are in ApiEndpoint), which can't be had here. Over HTTPS on 127.0.0.1 (the key stubs/tls/a.p12, which chains to
 * stubs/tls/root.pem, the SDK's raw development_root_cert) it serves, under <base>/v1/: policy, policy/signserver,
 * devices (registration, add, kinit, list, by kid, confirm, verify, check, updateinfo, delete), certificates (get,
 * create/client, install, revoke), data (upload, info, content, preview), operations (list, confirm, confirm/ex, sign,
 * sign/ex) and history, with the field names that the SDK's import code reads.
 * - Accounts are given at start or by addAccount (login -> activation code). A registration names its login in
 *   "userName" (devices/add: its "uid"); the device gets a kid and two keys, kAuth and kConf, each sealed under the
 *   activation code (or the SDK's default code "11111111" where no activation is required) and the kid, and both
 *   sealed under the VKO secret of a fresh server key and the device's transport key, in the formats of
 *   dsswrapper.DssWrapper. An init QR (initQr) carries a kinit key for devices/kinit the same way.
 * - Every call but policy and the registrations carries "Authorization: myDSS <kid>:<hmac>:<nonce>" (base64): the HMAC
 *   (GOST R 34.11-2012, 256) under kAuth (kConf for devices/delete, certificates/create/client, /install and /revoke; the kinit
 *   key for devices/kinit) of the kid, the device fingerprint where the policy required one at registration, the body
 *   (none for devices/check and data uploads; "{}" counts as none), the nonce and the decimal time bucket (seconds /
 *   180; the one before and after are taken too). A wrong one is refused: 401 {"error":"invalid_hmac"}. Other errors
 *   are 400 {"error","errorDescription"} with the SDK's error names, or 404.
 * - An approved operation's "hmac" is checked the same way under kConf, over kid, fingerprint and the approved
 *   operation's JSON text. Signing is GOST R 34.10-2012 (256) over the document with the key that the service keeps
 *   for a certificate made by addCertificate; the signature is stored as a new document. Certificates are issued by
 *   the stand-in's own GOST CA, made at start. A PDF document has a printable view (preview?type=printable: the
 *   PDF itself); no document has a raw (page by page) view.
 * - History records: operationCode 1 documents signed, 2 operation confirmed, 3 operation declined; newest first,
 *   "bookmark" being the id of the last record returned.
 * - QR texts, as MyDss.analyzeQR reads them: {"type":"Kinit"|"verification"|"newDev","data":{...}}; a new-device QR's
 *   data is {"keys":{field:label},"values":{field:value}} with the kid among the values.
 * - Also policy/signserverex (the sign server policy with certificate templates), devices/approve and /reject (kConf:
 *   another device awaiting approval, made by addAwaitingDevice, becomes Active or Rejected) and a client
 *   certificate's PFX archive (kConf): certificates/archive, exportpfx and archive/delete; see pfx.
 */
package stubs.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import dsswrapper.DssWrapper;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.crypto.digests.GOST3411_2012_256Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class DssServer {
    private static final Pattern CALL = Pattern.compile(".*?/v1/(.+)");
    private static final Pattern AUTHORIZATION = Pattern.compile("myDSS ([^:]+):([^:]+):([^:]+)");
    private static final Pattern DOCUMENT = Pattern.compile("data/([^/]+)(/content|/preview)?");
    private static final String DEFAULT_CODE = "11111111";
    private static final int CODE_EXPIRATION = 180;
    private static final long YEAR = 365L * 86_400;
    /** id-tc26-signwithdigest-gost3410-12-256 */
    private static final AlgorithmIdentifier SIGNED_WITH_GOST = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.3.2"));
    private static final String SIGNATURE = "GOST3411-2012-256WITHECGOST3410-2012-256";
    private static final X500Name CA_NAME = new X500Name("CN=Signing service stand-in CA");
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final String baseUrl;
    /** What v1/policy answers; the one starting the server may change it. */
    public final JsonObject policy = JsonParser.parseString("{\"selfRegistrationEnabled\":true,"
            + "\"externalLoginRequired\":false,\"keyActivationRequired\":true,\"activationCodeLength\":8,"
            + "\"keyProtectionFlags\":{\"passwordPolicy\":0,\"fingerprintRequired\":false,\"denyOSProtection\":false,"
            + "\"strongKeyProtectionType\":false,\"collectDeviceInfo\":false,\"collectEvents\":false,"
            + "\"collectLocation\":false,\"collectSimInfo\":false,\"scoringEnabled\":false}}").getAsJsonObject();
    /** What v1/policy/signserver answers; signing takes the processing templates named here. */
    public final JsonObject signServerPolicy = JsonParser.parseString("{\"caPolicies\":[{\"id\":1,"
            + "\"name\":\"Stand-in CA\",\"active\":true,\"snChangesEnable\":false,\"allowUserMode\":true,"
            + "\"caType\":\"DSSOutOfBandEnroll\",\"namePolicy\":[{\"oid\":\"2.5.4.3\",\"name\":\"CN\","
            + "\"isRequired\":true,\"order\":0}],\"ekuTemplates\":{},\"templates\":[]}],"
            + "\"processingTemplates\":[{\"id\":1,\"description\":\"GOST R 34.10-2012 signature\"}]}").getAsJsonObject();

    /** What v1/policy/signserverex answers: the sign server policy with its CA's certificate templates. */
    public final JsonObject signServerPolicyExtended = JsonParser.parseString(signServerPolicy.toString()
            .replace("\"templates\":[]", "\"templates\":[{\"name\":\"Signing\",\"descriptionUri\":\"https://127.0.0.1/templates/signing\",\"templates\":[\"1.2.643.2.2.34.6\"]}]")).getAsJsonObject();

    private final HttpsServer server;
    private final KeyPair ca;
    private final Map<String, Account> accounts = new HashMap<>();   // login -> account
    private final Map<String, Device> devices = new HashMap<>();     // kid -> device
    private final Map<String, Device> kinits = new HashMap<>();      // kid of an unused init QR -> its key (as kAuth)
    private final Map<String, Doc> documents = new HashMap<>();
    private final Map<String, Operation> operations = new LinkedHashMap<>();
    private final Map<String, Cert> certificates = new LinkedHashMap<>(); // cid or rid -> certificate or request
    private final java.util.Set<String> approvalRequired = new java.util.HashSet<>(); // logins: next device awaits approval
    private final Map<String, byte[]> archives = new HashMap<>();        // cid -> exported keys (PFX under the user's password)
    private int serial;

    private static final class Account {
        final String uid = UUID.randomUUID().toString();
        final String login;
        final String activationCode;
        final List<JsonObject> history = new ArrayList<>();
        String profile;

        Account(String login, String activationCode) {
            this.login = login;
            this.activationCode = activationCode;
        }
    }

    private static final class Device {
        final String kid = UUID.randomUUID().toString();
        final Account account;
        final byte[] kAuth = random(32);
        final byte[] kConf = random(32);
        final long notBefore = System.currentTimeMillis() / 1000;
        JsonObject info = new JsonObject();   // what the device said of itself
        String fingerprint = "";              // in the HMAC where the policy required it at registration
        String nonce;                         // of the verification QR given for the device: devices/verify needs it
        String state = "Created";

        Device(Account account) {
            this.account = account;
        }
    }

    private static final class Doc {
        final String id = UUID.randomUUID().toString();
        final Account owner;
        final String title;
        final byte[] content;

        Doc(Account owner, String title, byte[] content) {
            this.owner = owner;
            this.title = title;
            this.content = content;
        }
    }

    private static final class Operation {
        final String id = UUID.randomUUID().toString();
        final long createdAt = System.currentTimeMillis() / 1000;
        final Account owner;
        final String type;
        final String certificateId;
        final List<Doc> docs;

        Operation(Account owner, String type, String certificateId, List<Doc> docs) {
            this.owner = owner;
            this.type = type;
            this.certificateId = certificateId;
            this.docs = docs;
        }
    }

    private static final class Cert {
        final Account owner;
        final JsonObject json = new JsonObject();
        PrivateKey key;                       // kept by the service: signing here

        Cert(Account owner) {
            this.owner = owner;
        }
    }

    private DssServer(HttpsServer server) throws GeneralSecurityException {
        this.server = server;
        this.baseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        this.ca = gostKeyPair();
    }

    /** An HTTPS server on 127.0.0.1 (port 0: any free port) with the certificate of stubs/tls/a.p12, not started. */
    public static HttpsServer https(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/tls/a.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the given accounts (login -> activation code). */
    public static DssServer start(int port, Map<String, String> accounts) throws IOException, GeneralSecurityException {
        DssServer s = new DssServer(https(port));
        accounts.forEach(s::addAccount);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Standalone: {@code DssServer [port] [login:activationCode ...]}. */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            accounts.put(pair[0], pair.length > 1 ? pair[1] : DEFAULT_CODE);
        }
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0, accounts).baseUrl);
    }

    // ---- what a test sets up

    /** An account awaiting the registration of a device, which its activation code opens. */
    public synchronized void addAccount(String login, String activationCode) {
        accounts.put(login, new Account(login, activationCode));
    }

    /**
     * The text of an init QR for the account: a kinit key for devices/kinit, sealed under the account's activation
     * code, or under the default code when no activation is required.
     */
    public synchronized String initQr(String login, boolean activationRequired) {
        Account a = account(login);
        Device kinit = new Device(a);
        kinits.put(kinit.kid, kinit);
        JsonObject data = new JsonObject();
        data.addProperty("kid", kinit.kid);
        data.addProperty("uid", a.uid);
        data.addProperty("service_url", baseUrl);
        data.addProperty("key_content",
                b64(keyBlob(activationRequired ? a.activationCode : DEFAULT_CODE, kinit.kid, kinit.kAuth)));
        data.addProperty("activation_required", activationRequired);
        JsonObject qr = new JsonObject();
        qr.addProperty("type", "Kinit");
        qr.add("data", data);
        return qr.toString();
    }

    /**
     * The account's next registered device, once confirmed, awaits approval by another device (ApproveRequired); the
     * device's JSON then carries the new-device QR (qrCodeData, and qrCode: a PNG of it) that the other device scans.
     */
    public synchronized void requireApproval(String login) {
        approvalRequired.add(account(login).login);
    }

    /** The account's devices awaiting approval become active, as once another device of the account approved them. */
    public synchronized void approveDevices(String login) {
        Account a = account(login);
        devices.values().stream().filter(d -> d.account == a && d.state.equals("ApproveRequired")).forEach(d -> d.state = "Active");
    }

    /**
     * The text of a verification QR for the device (kid): its nonce (then required, devices/verify checks it) and a
     * seed for the device's entropy.
     */
    public synchronized String verificationQr(String kid) {
        Device d = devices.get(kid);
        d.nonce = b64(random(16));
        JsonObject data = new JsonObject();
        data.addProperty("kid", d.kid);
        data.addProperty("uid", d.account.uid);
        data.addProperty("service_url", baseUrl);
        data.addProperty("seed", b64(random(32)));
        data.addProperty("nonce", d.nonce);
        JsonObject qr = new JsonObject();
        qr.addProperty("type", "verification");
        qr.add("data", data);
        return qr.toString();
    }

    /** Changes the account's profile: its active devices await the user's acceptance (devices/verify). */
    public synchronized void changeProfile(String login, String profile) {
        Account a = account(login);
        a.profile = profile;
        devices.values().stream().filter(d -> d.account == a && d.state.equals("Active")).forEach(d -> d.state = "NotVerified");
    }

    /** A certificate whose key the service keeps (isClient false), to sign with; answers its cid. */
    public synchronized String addCertificate(String login, String commonName) throws GeneralSecurityException, IOException {
        KeyPair pair = gostKeyPair();
        X500Name subject = new X500Name("CN=" + commonName);
        Cert c = issue(account(login), subject, SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()), null, false);
        c.key = pair.getPrivate();
        return c.json.get("cid").getAsString();
    }

    /**
     * A certificate request awaiting a key of the device (isClient, sign_wait): its content is a
     * CertificationRequestInfo with the subject and no key, which certificates/create/client answers signed. Answers
     * its rid.
     */
    public synchronized String addCertificateRequest(String login, String commonName) throws IOException {
        Cert r = new Cert(account(login));
        String rid = UUID.randomUUID().toString();
        SubjectPublicKeyInfo noKey = new SubjectPublicKeyInfo(
                new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.643.7.1.1.1.1")), new byte[0]);   // id-tc26-gost3410-12-256
        X500Name subject = new X500Name("CN=" + commonName);
        r.json.addProperty("type", "Req");
        r.json.addProperty("content", b64(new CertificationRequestInfo(subject, noKey, new DERSet()).getEncoded(ASN1Encoding.DER)));
        r.json.addProperty("rid", rid);
        r.json.addProperty("notBefore", System.currentTimeMillis() / 1000);
        r.json.addProperty("notAfter", System.currentTimeMillis() / 1000 + YEAR);
        r.json.add("dn", dn(subject));
        r.json.addProperty("state", "sign_wait");
        r.json.addProperty("caId", 1);
        r.json.addProperty("isClient", true);
        certificates.put(rid, r);
        return rid;
    }

    /**
     * An operation awaiting the user (type: an OperationType name, e.g. SignDocument) with its documents (title ->
     * content); confirming a SignDocument operation signs them with the certificate given. Answers its transactionId.
     */
    public synchronized String addOperation(String login, String type, String certificateId, Map<String, byte[]> docs) {
        Account a = account(login);
        List<Doc> list = new ArrayList<>();
        docs.forEach((title, content) -> list.add(store(new Doc(a, title, content))));
        Operation op = new Operation(a, type, certificateId, list);
        operations.put(op.id, op);
        return op.id;
    }

    /** Another device of the account, registered elsewhere and awaiting approval (devices/approve or /reject); answers its kid. */
    public synchronized String addAwaitingDevice(String login, String deviceName) {
        Device d = new Device(account(login));
        d.info.addProperty("deviceName", deviceName);
        d.state = "ApproveRequired";
        devices.put(d.kid, d);
        return d.kid;
    }

    /** A document's content (one uploaded, an operation's or a signature made here), or null. */
    public synchronized byte[] document(String id) {
        Doc d = documents.get(id);
        return d == null ? null : d.content;
    }

    private Account account(String login) {
        Account a = accounts.get(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        return a;
    }

    // ---- the calls

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Matcher m = CALL.matcher(ex.getRequestURI().getPath());
            String call = m.matches() ? m.group(1) : "";
            boolean post = ex.getRequestMethod().equals("POST");
            if (call.equals("policy")) {
                send(ex, policy);
            } else if (post && call.matches("devices(/add)?")) {
                JsonObject req = json(body);
                Account a = call.equals("devices") ? accounts.get(string(req, "userName"))
                        : accounts.values().stream().filter(x -> x.uid.equals(string(req, "uid"))).findFirst().orElse(null);
                if (a == null) {
                    error(ex, 400, "user_not_found", "No account " + (call.equals("devices") ? string(req, "userName") : string(req, "uid")));
                } else {
                    register(ex, a, req, policy.get("keyActivationRequired").getAsBoolean());
                }
            } else if (post && call.equals("devices/kinit")) {
                Device kinit = authorize(ex, kinits, false, body);
                if (kinit != null) {
                    kinits.remove(kinit.kid);
                    register(ex, kinit.account, json(body), false);
                }
            } else {
                boolean conf = call.matches("devices/delete|certificates/(create/client|install)");
                conf |= call.equals("certificates/revoke");
                conf |= call.matches("devices/(approve|reject)|certificates/(archive|exportpfx|archive/delete)");
                boolean unsigned = call.equals("devices/check") || (post && call.equals("data"));
                Device d = authorize(ex, devices, conf, unsigned ? null : body);
                if (d != null) {
                    deviceCall(ex, d, post, call, body);
                }
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            error(ex, 400, "invalid_input", "Bad request: " + e);
        }
    }

    private void deviceCall(HttpExchange ex, Device d, boolean post, String call, byte[] body) throws IOException, GeneralSecurityException {
        Account a = d.account;
        Matcher doc = DOCUMENT.matcher(call);
        if (!post && call.equals("policy/signserver")) {
            send(ex, signServerPolicy);
        } else if (!post && call.equals("policy/signserverex")) {
            send(ex, signServerPolicyExtended);
        } else if (post && call.matches("certificates/(archive|exportpfx|archive/delete)")) {
            pfx(ex, d, call, json(body));
        } else if (!post && call.matches("devices(/[^/]+)?")) {
            JsonArray list = new JsonArray();
            devices.values().stream().filter(x -> x.account == a && (call.equals("devices") || call.equals("devices/" + x.kid)))
                    .forEach(x -> list.add(json(x)));
            send(ex, wrap("devices", list));
        } else if (post && call.startsWith("devices/")) {
            devicesCall(ex, d, call, body);
        } else if (post && call.equals("certificates/get")) {
            JsonArray list = new JsonArray();
            certificates.values().stream().filter(c -> c.owner == a).forEach(c -> list.add(c.json));
            send(ex, wrap("certificates", list));
        } else if (post && call.equals("certificates/create/client")) {
            createClientCertificate(ex, a, json(body));
        } else if (post && call.equals("certificates/install")) {
            JsonObject req = json(body);
            String content = string(req, "crt");
            Cert known = certificates.values().stream()
                    .filter(c -> c.owner == a && content != null && content.equals(string(c.json, "content"))).findFirst().orElse(null);
            if (known == null) {
                Certificate cert = Certificate.getInstance(Base64.getDecoder().decode(content));
                known = issued(a, cert.getEncoded(), cert.getSubject(), null, req.has("isClient") && req.get("isClient").getAsBoolean());
            }
            send(ex, known.json);
        } else if (post && call.equals("certificates/revoke")) {
            revokeCertificate(ex, a, json(body));
        } else if (post && call.equals("data")) {
            String header = ex.getRequestHeaders().getFirst("MDAG-UPLOAD");
            String title = header == null ? null : string(json(Base64.getDecoder().decode(header)), "DocumentInfo");
            JsonObject out = new JsonObject();
            out.addProperty("docId", store(new Doc(a, title == null ? "document" : title, body)).id);
            send(ex, out);
        } else if (!post && doc.matches()) {
            Doc found = documents.get(doc.group(1));
            if (found == null || found.owner != a) {
                error(ex, 404, "invalid_identifier", "No document " + doc.group(1));
            } else if (doc.group(2) == null) {
                send(ex, json(found, 0));
            } else if (doc.group(2).equals("/content")) {
                String offset = query(ex, "offset");
                byte[] content = found.content;
                sendBytes(ex, Arrays.copyOfRange(content, Math.min(offset == null ? 0 : Integer.parseInt(offset), content.length), content.length));
            } else if (!pdf(found)) {
                error(ex, 404, "invalid_document", "No printable view of " + found.id);
            } else {
                sendBytes(ex, found.content);
            }
        } else if (!post && call.equals("operations")) {
            String type = query(ex, "type");
            String opId = query(ex, "opid");
            JsonArray list = new JsonArray();
            operations.values().stream().filter(op -> op.owner == a && (type == null || type.equals(op.type))
                    && (opId == null || opId.equals(op.id))).forEach(op -> list.add(json(op)));
            send(ex, wrap("operations", list));
        } else if (post && call.matches("operations/(confirm|sign)(/ex)?")) {
            approve(ex, d, call, new String(body, StandardCharsets.UTF_8));
        } else if (!post && call.equals("history")) {
            history(ex, a);
        } else {
            error(ex, 404, "invalid_input", "No such call: " + ex.getRequestMethod() + " " + call);
        }
    }

    private void devicesCall(HttpExchange ex, Device d, String call, byte[] body) throws IOException {
        JsonObject req = json(body);
        Device named = devices.get(string(req, "kid"));
        if (call.matches("devices/(check|delete)") && (named == null || named.account != d.account)) {
            error(ex, 400, "key_not_found", "No device " + string(req, "kid"));
        } else if (call.equals("devices/confirm") && !d.state.equals("Created")) {
            error(ex, 400, "key_already_confirmed", "The device " + d.kid + " is " + d.state);
        } else if (call.equals("devices/verify") && !(d.state.equals("NotVerified") && d.account.profile != null
                && b64(DssWrapper.hmac(d.kConf, d.account.profile.getBytes(StandardCharsets.UTF_8))).equals(string(req, "profileHmac")))) {
            error(ex, 400, "invalid_hmac", "No profile change awaits the device, or the profile's HMAC is not of its kConf");
        } else if (call.equals("devices/verify") && d.nonce != null && !d.nonce.equals(string(req, "nonce"))) {
            error(ex, 400, "invalid_input", "The nonce is not the one of the device's verification QR");
        } else if (call.equals("devices/confirm") && approvalRequired.remove(d.account.login)) {
            d.state = "ApproveRequired";
            send(ex, json(d));
        } else if (call.matches("devices/(confirm|verify)")) {
            d.state = "Active";
            send(ex, json(d));
        } else if (call.equals("devices/check")) {
            send(ex, json(named));
        } else if (call.equals("devices/updateinfo")) {
            req.entrySet().forEach(e -> d.info.add(e.getKey(), e.getValue()));
            send(ex, json(d));
        } else if (call.equals("devices/delete")) {
            devices.remove(named.kid);
            send(ex, new JsonObject());
        } else if (call.matches("devices/(approve|reject)")) {
            approveDevice(ex, d, named, call.endsWith("approve"));
        } else {
            error(ex, 404, "invalid_input", "No such call: " + call);
        }
    }

    /** devices/approve and /reject: another device of the account that awaits approval becomes Active, or Rejected. */
    private void approveDevice(HttpExchange ex, Device d, Device named, boolean approve) throws IOException {
        if (named == null || named.account != d.account || !named.state.equals("ApproveRequired")) {
            error(ex, 400, "key_not_found", "No device of the account awaits approval: " + (named == null ? null : named.kid));
        } else {
            named.state = approve ? "Active" : "Rejected";
            send(ex, new JsonObject());
        }
    }

    /**
     * A client certificate's exported keys: certificates/archive takes a PFX that the device sealed for the nonce of
     * its Authorization (password: hex HMAC of the nonce under kConf) and keeps it under the user's "pin";
     * certificates/exportpfx opens it with that "pin" and hands it out as {"pfx"} sealed for the new request's nonce;
     * certificates/archive/delete drops it.
     */
    private void pfx(HttpExchange ex, Device d, String call, JsonObject req) throws IOException, GeneralSecurityException {
        String cid = string(req, call.endsWith("delete") ? "cid" : "certificateId");
        Cert c = cid == null ? null : certificates.get(cid);
        if (c == null || c.owner != d.account || !c.json.get("isClient").getAsBoolean()
                || call.endsWith("archive") == archives.containsKey(cid)) {
            error(ex, 400, "invalid_cert_id", "No certificate " + cid + " whose keys can be " + call.substring(13));
            return;
        }
        if (call.endsWith("delete")) {
            archives.remove(cid);
            c.json.addProperty("isArchived", false);
            send(ex, new JsonObject());
            return;
        }
        Matcher a = AUTHORIZATION.matcher(ex.getRequestHeaders().getFirst("Authorization"));
        a.matches();
        char[] sealed = org.bouncycastle.util.encoders.Hex.toHexString(DssWrapper.hmac(d.kConf, Base64.getDecoder().decode(a.group(3)))).toCharArray();
        char[] pin = String.valueOf(string(req, "pin")).toCharArray();
        boolean archiving = call.endsWith("archive");
        char[] from = archiving ? sealed : pin;
        char[] to = archiving ? pin : sealed;
        KeyStore keys = KeyStore.getInstance("PKCS12", BC);
        try {
            keys.load(new java.io.ByteArrayInputStream(archiving ? Base64.getDecoder().decode(string(req, "pfx")) : archives.get(cid)), from);
        } catch (IOException e) {
            error(ex, 400, "invalid_pin", "The PFX does not open with the " + (archiving ? "nonce's password" : "password given"));
            return;
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        KeyStore resealed = KeyStore.getInstance("PKCS12", BC);
        resealed.load(null, null);
        for (String alias : java.util.Collections.list(keys.aliases())) {
            resealed.setKeyEntry(alias, keys.getKey(alias, from), to, keys.getCertificateChain(alias));
        }
        resealed.store(out, to);
        JsonObject answer = new JsonObject();
        if (archiving) {
            archives.put(cid, out.toByteArray());
            c.json.addProperty("isArchived", true);
        } else {
            answer.addProperty("pfx", b64(out.toByteArray()));
        }
        send(ex, answer);
    }

    /** Registers a device of the account: its kid, its keys sealed for its transport key, state Created. */
    private void register(HttpExchange ex, Account a, JsonObject req, boolean activationRequired) throws IOException, GeneralSecurityException {
        PublicKey transport = BouncyCastleProvider.getPublicKey(SubjectPublicKeyInfo.getInstance(Base64.getDecoder().decode(string(req, "publicKey"))));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        generator.initialize(((ECPublicKey) transport).getParams());
        KeyPair own = generator.generateKeyPair();
        byte[] ukm = random(8);
        Device d = new Device(a);
        d.info = req;
        JsonObject keyProtection = policy.getAsJsonObject("keyProtectionFlags");
        if (keyProtection.get("fingerprintRequired").getAsBoolean()) d.fingerprint = string(req, "deviceFingerprint");
        String code = activationRequired ? a.activationCode : DEFAULT_CODE;
        byte[] blobs = DssWrapper.concat(keyBlob(code, d.kid, d.kAuth), keyBlob(code, d.kid, d.kConf));
        devices.put(d.kid, d);
        JsonObject out = json(d);
        out.addProperty("seed", b64(random(32)));
        out.addProperty("publicKey", b64(own.getPublic().getEncoded()));
        out.addProperty("serviceUrl", "https://" + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI().getPath().replaceFirst("v1/.*", ""));
        out.addProperty("activationRequired", activationRequired);
        out.addProperty("encryptedBlobs", b64(DssWrapper.concat(ukm, DssWrapper.seal(DssWrapper.vko(own.getPrivate(), transport, ukm), new byte[0], blobs))));
        send(ex, out);
    }

    /** A key as the device imports it: flags (little-endian) and key, sealed under the code and the kid. */
    private byte[] keyBlob(String code, String kid, byte[] key) {
        JsonObject keyProtection = policy.getAsJsonObject("keyProtectionFlags");
        int flags = (keyProtection.get("fingerprintRequired").getAsBoolean() ? 1 : 0)
                | (keyProtection.get("denyOSProtection").getAsBoolean() ? 128 : 0);
        byte[] flagged = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN).putInt(flags).put(key).array();
        return DssWrapper.seal(code.getBytes(StandardCharsets.UTF_8), kid.getBytes(StandardCharsets.UTF_8), flagged);
    }

    /**
     * The device (or kinit key) whose key signed the request's Authorization header, or null after answering 401.
     */
    private Device authorize(HttpExchange ex, Map<String, Device> signers, boolean conf, byte[] body) throws IOException {
        Matcher a = AUTHORIZATION.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        // Any device the service knows is accepted, whatever its state or notAfter, so a Created,
        // Rejected or NotVerified device signs calls just as an Active one does, unlike a service
        // that holds its devices to their state.
        Device d = a.matches() ? signers.get(a.group(1)) : null;
        if (d != null) {
            boolean noBody = body == null || body.length == 0 || new String(body, StandardCharsets.UTF_8).equals("{}");
            byte[] signed = DssWrapper.concat((d.kid + d.fingerprint).getBytes(StandardCharsets.UTF_8), noBody ? new byte[0] : body,
                    Base64.getDecoder().decode(a.group(3)));
            long bucket = System.currentTimeMillis() / 1000 / CODE_EXPIRATION;
            for (long b = bucket - 1; b <= bucket + 1; b++) {
                byte[] hmac = DssWrapper.hmac(conf ? d.kConf : d.kAuth, DssWrapper.concat(signed, String.valueOf(b).getBytes(StandardCharsets.UTF_8)));
                if (MessageDigest.isEqual(hmac, Base64.getDecoder().decode(a.group(2)))) return d;
            }
        }
        error(ex, 401, "invalid_hmac", "The Authorization header is missing, or its HMAC is not one of a key issued here");
        return null;
    }

    private void createClientCertificate(HttpExchange ex, Account a, JsonObject req) throws IOException, GeneralSecurityException {
        Cert r = certificates.get(string(req, "requestId"));
        if (r == null || r.owner != a || !"sign_wait".equals(string(r.json, "state"))) {
            error(ex, 400, "invalid_identifier", "No certificate request " + string(req, "requestId") + " awaits a key");
            return;
        }
        CertificationRequest csr = CertificationRequest.getInstance(Base64.getDecoder().decode(string(req, "content")));
        SubjectPublicKeyInfo key = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo();
        Signature check = Signature.getInstance(SIGNATURE, BC);
        check.initVerify(BouncyCastleProvider.getPublicKey(key));
        check.update(csr.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER));
        if (!check.verify(csr.getSignature().getOctets())) {
            error(ex, 400, "invalid_input", "The request's signature does not verify with its key");
            return;
        }
        Cert c = issue(a, csr.getCertificationRequestInfo().getSubject(), key, string(r.json, "rid"), true);
        r.json.addProperty("state", "accepted");
        r.json.add("cid", c.json.get("cid"));
        send(ex, c.json);
    }

    /** certificates/revoke: the account's certificate (cid) is revoked, for the reason given, from the date given. */
    private void revokeCertificate(HttpExchange ex, Account a, JsonObject req) throws IOException {
        Cert c = certificates.get(string(req, "cid"));
        if (c == null || c.owner != a || !"Crt".equals(string(c.json, "type")) || "revoked".equals(string(c.json, "state"))) {
            error(ex, 400, "invalid_cert_id", "No certificate " + string(req, "cid") + " of the account to revoke");
            return;
        }
        c.json.addProperty("state", "revoked");
        c.json.add("revokeReason", req.get("revokeReason"));
        c.json.add("revocationDate", req.get("date"));
        send(ex, new JsonObject());
    }

    /** A certificate of the stand-in CA for the key. */
    private Cert issue(Account a, X500Name subject, SubjectPublicKeyInfo key, String rid, boolean client) throws GeneralSecurityException, IOException {
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(++serial)));
        tbs.setSignature(SIGNED_WITH_GOST);
        tbs.setIssuer(CA_NAME);
        tbs.setSubject(subject);
        tbs.setStartDate(new Time(new Date(now)));
        tbs.setEndDate(new Time(new Date(now + YEAR * 1000)));
        tbs.setSubjectPublicKeyInfo(key);
        TBSCertificate t = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance(SIGNATURE, BC);
        signature.initSign(ca.getPrivate());
        signature.update(t.getEncoded(ASN1Encoding.DER));
        byte[] der = new DERSequence(new ASN1Encodable[]{t, SIGNED_WITH_GOST, new DERBitString(signature.sign())}).getEncoded(ASN1Encoding.DER);
        return issued(a, der, subject, rid, client);
    }

    private Cert issued(Account a, byte[] der, X500Name subject, String rid, boolean client) {
        Certificate cert = Certificate.getInstance(der);
        Cert c = new Cert(a);
        String cid = UUID.randomUUID().toString();
        c.json.addProperty("type", "Crt");
        c.json.addProperty("content", b64(der));
        c.json.addProperty("cid", cid);
        if (rid != null) c.json.addProperty("rid", rid);
        c.json.addProperty("notBefore", cert.getStartDate().getDate().getTime() / 1000);
        c.json.addProperty("notAfter", cert.getEndDate().getDate().getTime() / 1000);
        c.json.add("dn", dn(subject));
        c.json.addProperty("state", "active");
        c.json.addProperty("caId", 1);
        c.json.addProperty("friendlyName", subject.toString());
        c.json.addProperty("isClient", client);
        certificates.put(cid, c);
        return c;
    }

    /**
     * operations/confirm and /confirm/ex settle a pending operation (a SignDocument one by signing its confirmed
     * documents); /sign signs the user's documents at once; /sign/ex makes of them an operation awaiting
     * confirmation and answers it.
     */
    private void approve(HttpExchange ex, Device d, String call, String body) throws IOException, GeneralSecurityException {
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        JsonElement approvedElement = req.get("approvedOperation");
        String text = approvedElement.isJsonPrimitive() ? approvedElement.getAsString() : objectText(body, "\"approvedOperation\"");
        byte[] expected = DssWrapper.hmac(d.kConf, (d.kid + d.fingerprint + text).getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(String.valueOf(string(req, "hmac"))))) {
            error(ex, 400, "invalid_hmac", "The approved operation's hmac is not one of the device's kConf");
            return;
        }
        JsonObject approved = JsonParser.parseString(text).getAsJsonObject();
        JsonObject parameters = approved.has("parameters") ? approved.getAsJsonObject("parameters") : new JsonObject();
        Operation op = call.startsWith("operations/confirm") ? operations.get(string(approved, "id")) : null;
        if (call.startsWith("operations/confirm") && (op == null || op.owner != d.account)) {
            error(ex, 400, "wrong_operation", "No operation " + string(approved, "id") + " awaits this user");
            return;
        }
        List<Doc> confirmed = new ArrayList<>();
        List<Doc> declined = new ArrayList<>();
        for (String list : new String[]{"confirmedDocuments", "declinedDocuments"}) {
            for (JsonElement e : approved.has(list) ? approved.getAsJsonArray(list) : new JsonArray()) {
                Doc doc = documents.get(string(e.getAsJsonObject(), "id"));
                boolean ours = doc != null && (op != null ? op.docs.contains(doc) : doc.owner == d.account);
                if (!ours || !hash(doc.content).equals(string(e.getAsJsonObject(), "documentHash"))) {
                    error(ex, 400, "invalid_document", "Not a document of this operation, or changed: " + e);
                    return;
                }
                (list.startsWith("confirmed") ? confirmed : declined).add(doc);
            }
        }
        String certificateId = op != null ? op.certificateId : string(parameters, "certId");
        if (call.equals("operations/sign/ex")) {
            Operation made = new Operation(d.account, "SignDocument", certificateId, confirmed);
            operations.put(made.id, made);
            send(ex, json(made));
            return;
        }
        boolean signing = op == null || op.type.equals("SignDocument");
        String failure = signing && !confirmed.isEmpty()
                ? signFailure(d.account, certificateId, op == null ? string(parameters, "signTemplateId") : null) : null;
        if (failure != null && call.equals("operations/confirm")) {
            error(ex, 400, failure, "The documents can't be signed with the certificate " + certificateId);
            return;
        }
        if (op != null) {
            operations.remove(op.id);
            record(d.account, confirmed.isEmpty() ? 3 : 2, "Operation " + op.type, op.id, certificateId, new JsonArray());
        }
        JsonArray results = new JsonArray();
        JsonArray processed = new JsonArray();
        for (Doc doc : confirmed) {
            if (failure != null) {
                results.add(result(null, doc.id, "Failed", failure));
            } else if (!signing) {
                results.add(result(doc.id, doc.id, "Confirmed", null));
            } else {
                Signature signature = Signature.getInstance(SIGNATURE, BC);
                signature.initSign(certificates.get(certificateId).key);
                signature.update(doc.content);
                Doc signed = store(new Doc(d.account, doc.title + ".sig", signature.sign()));
                results.add(result(signed.id, doc.id, "Success", null));
                JsonObject info = new JsonObject();
                info.addProperty("RefId", signed.id);
                info.addProperty("ContentInfo", signed.title);
                info.addProperty("OriginalRefId", doc.id);
                info.addProperty("OriginalContentInfo", doc.title);
                processed.add(info);
            }
        }
        if (processed.size() > 0) record(d.account, 1, "Documents signed", op == null ? null : op.id, certificateId, processed);
        declined.forEach(doc -> results.add(result(null, doc.id, "Declined", null)));
        send(ex, wrap("results", results));
    }

    /** Why the documents can't be signed with the certificate and processing template (null: no template), or null. */
    private String signFailure(Account a, String certificateId, String template) {
        Cert c = certificateId == null ? null : certificates.get(certificateId);
        boolean templateKnown = template == null;
        for (JsonElement t : signServerPolicy.getAsJsonArray("processingTemplates")) {
            templateKnown |= t.getAsJsonObject().get("id").getAsString().equals(template);
        }
        // A certificate's state and dates are not checked here, so a revoked or expired
        // certificate still signs, unlike a signing service that refuses them.
        return c == null || c.owner != a ? "invalid_cert_id" : c.key == null ? "key_not_found" : !templateKnown ? "invalid_input" : null;
    }

    private static JsonObject result(String refId, String originalRefId, String status, String error) {
        JsonObject r = new JsonObject();
        r.addProperty("refId", refId);
        r.addProperty("originalRefId", originalRefId);
        r.addProperty("status", status);
        r.addProperty("error", error);
        r.addProperty("errorDescription", error == null ? null : "Not signed: " + error);
        return r;
    }

    private void record(Account a, int code, String text, String opId, String certificateId, JsonArray processed) {
        JsonObject r = new JsonObject();
        r.addProperty("id", a.history.size() + 1);
        r.addProperty("operationCode", code);
        r.addProperty("text", text);
        r.addProperty("date", System.currentTimeMillis() / 1000);
        JsonObject parameters = new JsonObject();
        parameters.addProperty("ssOperationID", opId);
        parameters.addProperty("certificateID", certificateId);
        parameters.addProperty("ssProcessedDocs", processed.toString());
        r.add("parameters", parameters);
        a.history.add(r);
    }

    private void history(HttpExchange ex, Account a) throws IOException {
        String count = query(ex, "count");
        String bookmark = query(ex, "bookmark");
        String codes = query(ex, "OperationCodes");
        List<String> wanted = codes == null ? null : Arrays.asList(codes.split(","));
        int before = bookmark == null || bookmark.equals("0") ? Integer.MAX_VALUE : Integer.parseInt(bookmark);
        JsonArray records = new JsonArray();
        int total = 0;
        for (int i = a.history.size() - 1; i >= 0; i--) {
            JsonObject r = a.history.get(i);
            if (wanted != null && !wanted.contains(r.get("operationCode").getAsString())) continue;
            total++;
            if (r.get("id").getAsInt() < before && (count == null || records.size() < Integer.parseInt(count))) records.add(r);
        }
        JsonObject out = new JsonObject();
        out.addProperty("totalCount", total);
        out.addProperty("bookmark", records.size() == 0 ? (bookmark == null ? 0 : Integer.parseInt(bookmark))
                : records.get(records.size() - 1).getAsJsonObject().get("id").getAsInt());
        out.add("records", records);
        send(ex, out);
    }

    // ---- the JSON the SDK reads

    private JsonObject json(Device d) {
        JsonObject o = new JsonObject();
        o.addProperty("deviceName", string(d.info, "deviceName") == null ? "" : string(d.info, "deviceName"));
        o.addProperty("kid", d.kid);
        o.addProperty("uid", d.account.uid);
        o.addProperty("notBefore", d.notBefore);
        o.addProperty("notAfter", d.notBefore + YEAR);
        o.addProperty("state", d.state);
        o.addProperty("userName", d.account.login);
        o.addProperty("alias", string(d.info, "alias"));
        o.addProperty("profile", d.account.profile);
        o.addProperty("nonceRequired", false);
        if (d.nonce != null) o.addProperty("nonceRequired", true);
        if (d.state.equals("ApproveRequired")) newDeviceQr(o, d);
        return o;
    }

    /** The new-device QR of a device awaiting approval: its text (qrCodeData) and a PNG of it, base64 (qrCode). */
    private static void newDeviceQr(JsonObject o, Device d) {
        JsonObject data = JsonParser.parseString("{\"keys\":{\"kid\":\"Key id\",\"deviceName\":\"Device\"}}").getAsJsonObject();
        JsonObject values = new JsonObject();
        values.addProperty("kid", d.kid);
        values.add("deviceName", o.get("deviceName"));
        data.add("values", values);
        JsonObject qr = new JsonObject();
        qr.addProperty("type", "newDev");
        qr.add("data", data);
        try {
            com.google.zxing.common.BitMatrix matrix = new com.google.zxing.qrcode.QRCodeWriter()
                    .encode(qr.toString(), com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            o.addProperty("qrCode", b64(png.toByteArray()));
        } catch (com.google.zxing.WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
        o.addProperty("qrCodeData", qr.toString());
    }

    private JsonObject json(Operation op) {
        JsonObject o = new JsonObject();
        o.addProperty("transactionId", op.id);
        o.addProperty("createdAt", op.createdAt);
        // expiresAt is only reported: an operation past it is still listed and can still be
        // confirmed here.
        o.addProperty("expiresAt", op.createdAt + 86_400);
        o.addProperty("documentCount", op.docs.size());
        o.addProperty("isClientSide", false);
        o.addProperty("isFullDocRequired", false);
        o.addProperty("certificateId", op.certificateId);
        JsonObject caption = JsonParser.parseString("{\"keys\":{\"type\":\"Operation\"},\"values\":{}}").getAsJsonObject();
        caption.getAsJsonObject("values").addProperty("type", op.type);
        JsonObject description = new JsonObject();
        description.addProperty("type", op.type);
        description.addProperty("caption", caption.toString());
        description.addProperty("description", op.docs.size() + " document(s)");
        o.add("description", description);
        o.add("parameters", new JsonObject());
        JsonArray docs = new JsonArray();
        for (int i = 0; i < op.docs.size(); i++) docs.add(json(op.docs.get(i), i));
        o.add("documents", docs);
        o.addProperty("documentSelectionMode", "None");
        return o;
    }

    private static JsonObject json(Doc d, int order) {
        String text = new String(d.content, StandardCharsets.UTF_8);
        String snippet = "<p>" + html(d.title) + "</p>" + (pdf(d) ? "" : "<pre>" + html(text.substring(0, Math.min(text.length(), 2000))) + "</pre>");
        JsonObject o = new JsonObject();
        o.addProperty("id", d.id);
        o.addProperty("documentInfo", d.title);
        o.addProperty("documentHash", hash(d.content));
        o.addProperty("snippet", snippet);
        o.addProperty("snippetHash", hash(snippet.getBytes(StandardCharsets.UTF_8)));
        o.addProperty("fileSize", d.content.length);
        o.addProperty("isPrintableViewAvailable", pdf(d));
        o.addProperty("isRawViewAvailable", false);
        o.addProperty("isSnippetViewAvailable", true);
        o.addProperty("order", order);
        return o;
    }

    private static JsonObject dn(X500Name name) {
        JsonObject dn = new JsonObject();
        for (RDN rdn : name.getRDNs()) {
            String key = BCStyle.INSTANCE.oidToDisplayName(rdn.getFirst().getType());
            dn.addProperty(key == null ? rdn.getFirst().getType().getId() : key, rdn.getFirst().getValue().toString());
        }
        return dn;
    }

    private Doc store(Doc d) {
        documents.put(d.id, d);
        return d;
    }

    private static boolean pdf(Doc d) {
        return new String(d.content, 0, Math.min(d.content.length, 5), StandardCharsets.ISO_8859_1).equals("%PDF-");
    }

    /** The text of the object that follows the name in the JSON body, as sent. */
    private static String objectText(String body, String name) {
        int start = body.indexOf('{', body.indexOf(name) + name.length());
        int depth = 0;
        boolean quoted = false;
        for (int i = start; i < body.length(); i++) {
            char c = body.charAt(i);
            if (quoted) {
                if (c == '\\') i++;
                else if (c == '"') quoted = false;
            } else if (c == '"') {
                quoted = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return body.substring(start, i + 1);
            }
        }
        throw new IllegalArgumentException("no object " + name);
    }

    // ---- helpers

    private static JsonObject wrap(String name, JsonArray list) {
        JsonObject o = new JsonObject();
        o.add(name, list);
        return o;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String hash(byte[] data) {
        GOST3411_2012_256Digest digest = new GOST3411_2012_256Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return b64(out);
    }

    private static KeyPair gostKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECGOST3410-2012", BC);
        generator.initialize(new ECGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"));
        return generator.generateKeyPair();
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject json(byte[] body) {
        return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String query(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) return kv.length > 1 ? kv[1] : "";
        }
        return null;
    }

    private static void error(HttpExchange ex, int status, String error, String description) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("error", error);
        out.addProperty("errorDescription", description);
        AnalysisServer.send(ex, status, out);
    }

    private static void send(HttpExchange ex, JsonElement body) throws IOException {
        AnalysisServer.send(ex, 200, body);
    }

    private static void sendBytes(HttpExchange ex, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
