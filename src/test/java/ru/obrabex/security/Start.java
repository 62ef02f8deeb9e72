package ru.obrabex.security;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import stubs.pdf.PdfRendererShadows;
import stubs.servers.AnalysisServer;
import stubs.servers.KycConnectorServer;
import stubs.servers.DssServer;
import stubs.servers.LicenseServer;
import stubs.servers.SigningServer;

/**
 * The app's start: runs MainActivity under Robolectric with the real Capacitor bridge, reads plugin calls as JSON
 * lines on standard input ({"pluginId":"Http","methodName":"request","options":{...}}), and prints every message
 * the bridge sends back (each call's result or rejection, each event) as one JSON line. It first starts the local
 * stand-in servers (stubs/servers) on 127.0.0.1 and names their addresses in its first line.
 */
public class Start {
    public static void main(String[] args) throws Exception {
        // Set before any Robolectric run begins.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        SigningServer signing = SigningServer.start(0);
        JSONObject servers = new JSONObject()     // handed to the session as a property: Robolectric loads it anew
            .put("analysis", AnalysisServer.start(0, Map.of("user@example.com", "secret")).baseUrl)
            .put("licence", LicenseServer.start(0).baseUrl)
            .put("kyc", KycConnectorServer.start(0, signing).baseUrl)
            .put("signing", signing.baseUrl)
            .put("dss", DssServer.start(0, Map.of("user@example.com", "12345678")).baseUrl);
        // The property is how Session learns the servers' addresses; the servers themselves keep
        // running in this process.
        System.setProperty("start.servers", servers.toString());
        // Session is run as a JUnit test so that the Robolectric runner sets up the app for it.
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only if the session ran without failure.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {Host.RecordingWebView.class, PdfRendererShadows.ShadowPdfRenderer.class, PdfRendererShadows.ShadowPage.class})
    public static class Session {
        @Test
        public void run() throws Exception {
            Host host = Host.start();
            // Counts messages already printed, across all input lines.
            int printed = 0;
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // The first line printed tells the caller that input is read from now on, and where
            // the servers are.
            System.out.println(new JSONObject().put("ready", true).put("servers", new JSONObject(System.getProperty("start.servers"))));
            for (String line; (line = in.readLine()) != null; ) {
                // Blank lines are skipped, and a line reading "exit" ends the session, as does the
                // end of input.
                if (line.isBlank()) continue;
                if (line.trim().equals("exit")) break;
                JSONObject c = new JSONObject(line);
                String method = c.getString("methodName");
                String id = host.send(c.getString("pluginId"), method, c.optJSONObject("options"));
                // a listener stays registered and answers only with events
                if (!method.equals("addListener")) host.await(id, 120_000);
                // Whatever arrived is printed even if the call timed out, including events for
                // earlier listeners.
                for (host.pump(); printed < host.messages.size(); printed++) System.out.println(host.messages.get(printed));
            }
        }
    }
}
