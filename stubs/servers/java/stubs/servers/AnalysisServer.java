/*
 * Stand-in for the liveness SDK's analysis server (the API of api/ForensicsApi.kt), which can't be had here.
 * It serves the calls the SDK makes: login and token refresh, the AB flags, event sessions, folders, media upload,
 * analyses and their polling. Users are the email/password pairs given at start.
 * Analysing a video for liveness can't be had either: a result is computed plainly from the uploaded files (an empty
 * file is DECLINED, otherwise SUCCESS; a biometry analysis needs two media) and says so in its meta_data "comment".
 * Errors have the body {error_code, error_message, error_details}: 1 wrong credentials (401), 2 missing or unknown
 * access token (401), 3 duplicate media file (400), 4 not found (404), 5 bad request (400).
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AnalysisServer {
    private static final Pattern FOLDER = Pattern.compile("/api/folders/([^/]+)(/media|/analyses)?/?");
    private static final Pattern ANALYSIS = Pattern.compile("/api/analyses/([^/]+)/?");
    private static final String COMMENT =
            "stand-in server: no liveness analysis here; the resolution only tells empty uploaded files from non-empty ones";

    public final String baseUrl;
    /** The journal records received on api/event_sessions, in order. */
    public final List<JsonObject> events = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** What api/ab-testings-configs answers; the one starting the server may change it. */
    public final JsonObject abFlags = JsonParser.parseString(
            "{\"attempts_count\":{\"common\":3,\"single\":3},\"record_settings\":{\"bitrate\":5000000}}").getAsJsonObject();

    private final HttpServer server;
    private final Map<String, String> users;
    private final Map<String, String> tokens = new HashMap<>();       // access token -> email
    private final Map<String, String> refreshTokens = new HashMap<>(); // expire token -> its access token
    private final Map<String, Folder> folders = new HashMap<>();
    private final Map<String, Analysis> analyses = new HashMap<>();
    private int sessions;

    private static final class Folder {
        final String id = UUID.randomUUID().toString();
        final double created = now();
        JsonObject metaData = new JsonObject();
        final Map<String, JsonObject> media = new LinkedHashMap<>(); // media id -> its Media json
        final Map<String, Integer> sizes = new HashMap<>();           // media id -> uploaded bytes
        final List<String> analyses = new ArrayList<>();
    }

    private static final class Analysis {
        final JsonObject json = new JsonObject();
        int pollsBeforeResult = 1;
    }

    private AnalysisServer(HttpServer server, Map<String, String> users) {
        this.server = server;
        this.users = new HashMap<>(users);
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port) with the given email -> password users. */
    public static AnalysisServer start(int port, Map<String, String> users) throws IOException {
        AnalysisServer s = new AnalysisServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), users);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** A service token for a known user, as given to OzConnection.fromServiceToken; it has no expiry. */
    public synchronized String serviceToken(String email) {
        if (!users.containsKey(email)) throw new IllegalArgumentException("no user " + email);
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
    }

    /** Standalone: {@code AnalysisServer [port] [email:password ...]}. */
    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            users.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0, users).baseUrl);
    }

    private static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/api/authorize/auth") && method.equals("POST")) {
                JsonObject credentials = json(body).getAsJsonObject("credentials");
                String email = credentials == null ? null : string(credentials, "email");
                String password = credentials == null ? null : string(credentials, "password");
                if (email == null || password == null || !password.equals(users.get(email))) {
                    error(ex, 401, 1, "Wrong email or password");
                } else {
                    send(ex, 200, login(email));
                }
                return;
            }
            String token = ex.getRequestHeaders().getFirst("X-Forensic-Access-Token");
            // An access token is refused here only when it is unknown. It never expires, even past
            // the expire_date that login reports, unlike a server whose tokens lapse.
            if (token == null || !tokens.containsKey(token)) {
                error(ex, 401, 2, "Missing or unknown access token");
                return;
            }
            Matcher folder = FOLDER.matcher(path);
            Matcher analysis = ANALYSIS.matcher(path);
            if (path.equals("/api/authorize/refresh") && method.equals("POST")) {
                String expireToken = string(json(body), "expire_token");
                if (expireToken == null || !token.equals(refreshTokens.remove(expireToken))) {
                    error(ex, 401, 2, "The refresh token does not belong to this access token");
                } else {
                    send(ex, 200, login(tokens.remove(token)));
                }
            } else if (path.equals("/api/ab-testings-configs") && method.equals("GET")) {
                send(ex, 200, abFlags);
            } else if (path.equals("/api/event_sessions") && method.equals("POST")) {
                json(body).getAsJsonArray("records").forEach(r -> events.add(r.getAsJsonObject()));
                send(ex, 200, new JsonObject());
            } else if (path.matches("/api/folders/?") && method.equals("POST")) {
                Folder f = new Folder();
                JsonObject payload = payload(multipart(ex, body));
                if (payload.has("folder:meta_data")) f.metaData = payload.getAsJsonObject("folder:meta_data");
                folders.put(f.id, f);
                JsonObject out = new JsonObject();
                out.addProperty("folder_id", f.id);
                send(ex, 200, out);
            } else if (folder.matches()) {
                Folder f = folders.get(folder.group(1));
                if (f == null) {
                    error(ex, 404, 4, "No folder " + folder.group(1));
                } else {
                    folderCall(ex, method, folder.group(2), f, body);
                }
            } else if (analysis.matches() && method.equals("GET")) {
                Analysis a = analyses.get(analysis.group(1));
                if (a == null) {
                    error(ex, 404, 4, "No analysis " + analysis.group(1));
                } else {
                    send(ex, 200, poll(a));
                }
            } else {
                error(ex, 404, 4, "No such call: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            error(ex, 400, 5, "Bad request: " + e);
        }
    }

    private void folderCall(HttpExchange ex, String method, String sub, Folder f, byte[] body) throws IOException {
        if (sub == null && method.equals("GET")) {
            JsonObject out = new JsonObject();
            out.addProperty("folder_id", f.id);
            out.addProperty("time_created", f.created);
            out.add("meta_data", f.metaData);
            out.addProperty("is_archive", false);
            out.add("media", mediaList(f, f.media.keySet()));
            send(ex, 200, out);
        } else if (sub == null && method.equals("DELETE")) {
            folders.remove(f.id);
            f.analyses.forEach(analyses::remove);
            send(ex, 200, new JsonObject());
        } else if ("/media".equals(sub) && method.equals("GET")) {
            send(ex, 200, mediaList(f, f.media.keySet()));
        } else if ("/media".equals(sub) && method.equals("POST")) {
            List<Part> parts = multipart(ex, body);
            JsonObject payload = payload(parts);
            List<String> added = new ArrayList<>();
            for (Part p : parts) {
                if (p.name.equals("payload")) continue;
                String original = p.filename != null ? p.filename : p.name;
                if (f.media.values().stream().anyMatch(m -> original.equals(string(m, "original_name")))) {
                    error(ex, 400, 3, "The file " + original + " is already in the folder");
                    return;
                }
                String id = UUID.randomUUID().toString();
                JsonObject m = new JsonObject();
                m.addProperty("media_id", id);
                m.addProperty("media_type",
                        p.name.startsWith("video_") ? "VIDEO" : p.name.startsWith("shotset_") ? "SHOT_SET" : "IMAGE");
                m.addProperty(p.name.startsWith("video_") ? "video_id" : "image_id", id);
                m.addProperty("original_name", original);
                m.addProperty("time_created", now());
                JsonObject tags = payload.getAsJsonObject("media:tags");
                m.add("tags", tags != null && tags.has(p.name) ? tags.get(p.name) : new JsonArray());
                JsonObject meta = payload.getAsJsonObject("media:meta_data");
                if (meta != null && meta.has(p.name)) m.add("meta_data", meta.get(p.name));
                f.media.put(id, m);
                f.sizes.put(id, p.data.length);
                added.add(id);
            }
            send(ex, 200, mediaList(f, added));
        } else if ("/analyses".equals(sub) && method.equals("POST")) {
            JsonArray requested = json(body).getAsJsonArray("analyses");
            for (JsonElement e : requested) {
                JsonArray source = e.getAsJsonObject().getAsJsonArray("source_media");
                for (JsonElement id : source != null ? source : new JsonArray()) {
                    if (!f.media.containsKey(id.getAsString())) {
                        error(ex, 400, 5, "No media " + id.getAsString() + " in the folder");
                        return;
                    }
                }
            }
            JsonArray out = new JsonArray();
            for (JsonElement e : requested) {
                JsonObject r = e.getAsJsonObject();
                JsonArray source = r.has("source_media") ? r.getAsJsonArray("source_media") : new JsonArray();
                Analysis a = new Analysis();
                String id = UUID.randomUUID().toString();
                a.json.addProperty("analyse_id", id);
                a.json.addProperty("folder_id", f.id);
                a.json.addProperty("type", string(r, "type"));
                a.json.addProperty("state", "PROCESSING");
                a.json.addProperty("time_created", now());
                JsonObject meta = r.has("meta_data") ? r.getAsJsonObject("meta_data").deepCopy() : new JsonObject();
                meta.addProperty("comment", COMMENT);
                a.json.add("meta_data", meta);
                List<String> ids = new ArrayList<>();
                source.forEach(s -> ids.add(s.getAsString()));
                a.json.add("source_media", mediaList(f, ids));
                analyses.put(id, a);
                f.analyses.add(id);
                out.add(a.json.deepCopy());
            }
            send(ex, 200, out);
        } else if ("/analyses".equals(sub) && method.equals("GET")) {
            JsonArray out = new JsonArray();
            f.analyses.forEach(id -> out.add(poll(analyses.get(id))));
            send(ex, 200, out);
        } else {
            error(ex, 404, 4, "No such call: " + method + " " + ex.getRequestURI().getPath());
        }
    }

    /** An analysis stays PROCESSING for its first poll; the next one finds its result. */
    private JsonObject poll(Analysis a) {
        // Every analysis finishes on its second poll, whatever its media or type, unlike a service
        // that really analyses video and takes as long as the work needs.
        if (a.json.get("state").getAsString().equals("PROCESSING") && a.pollsBeforeResult-- <= 0) finish(a);
        return a.json;
    }

    private void finish(Analysis a) {
        Folder f = folders.get(string(a.json, "folder_id"));
        JsonArray source = a.json.getAsJsonArray("source_media");
        boolean biometry = "BIOMETRY".equals(string(a.json, "type"));
        String resolution;
        if (source.size() == 0 || (biometry && source.size() < 2)) {
            resolution = "FAILED";
            a.json.addProperty("error_code", 5);
            a.json.addProperty("error_message", biometry ? "A biometry analysis needs two media" : "No media");
        } else {
            resolution = "SUCCESS";
            JsonArray results = new JsonArray();
            for (JsonElement e : source) {
                JsonObject m = e.getAsJsonObject();
                boolean empty = f.sizes.get(string(m, "media_id")) == 0;
                if (empty) resolution = "DECLINED";
                JsonObject r = new JsonObject();
                r.addProperty("analyse_id", string(a.json, "analyse_id"));
                r.addProperty(m.has("video_id") ? "source_video_id" : "source_image_id", string(m, "media_id"));
                r.add("results_data", score(biometry, !empty));
                results.add(r);
            }
            a.json.add("results_media", results);
            a.json.add("results_data", score(biometry, resolution.equals("SUCCESS")));
        }
        a.json.addProperty("state", "FINISHED");
        a.json.addProperty("resolution", resolution);
        a.json.addProperty("time_updated", now());
    }

    /** Not a measured score: 1 or 0 after the plain rule above. */
    private static JsonObject score(boolean biometry, boolean passed) {
        JsonObject data = new JsonObject();
        if (biometry) {
            data.addProperty("min_confidence", passed ? 1.0 : 0.0);
        } else {
            data.addProperty("confidence_spoofing", passed ? 0.0 : 1.0);
        }
        return data;
    }

    private JsonObject login(String email) {
        String access = UUID.randomUUID().toString();
        String expire = UUID.randomUUID().toString();
        tokens.put(access, email);
        refreshTokens.put(expire, access);
        JsonObject user = new JsonObject();
        String userId = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
        user.addProperty("user_id", userId);
        user.addProperty("user_type", "CLIENT");
        user.addProperty("email", email);
        user.addProperty("is_admin", false);
        user.addProperty("is_service", false);
        JsonObject out = new JsonObject();
        out.addProperty("session_id", ++sessions);
        out.addProperty("user_id", userId);
        out.addProperty("access_token", access);
        out.addProperty("expire_token", expire);
        out.addProperty("expire_date", (double) (System.currentTimeMillis() / 1000 + 86_400));
        out.add("user", user);
        return out;
    }

    private static JsonArray mediaList(Folder f, Iterable<String> ids) {
        JsonArray out = new JsonArray();
        ids.forEach(id -> out.add(f.media.get(id)));
        return out;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    private static JsonObject payload(List<Part> parts) {
        for (Part p : parts) {
            if (p.name.equals("payload")) return json(p.data);
        }
        return new JsonObject();
    }

    /** The parts of a multipart/form-data body. */
    static List<Part> multipart(HttpExchange ex, byte[] body) {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!b.find()) throw new IllegalArgumentException("not multipart: " + type);
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        byte[] data = new byte[body.length + 2];    // so that the first delimiter has its CRLF too
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int next = indexOf(data, delimiter, start);
            if (next < 0) break;
            String segment = new String(data, start, next - start, StandardCharsets.ISO_8859_1);
            int headersEnd = segment.indexOf("\r\n\r\n");
            Part p = new Part();
            Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]name=\"([^\"]*)\"").matcher(segment);
            Matcher file = Pattern.compile("(?i)content-disposition:[^\r\n]*?filename=\"([^\"]*)\"").matcher(segment);
            p.name = name.find() ? name.group(1) : "";
            p.filename = file.find() ? file.group(1) : null;
            p.data = java.util.Arrays.copyOfRange(data, start + headersEnd + 4, next);
            parts.add(p);
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        JsonObject out = new JsonObject();
        out.addProperty("error_code", code);
        out.addProperty("error_message", message);
        out.addProperty("error_details", message);
        send(ex, status, out);
    }

    static void send(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
