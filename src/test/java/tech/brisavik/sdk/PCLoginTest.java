/*
 * Tests the login-confirmation flow against the server given by SigningServerJobs. A login request
 * is imported from JSON and matched to a stored user, and its transaction is fetched. The login is
 * then confirmed or declined, and the server's state for that transaction is checked.
 */
package tech.brisavik.sdk;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.brisavik.sdk.core.PCLogin;
import tech.brisavik.sdk.core.PCTransaction;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

@RunWith(RobolectricTestRunner.class)
public class PCLoginTest extends SigningServerJobs {

    /**
     * Returns the PCLogin or the PCError, whichever callback set the result.
     */
    private static Object imported(String json) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        PCLogin.importFromJson(json, new PCLogin.GetLoginDataCallback() {
            public void success(PCLogin login) { result.set(login); }
            public void error(PCError error) { result.set(error); }
        });
        return await(result);
    }

    /** Imports the login, takes its one suggested user, fetches the login transaction, then confirms or declines it. */
    private String login(boolean confirm) throws Exception {
        // The login is for "bank", so of the two stored users only the one issued for bank should
        // be suggested.
        PCLogin login = (PCLogin) imported(server.addLogin("bank", "Log in to bank.example"));
        List<PCUser> users = login.suggestUsers();
        assertEquals(1, users.size());
        AtomicReference<Object> fetched = new AtomicReference<>();
        login.requestLoginTransaction(users.get(0), new PCLogin.GetLoginTransactionCallback() {
            public void success(PCTransaction transaction) { fetched.set(transaction); }
            // The error is stored as a string, so the cast below fails on it with a
            // ClassCastException.
            public void error(PCError error, PCNetError netError) { fetched.set(error + " " + netError); }
        });
        PCTransaction transaction = (PCTransaction) await(fetched);
        assertEquals("Log in to bank.example", transaction.getTransactionText());
        AtomicReference<Object> done = new AtomicReference<>();
        PCGeneralCallback callback = new PCGeneralCallback() {
            public void success() { done.set("ok"); }
            public void error(PCError error, PCNetError netError) { done.set(error + " " + netError); }
        };
        if (confirm) login.confirm(callback); else login.decline(callback);
        assertEquals("ok", await(done));
        // Gives "confirmed" or "declined", depending on which call answered the transaction.
        return server.state(transaction.getTransactionId());
    }

    @Test
    public void confirmAndDeclineLogins() throws Exception {
        stored(issued("bank", "u1"), true);
        stored(issued("shop", "u2"), true);
        assertEquals("confirmed", login(true));
        assertEquals("declined", login(false));
        // No user is stored for "mail", so the import fails with error type 26.
        assertEquals(26, ((PCError) imported(server.addLogin("mail", "Log in"))).getType());
    }
}
