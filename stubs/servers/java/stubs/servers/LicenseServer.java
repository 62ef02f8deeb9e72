/*
 * Stand-in for the online licence server that license/LicenseManager calls (the licence's
 * configs.online_license.web_api_url: the device activation at .../v3/activations and the meter-attribute
 * increments). It can't be had here, and a licence stand-in always refuses: whatever is sent to whatever path, it
 * answers HTTP 400 {"code": "INVALID_LICENSE_KEY", "message": ...}, which LicenseManager maps to its result code 19.
 */
package stubs.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

public final class LicenseServer {
    public final String baseUrl;
    /** "METHOD path" of each request received, in order. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final HttpServer server;

    private LicenseServer(HttpServer server) {
        this.server = server;
        this.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port). */
    public static LicenseServer start(int port) throws IOException {
        LicenseServer s = new LicenseServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        s.server.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            s.requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            JsonObject refusal = new JsonObject();
            refusal.addProperty("code", "INVALID_LICENSE_KEY");
            refusal.addProperty("message", "This stand-in licence server refuses every licence key.");
            AnalysisServer.send(ex, 400, refusal);
        });
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Standalone: {@code LicenseServer [port]}. */
    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl);
    }
}
