package tech.brisavik.sdk;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.brisavik.sdk.core.PCConfirmation;
import tech.brisavik.sdk.core.PCDeclination;
import tech.brisavik.sdk.core.PCTransactionsManager;
import tech.brisavik.sdk.core.PCUser;
import tech.brisavik.sdk.core.PCUsersManager;
import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCSignCallback;

@RunWith(RobolectricTestRunner.class)
public class PCRenewTest extends SigningServerJobs {

    /** Renews the stored key; returns it as stored then. */
    private static PCUser renewed(String userId) throws Exception {
        AtomicReference<Object> renewed = new AtomicReference<>();
        PCUsersManager.renew(PCUsersManager.getById(userId), new PCRenewCallback() {
            public void success(PCUser user) { renewed.set(user); }
            public void error(PCAbstractError error) { renewed.set(error); }
        });
        assertEquals(PCUser.class, await(renewed).getClass());
        return PCUsersManager.getById(userId);
    }

    @Test
    public void renewKeysWithAndWithoutPublicKey() throws Exception {
        stored(issued("bank", "u1"), true);
        stored(issued("bank", "u2"), false);
        // a new key pair, registered signed by the old one: the renewed key signs
        PCUser user = renewed("u1");
        String id = server.addTransaction("bank", "u1", "Pay 5 RUB", null);
        AtomicReference<Object> signed = new AtomicReference<>();
        PCTransactionsManager.sign(user, transaction(user, id), new PCSignCallback() {
            public void success() { signed.set("ok"); }
            public void error(PCError error, PCNetError netError, PCConfirmation confirmation) { signed.set(error + " " + netError); }
        });
        assertEquals("ok", await(signed));
        // no public key: the symmetric keys alone are renewed; the renewed key declines
        user = renewed("u2");
        id = server.addTransaction("bank", "u2", "Pay 6 RUB", null);
        AtomicReference<Object> declined = new AtomicReference<>();
        PCTransactionsManager.decline(user, transaction(user, id), new PCDeclineCallback() {
            public void success() { declined.set("ok"); }
            public void error(PCError error, PCNetError netError, PCDeclination declination) { declined.set(error + " " + netError); }
        });
        assertEquals("ok", await(declined));
    }
}
