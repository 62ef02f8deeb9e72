/*
 * Checks that SDK initialisation reports each licence failure through the status listener, in call
 * order, and that clearing action videos deletes a video file made through MediaFiles. The
 * listener fails the test on any accepted licence and otherwise appends each error message to a
 * shared list. The single test compares that list with three expected messages after three init
 * calls. Licence files are written to temp files as JSON holding a base64 payload and fixed short
 * values in the other fields.
 */
package com.zenmebex.liveness.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;
import org.robolectric.RuntimeEnvironment;
import app.logging.NtpClient;
import auth.jwt.MediaFiles;
import com.zenmebex.liveness.sdk.exceptions.OzException;
import com.zenmebex.liveness.sdk.security.LicenseSource;
import com.zenmebex.liveness.sdk.security.model.LicensePayload;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OzLivenessSdkTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> errors = new ArrayList<>();
    /**
     * Any accepted licence fails the test at once, while errors are only recorded, so all three
     * can be checked together and in order at the end.
     */
    private final StatusListener<LicensePayload> listener = new StatusListener<LicensePayload>() {
        @Override public void onSuccess(LicensePayload result) { fail("a licence was accepted"); }
        @Override public void onError(OzException error) { errors.add(error.getMessage()); }
    };

    /** The journal's sender asks an NTP pool for the time before each upload: here it asks this machine. */
    @Before
    public void ntpOnThisMachine() {
        NtpClient.servers.replaceAll(server -> "127.0.0.1");
    }

    /** A licence file whose native fields are arbitrary, around the given payload. */
    private String licence(String payload) throws Exception {
        File file = File.createTempFile("licence", ".json");
        // NO_WRAP keeps the base64 text on one line, so it can sit inside the JSON string literal
        // without escaping.
        String b64 = Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        Files.writeString(file.toPath(), "{\"payload_b64\":\"" + b64 + "\",\"key\":\"k\",\"message\":\"m\",\"sign\":\"s\"}");
        return file.getPath();
    }

    @Test
    public void initReportsTheLicenceErrorAndClearsVideosAfter() throws Exception {
        String pkg = context.getPackageName();
        // The expiry is one day past now, in seconds, so expiry is not what gets a licence
        // rejected; the %s is filled with the allowed app id below.
        String payload = "{\"expires\":" + (System.currentTimeMillis() / 1000 + 86400) + ",\"features\":{},\"app_ids\":[\"%s\"]}";
        String foreign = licence(String.format(payload, "other.app"));
        String own = licence(String.format(payload, pkg));

        // The calls run in order: no source, a licence for another app, then one naming this app
        // whose key, message and sign fields are arbitrary, so it is expected to fail parsing
        // rather than be accepted.
        OzLivenessSDK.init(context, List.of(), listener);
        OzLivenessSDK.init(context, List.of(new LicenseSource.LicenseFilePath(foreign)), listener);
        OzLivenessSDK.init(context, List.of(new LicenseSource.LicenseFilePath(own)), listener);

        assertEquals(List.of(
            "App must have a license",
            "License error. Bundle " + pkg + " is not in the list allowed by license (other.app)",
            "License error. Cannot parse license at " + own + ", invalid format"), errors);
        // A video created through MediaFiles must no longer exist once clearActionVideos returns.
        File video = MediaFiles.INSTANCE.createVideoFile(context, "action.mp4");
        OzLivenessSDK.clearActionVideos();
        assertFalse(video.exists());
    }
}
