/*
 * Verifies that an SDK log call lands in three places: Robolectric's logcat record, the file log
 * read back through Logger, and the encrypted journal of events. It also verifies that the log
 * screen shows and clears the file log. Each test inits the SDK with no licence sources and no
 * listener before logging. File and journal writes are awaited by polling rather than read at
 * once. The journal helper reverses the stored encoding row by row to compare plain JSON.
 */
package com.zenmebex.liveness.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.zaltevio.mydss.sdk.v2.SdkRunning.await;

import android.content.Context;
import android.util.Base64;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import app.logging.JournalDatabase;
import app.logging.Logger;
import app.logging.NtpClient;
import com.zenmebex.liveness.sdk.R;
import com.zenmebex.liveness.sdk.core.NativeLibWrapper;
import com.zenmebex.liveness.sdk.core.OzLivenessSDK;
import com.zenmebex.liveness.sdk.screens.LogActivity;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The journal's sender asks an NTP pool for the time before each upload: here it asks this machine.
     * The file writer, started by an earlier test, starts again on this test's files.
     */
    @Before
    public void setUp() {
        NtpClient.servers.replaceAll(server -> "127.0.0.1");
        Logger.INSTANCE.restartFileLogging();
    }

    /** The journal's queued rows, decrypted back to their JSON. */
    private static List<String> journal() {
        // Each stored row is base64 of encrypted bytes, and decrypting yields base64 text again,
        // so a second decode is needed: row, then ciphertext, then decryptData gives base64 JSON
        // bytes, then decode gives the UTF-8 JSON such as {"event":...}.
        List<String> rows = new ArrayList<>();
        for (String row : JournalDatabase.INSTANCE.readBatch().getEntries()) {
            byte[] jsonB64 = NativeLibWrapper.INSTANCE.decryptData(Base64.decode(row, Base64.DEFAULT));
            rows.add(new String(Base64.decode(jsonB64, Base64.DEFAULT), StandardCharsets.UTF_8));
        }
        return rows;
    }

    @Test
    public void messagesAndEventsReachLogcatFileAndJournalAndStayQueued() throws Exception {
        OzLivenessSDK.init(context, List.of(), null);
        OzLivenessSDK.log("Journal", "hello journal");

        // The logcat line is asserted without waiting, so it must be recorded during the log call;
        // only the end of the message is matched.
        assertTrue(ShadowLog.getLogsForTag("Journal").stream().anyMatch(l -> l.msg.endsWith("hello journal")));
        // The file line must contain both the tag followed by ": [" and the message text;
        // readFileLog is called twice, so the two checks may see different reads.
        await(() -> Logger.INSTANCE.readFileLog().contains("Journal: [") && Logger.INSTANCE.readFileLog().contains("hello journal"));
        // The initialisation event is polled for until some decrypted row names it.
        await(() -> journal().stream().anyMatch(r -> r.contains("\"event\":\"liveness_session_initialization\"")));
        // no events connection: the sender's tries (the first 2 s after start) leave the rows in place
        Thread.sleep(2500);
        // After the sleep the event row must still be queued, since a failed send leaves rows in
        // the journal.
        assertTrue(journal().stream().anyMatch(r -> r.contains("\"event\":\"liveness_session_initialization\"")));
    }

    @Test
    public void logActivityShowsTheLogAndClearsIt() throws Exception {
        OzLivenessSDK.init(context, List.of(), null);
        OzLivenessSDK.log("Journal", "shown on the log screen");
        // The message is awaited in the file first so it is already there when the log screen is
        // set up and reads the log.
        await(() -> Logger.INSTANCE.readFileLog().contains("shown on the log screen"));

        try (ActivityController<LogActivity> screen = Robolectric.buildActivity(LogActivity.class).setup()) {
            TextView log = screen.get().findViewById(R.id.logText);
            assertTrue(log.getText().toString().contains("shown on the log screen"));
            // Clearing must empty both the text view and the file log itself.
            screen.get().findViewById(R.id.clearButton).performClick();
            assertEquals("", log.getText().toString());
            assertFalse(Logger.INSTANCE.readFileLog().contains("shown on the log screen"));
        }
    }
}
