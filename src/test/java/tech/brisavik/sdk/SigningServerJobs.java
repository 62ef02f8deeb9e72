package tech.brisavik.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.servers.SigningServer;

import tech.brisavik.sdk.core.PCSDK;
import tech.brisavik.sdk.core.PCTransaction;
import tech.brisavik.sdk.core.PCTransactionsManager;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/** The SDK started and the signing stand-in running; keys issued there, registered and stored as an app does. */
public abstract class SigningServerJobs {
    protected static final String PASSWORD = "secret1";
    protected SigningServer server;

    @Before
    public void startSdkAndServer() throws Exception {
        AndroidKeyStoreProvider.install();
        new PCSDK().init(RuntimeEnvironment.getApplication());
        server = SigningServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the SDK has answered. */
    protected static Object await(AtomicReference<Object> result) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    protected JSONObject issued(String systemId, String userId) throws Exception {
        return new JSONObject(server.issueKey(systemId, userId, null, null));
    }

    /** The key imported, registered (its public key sent) unless told not to, and stored under PASSWORD. */
    protected static PCUser stored(JSONObject key, boolean register) throws Exception {
        PCUser user = PCUsersManager.importUser(key.toString());
        AtomicReference<Object> registered = new AtomicReference<>(register ? null : "ok");
        if (register) PCUsersManager.register(user, null, new PCNetCallback() {
            public void success() { registered.set("ok"); }
            public void error(PCNetError netError) { registered.set(netError); }
        });
        assertEquals("ok", await(registered));
        assertEquals(0, PCUsersManager.store(user, "key " + user.getUserId(), PASSWORD));
        return user;
    }

    protected static PCTransaction transaction(PCUser user, String id) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        PCTransactionsManager.getTransaction(user, id, new PCGetTransactionCallback() {
            public void success(PCTransaction transaction) { result.set(transaction); }
            public void error(PCNetError netError) { result.set(netError); }
        });
        return (PCTransaction) await(result);
    }
}
