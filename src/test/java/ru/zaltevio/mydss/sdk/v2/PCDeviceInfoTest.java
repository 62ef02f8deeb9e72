/*
 * Starts a raw-socket HTTP server whose Date header runs an hour ahead and runs PCDeviceInfo time
 * syncs against the SDK's ServerTimeCorrection. With no stored account a sync must report a
 * connectivity issue. Once an account with that address is stored, the first sync corrects the
 * clock by about an hour and a second finds it already correct. sync blocks on a one-slot queue
 * that the listener's onResult fills.
 */
package ru.zaltevio.mydss.sdk.v2;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PCDeviceInfoTest {

    private ServerSocket server;

    @After
    public void stop() throws Exception {
        SdkRunning.stop();
        server.close();
    }

    /** Answers every request with an empty 200 whose Date is an hour ahead of this clock. */
    private String startServerAnHourAhead() throws Exception {
        // Port 0 lets the system pick a free port; it is bound to loopback with a backlog of five.
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            // Serves one connection at a time until the socket is closed; accept then throws, and
            // the catch ends the thread.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    // Reads and discards the request line and headers up to the blank line; any
                    // request body is ignored.
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) { }
                    // RFC 1123 form in UTC, the form an HTTP Date header takes, set one hour past
                    // the local clock.
                    String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusHours(1));
                    OutputStream out = s.getOutputStream();
                    // A zero length and Connection: close tell the client the response is
                    // complete.
                    out.write(("HTTP/1.1 200 OK\r\nDate: " + date + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception closed) {
                    return;
                }
            }
        });
        // A daemon thread, so a thread still blocked in accept cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    private static PCDeviceInfo.TimeSyncResult sync(ServerTimeCorrection clock) throws Exception {
        // Capacity one: add throws IllegalStateException if onResult fires twice for a single
        // sync.
        BlockingQueue<PCDeviceInfo.TimeSyncResult> results = new ArrayBlockingQueue<>(1);
        new PCDeviceInfo(clock).start(new PCDeviceInfo.TimeSyncListener() {
            @Override
            public void onStarted() { }

            @Override
            public void onResult(PCDeviceInfo.TimeSyncResult result) {
                results.add(result);
            }
        });
        // Waits up to 20 seconds; a timeout returns null, which then fails the test's equality
        // check.
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void correctionFollowsTheServersClock() throws Exception {
        SdkRunning.start();
        String address = startServerAnHourAhead();
        ServerTimeCorrection clock = _MyDssCore.getTimeSync();
        // Nothing is stored yet, so no server address is known to ask.
        assertEquals("no account, no server", PCDeviceInfo.TimeSyncResult.ERROR_CONNECTIVITY_ISSUE, sync(clock));

        // Stores a record for an account at the hour-ahead server's address; a type of 0 is taken
        // as success.
        assertEquals(0, _StorageManager.getInstance().storeRecord(SdkRunning.account("k1", address), "Work", "secret", false).getType());
        assertEquals(PCDeviceInfo.TimeSyncResult.TIME_CORRECTED, sync(clock));
        // The 2-second tolerance covers the whole-second Date header and the time that passes
        // between stamping and checking.
        assertEquals(3600, clock.getTimeCorrectionSeconds(), 2);
        // getCurrentTime must run about 3600000 ms ahead of the system clock; 2500 ms allows for
        // whole-second rounding and elapsed time.
        assertEquals(3600_000, _MyDssCore.getCurrentTime() - System.currentTimeMillis(), 2500);
        // A second sync against the same server finds no offset left to correct.
        assertEquals(PCDeviceInfo.TimeSyncResult.TIME_ALREADY_CORRECT, sync(clock));
    }
}
