/*
 * Runs an HTTPS stub that records each request's method, path, Authorization and User-Agent, and
 * answers every request with the same one-device list. It then asks DSSNetworkManager for a device
 * by kid twice with the same account. The checks cover the path built from the account address and
 * kid, the form of the Authorization value, the User-Agent, and that the value differs between the
 * two requests.
 */
package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zaltevio.mydss.sdk.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.mydss.sdk.v2.utils.DSSNetworkError;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    /**
     * Created inside the test, and stop(0) in the after-method shuts it down with no delay.
     */
    private HttpsServer server;

    @After
    public void stop() {
        SdkRunning.stop();
        server.stop(0);
    }

    @Test
    public void requestForAnAccountHasItsAddressAndSignedHeaders() throws Exception {
        SdkRunning.start();
        List<String> seen = new ArrayList<>();
        server = stubs.servers.DssServer.https(0);
        server.createContext("/", x -> {
            // One line per request. The User-Agent follows a bar separator so it can be split off
            // whole even if it contains spaces, while the other fields are split on spaces.
            seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Authorization")
                    + " | " + x.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = ("{\"devices\":[{\"deviceName\":\"Phone\",\"kid\":\"k1\",\"uid\":\"uid-k1\",\"notAfter\":2,"
                    + "\"notBefore\":1,\"state\":\"Active\"}]}").getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent before writing, and close then ends the exchange.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // The account address carries a /dss path prefix, which the request path must keep.
        DSSUser user = SdkRunning.account("k1", "https://127.0.0.1:" + server.getAddress().getPort() + "/dss");

        for (int i = 0; i < 2; i++) {
            AtomicReference<Object> answer = new AtomicReference<>();
            // Both callbacks store a value, so the wait below also ends on an error.
            DSSNetworkManager.getInstance().getDeviceByKid(user, new DSSDevicesNetworkCallback() {
                @Override
                public void success(DSSDevice[] devices) {
                    answer.set(devices);
                }

                @Override
                public void error(DSSNetworkError error) {
                    answer.set(error.getMessage());
                }
            });
            SdkRunning.await(() -> answer.get() != null);
            assertEquals("k1", ((DSSDevice[]) answer.get())[0].getMyDSSKeyID());
        }
        assertEquals(2, seen.size());
        String[] first = seen.get(0).split(" ");
        assertEquals("GET", first[0]);
        // The path is the address path, then v1/devices, then the kid.
        assertEquals("/dss/v1/devices/k1", first[1]);
        assertEquals("myDSS", first[2]);
        // The value must be k1 and two Base64 fields joined by colons. 43 characters plus one =
        // pad is the Base64 length of 32 bytes.
        assertTrue(first[3], first[3].matches("k1:[A-Za-z0-9+/]{43}=:[A-Za-z0-9+/]{43}="));
        assertEquals("Mozilla/5.0", seen.get(0).split(" \\| ")[1]);
        // Compares the whole Authorization fields of the two recorded requests.
        assertNotEquals("a fresh nonce each time", first[3], seen.get(1).split(" ")[3]);
    }
}
