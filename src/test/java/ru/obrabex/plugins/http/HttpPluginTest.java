/*
 * Exercises the Http plugin through Host's bridge against local echo servers. Each request's
 * method, path with query, X-Token header and body are echoed back as JSON, with status 201 and an
 * Echo header. The tests therefore see both what the plugin sent and what it returned: status,
 * headers, final URL and data. Two HTTPS echo servers built from separate PKCS12 keystores check
 * pinned trust mode, and teardown turns SSL pinning off so it does not carry into later tests.
 */
package ru.obrabex.plugins.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import ru.obrabex.security.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class HttpPluginTest {
    private HttpServer server;
    private Host host;

    /** Answers every request with what it received: method, path with query, one header and the body. */
    private static HttpServer echo(HttpServer s) {
        // One context on "/" serves every path; the request body is read in full before answering.
        s.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out;
            try {
                out = new JSONObject().put("method", x.getRequestMethod()).put("uri", x.getRequestURI().toString())
                    .put("token", String.valueOf(x.getRequestHeaders().getFirst("X-Token"))).put("body", body)
                    .toString().getBytes(StandardCharsets.UTF_8);
            } catch (org.json.JSONException e) {
                // The handler may only throw IOException, so a JSON failure is wrapped in one.
                throw new java.io.IOException(e);
            }
            x.getResponseHeaders().add("Echo", "yes");
            // For HEAD a length of -1 means no body is sent, and the write below is skipped too;
            // other methods declare the exact byte count.
            x.sendResponseHeaders(201, x.getRequestMethod().equals("HEAD") ? -1 : out.length);
            try (OutputStream o = x.getResponseBody()) { if (!x.getRequestMethod().equals("HEAD")) o.write(out); }
        });
        s.start();
        return s;
    }

    private static HttpsServer tls(String keyStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Keystores are opened from stubs/tls relative to the working directory.
        try (FileInputStream in = new FileInputStream("stubs/tls/" + keyStore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only key managers are passed, since the server just presents its own key.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 binds any free loopback port; the actual port is read back later through
        // getAddress.
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        // echo returns the object it was given, so the cast back to HttpsServer holds.
        return (HttpsServer) echo(s);
    }

    @Before
    public void setUp() throws Exception {
        server = echo(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        host = Host.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        HttpPlugin.Companion.setSslPinningEnabled(false);
    }

    /**
     * Built from the bound port on each call, because that port differs per run.
     */
    private String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/items"; }

    private JSONObject options(String method) throws Exception {
        // The params include a value with a space and a two-item array, so the expected query is
        // q=a%20b&ids=1&ids=2: the space becomes %20 and each array item repeats its key.
        return new JSONObject().put("method", method).put("url", url())
            .put("params", new JSONObject().put("q", "a b").put("ids", new JSONArray().put("1").put("2")))
            .put("headers", new JSONObject().put("X-Token", "t1"));
    }

    @Test
    public void requestAndTheDirectMethodsResolveStatusHeadersDataAndUrl() throws Exception {
        // Each pair maps an HTTP method to the plugin's direct call for it; DELETE's direct call
        // is del.
        String[][] methods = {{"GET", "get"}, {"POST", "post"}, {"PUT", "put"}, {"PATCH", "patch"},
            {"DELETE", "del"}, {"HEAD", "head"}};
        for (String[] m : methods) {
            // For each method, request is sent a text body and the direct call a JSON object body,
            // and both answers are checked alike.
            for (JSONObject r : new JSONObject[] {
                    host.call("Http", "request", options(m[0]).put("data", "plain text")),
                    host.call("Http", m[1], options(m[0]).put("data", new JSONObject().put("k", 1)))}) {
                assertTrue(r.toString(), r.getBoolean("success"));
                JSONObject d = r.getJSONObject("data");
                assertEquals(201, d.getInt("status"));
                assertEquals("yes", d.getJSONObject("headers").getString("Echo"));
                assertEquals(url() + "?q=a%20b&ids=1&ids=2", d.getString("url"));
                // HEAD answers carry no body, so data must be empty and the echo checks are
                // skipped.
                if (m[0].equals("HEAD")) { assertEquals("", d.getString("data")); continue; }
                JSONObject echo = new JSONObject(d.getString("data"));
                assertEquals(m[0], echo.getString("method"));
                assertEquals("/items?q=a%20b&ids=1&ids=2", echo.getString("uri"));
                assertEquals("t1", echo.getString("token"));
                // A GET must send no body even though data was given.
                if (m[0].equals("GET")) assertEquals("", echo.getString("body"));
            }
        }
        // Bodies are checked again outside the loop: text is sent as is, and a JSON object is
        // serialised, here as {"k":1}.
        JSONObject post = host.call("Http", "request", options("POST").put("data", "plain text"));
        assertEquals("plain text", new JSONObject(post.getJSONObject("data").getString("data")).getString("body"));
        JSONObject json = host.call("Http", "post", options("POST").put("data", new JSONObject().put("k", 1)));
        assertEquals("{\"k\":1}", new JSONObject(json.getJSONObject("data").getString("data")).getString("body"));
    }

    @Test
    public void requestIsRejectedWithoutMethodWithLowerCaseMethodAndWithoutUrl() throws Exception {
        JSONObject none = host.call("Http", "request", new JSONObject().put("url", url()));
        assertFalse(none.getBoolean("success"));
        assertEquals("Must provide a method", none.getJSONObject("error").getString("message"));
        // Lower-case method names are refused; the message only has to mention the method given.
        JSONObject lower = host.call("Http", "request", new JSONObject().put("method", "get").put("url", url()));
        assertFalse(lower.getBoolean("success"));
        assertTrue(lower.toString(), lower.getJSONObject("error").getString("message").contains("get"));
        JSONObject noUrl = host.call("Http", "request", new JSONObject().put("method", "GET"));
        assertFalse(noUrl.getBoolean("success"));
        assertEquals("Must provide a URL", noUrl.getJSONObject("error").getString("message"));
    }

    @Test
    public void pinnedTrustModeAcceptsThePinnedKeyAndRejectsAnotherWithMinus999() throws Exception {
        HttpsServer pinned = tls("a.p12");
        HttpsServer other = tls("b.p12");
        try {
            // After switching to pinned, the test expects the a.p12 server to be accepted and the
            // b.p12 server to be refused with error code -999.
            assertTrue(host.call("Http", "setServerTrustMode", new JSONObject().put("trustMode", "pinned")).getBoolean("success"));
            JSONObject ok = host.call("Http", "get", new JSONObject().put("url", "https://localhost:" + pinned.getAddress().getPort() + "/"));
            assertTrue(ok.toString(), ok.getBoolean("success"));
            JSONObject refused = host.call("Http", "get", new JSONObject().put("url", "https://localhost:" + other.getAddress().getPort() + "/"));
            assertFalse(refused.getBoolean("success"));
            assertEquals("-999", refused.getJSONObject("error").getString("code"));
        } finally {
            // Both TLS servers are stopped here, while setUp's plain server is stopped by
            // tearDown.
            pinned.stop(0);
            other.stop(0);
        }
    }
}
