package ru.obrabex.security;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the web side of the app under Robolectric: starts MainActivity with the real Capacitor bridge, posts plugin
 * calls to the bridge's MessageHandler as the WebView's JavaScript would, and collects what the bridge sends back
 * (results, rejections and events). An activity that a plugin starts for a result is run, handed to {@link #screens}
 * (which acts as the user), and its result goes back to the plugin as Android would hand it.
 */
public final class Host {
    /** Keeps every script the bridge evaluates (Robolectric's own shadow keeps only the last one). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static, so it is cleared on each Host start. Access goes through its lock
         * because scripts may be evaluated off the thread that reads them.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            // Robolectric's own shadow still gets the call, so its usual behaviour is kept.
            super.evaluateJavascript(script, callback);
        }
    }

    public final MainActivity activity;
    private final MessageHandler handler;
    /**
     * Callback ids start at 1 and only grow, so each call on one Host has a unique id.
     */
    private int nextId = 1;
    /**
     * The count of recorded scripts already parsed into messages.
     */
    private int read = 0;
    /** Acts on each screen that a plugin starts, before its result is collected; the default does nothing. */
    public Consumer<Activity> screens = a -> {};
    /** Screens started with startActivity (by a plugin or an SDK, often from the application), run, latest last. */
    public final List<Activity> opened = new ArrayList<>();
    /** Every message from the bridge, in order, as it reached the web side. */
    public final List<JSONObject> messages = new ArrayList<>();

    private Host() {
        PackageInfo webView = new PackageInfo();   // the bridge checks the WebView's version; Robolectric has none
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        synchronized (RecordingWebView.scripts) { RecordingWebView.scripts.clear(); }
        keepDataDirWithout999();
        androidkeystore.AndroidKeyStoreProvider.install();   // the device's key store, which the platform registers
        app.logging.NtpClient.servers.replaceAll(server -> "127.0.0.1");   // the liveness journal's clock: this machine
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This is the object the web page posts to; postMessage on it is the JavaScript side of a
        // plugin call.
        handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    public static Host start() { return new Host(); }

    /**
     * Robolectric names the app's data folder with a random number, and the liveness session refuses a files path
     * that holds "999" (a cloned app's user folder): such a folder is swapped for another before the app uses it.
     */
    public static void keepDataDirWithout999() {
        Application app = RuntimeEnvironment.getApplication();
        Path dir = Path.of(app.getApplicationInfo().dataDir);
        // The temporary folder is named at random too, so a new one is made until its path has no
        // "999".
        try {
            while (dir.toString().contains("999")) dir = Files.createTempDirectory("robolectric-data");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        app.getApplicationInfo().dataDir = dir.toString();
        // The base context keeps its own copy of the data folder, so that copy is changed as well.
        Object apk = ReflectionHelpers.getField(app.getBaseContext(), "mPackageInfo");
        ReflectionHelpers.setField(apk, "mDataDir", dir.toString());
        ReflectionHelpers.setField(apk, "mDataDirFile", dir.toFile());
        // Clearing the cached files folder makes the context derive it anew from the new data
        // folder.
        ReflectionHelpers.setField(app.getBaseContext(), "mFilesDir", null);
    }

    /** Posts one plugin call and returns its callback id. */
    public String send(String pluginId, String methodName, JSONObject options) throws Exception {
        String id = String.valueOf(nextId++);
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", pluginId)
            .put("methodName", methodName).put("options", options == null ? new JSONObject() : options);
        handler.postMessage(msg.toString());
        return id;
    }

    /** Calls a plugin method and waits for its result or rejection: {success, data | error}. */
    public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return await(send(pluginId, methodName, options), 60_000);
    }

    /** Runs the app until the bridge answers the call with that id; null when it doesn't within the time. */
    public JSONObject await(String callbackId, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // "seen" survives between turns, so each message is checked against the id only once.
        for (int seen = 0; System.currentTimeMillis() < end; ) {
            pump();
            for (; seen < messages.size(); seen++) {
                if (callbackId.equals(messages.get(seen).optString("callbackId"))) return messages.get(seen);
            }
            // The short sleep gives threads outside the loopers time to progress.
            Thread.sleep(5);
        }
        return null;
    }

    /** One turn of the app: the plugin thread, the main thread, started screens; collects new messages. */
    public void pump() throws Exception {
        // Live background loopers are idled before the main one, so results they post to the main
        // thread are handled in the same turn.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        runStartedScreens();
        List<String> scripts;
        // The list is copied under the lock and parsed outside it.
        synchronized (RecordingWebView.scripts) { scripts = new ArrayList<>(RecordingWebView.scripts); }
        for (; read < scripts.size(); read++) {
            String s = scripts.get(read);
            String prefix = "window.Capacitor.fromNative(";
            // "window.Capacitor.fromNative({...})" yields "{...}", with the prefix and the closing
            // bracket cut off. Other scripts are skipped but still counted as read.
            if (s.startsWith(prefix)) messages.add(new JSONObject(s.substring(prefix.length(), s.length() - 1)));
        }
    }

    private void runStartedScreens() {
        ShadowActivity main = shadowOf(activity);
        // Every pending start is drained; a negative request code marks a start made with
        // startActivity.
        for (ShadowActivity.IntentForResult started; (started = main.getNextStartedActivityForResult()) != null; ) {
            Activity screen = run(started.intent);
            if (started.requestCode < 0) {   // started with startActivity: no result goes back, the test acts on it
                opened.add(screen);
                continue;
            }
            // The screen's result code and intent go back to the main activity as a real activity
            // result would.
            main.receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
    }

    /** Runs the app until a screen of that class is started with startActivity, and returns it. */
    public <T extends Activity> T opened(Class<T> screen) throws Exception {
        // Only the most recently opened screen is checked, so an earlier screen of that class does
        // not count.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            pump();
            if (!opened.isEmpty() && screen.isInstance(opened.get(opened.size() - 1))) {
                return screen.cast(opened.get(opened.size() - 1));
            }
        }
        throw new AssertionError("no " + screen.getSimpleName() + " started");
    }

    /** Runs the screen that the intent names, lets {@link #screens} act on it, and returns it. */
    public Activity run(Intent intent) {
        try {
            // The intent must name its component class; the screen is built from that name.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
            // Idling before acting lets the screen finish its start-up, and idling after lets the
            // effects of what screens did settle.
            shadowOf(Looper.getMainLooper()).idle();
            screens.accept(screen);
            shadowOf(Looper.getMainLooper()).idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
